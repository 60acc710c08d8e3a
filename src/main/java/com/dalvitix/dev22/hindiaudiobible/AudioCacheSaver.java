/*
 * An IntentService, so requests are written one after another on its worker thread. It only writes
 * a map that other code has registered with AudioCacheService, and its reply is a local broadcast.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file under the
 * app's files, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** It is started as a foreground service, so it shows a notification while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before super queues the intent, with the audio_cache channel.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default: a name with no registered map and a failed write both end in it.
        String result = BROADCAST_ERROR;
        if (map != null) {
            // MODE_PRIVATE overwrites any earlier content of the file rather than appending.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Only the file name is passed back; no MERGE_AND_DELETE extra.
        Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
