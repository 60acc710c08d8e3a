/*
 * Both answers come from device state alone, read fresh on each call with no stored preference:
 * whether external storage is mounted, and whether a network is connected right now.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * When offline copies of tracks can be used and fetched. The copies live on the shared
 * (external) storage, under the app's own folder there.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Kept copies can be written and read: the storage that holds them is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Tracks left queued may be downloaded now, on their own: the device has a network. */
    public static boolean isAutoDownloadEnabled() {
        Context context = AndromoApplication.getAppContext();
        // With no app context or no connectivity service the answer is false rather than an
        // exception; getActiveNetworkInfo gives null when no network is up, which also yields
        // false.
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
