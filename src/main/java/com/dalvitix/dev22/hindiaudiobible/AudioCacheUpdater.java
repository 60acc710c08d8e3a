/*
 * An IntentService that marks one download as finished in a saved cache map and writes the map
 * back, one request at a time on its worker thread. When AudioCacheService holds the map, that
 * same object is changed, so its users and status listener see the update at once. Otherwise a
 * copy read from disk, or a new empty map, is changed and saved.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records the download of KEY to PATH in the map of AUDIO_CACHE_FILENAME, a cache
 * file that is not the current one (its registered map, else its file, else a new map), and writes
 * that file. Answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.dalvitix.dev22.hindiaudiobible.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.dalvitix.dev22.hindiaudiobible.extra.KEY";
    static final String EXTRA_PATH = "com.dalvitix.dev22.hindiaudiobible.extra.PATH";
    static final String BROADCAST_SAVED = "com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** It is started as a foreground service, so it shows a notification while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or none, is ignored and gets no reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String fromUri = intent.getStringExtra(EXTRA_KEY);
        String result = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map; any other read error, such as bad JSON,
                    // ends in ERROR and leaves the file as it was.
                    map = new AudioCacheMap(null);
                }
            }
            // setPath must go first because a new file name resets cached to false, and
            // setDownloaded then sets it back to true. In the reverse order the item would stay
            // not downloaded.
            map.setPath(fromUri, intent.getStringExtra(EXTRA_PATH));
            map.setDownloaded(fromUri, true);
            // This comes last, so a status listener that reads the item already sees the new path
            // and cached flag.
            map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // putExtras copies all of the request's extras, including KEY and PATH, onto the reply.
        Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
