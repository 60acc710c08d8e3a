/*
 * An IntentService, so each request runs on its worker thread, one at a time, and reading the file
 * never blocks the main thread. The result goes out as a local broadcast, which only receivers in
 * this app's process get.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the map file FILENAME from the app's files and registers it under that name
 * (AudioCacheService.putCacheMap); answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and
 * MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.dalvitix.dev22.hindiaudiobible.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try (InputStream in = openFileInput(filename)) {
            // The map is registered only when the whole file was read and parsed; readFrom's
            // IOException for bad JSON lands in the ERROR branch.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = BROADCAST_ERROR;
        }
        // MERGE_AND_DELETE is passed back as the request had it, false when absent, so the
        // receiver can act on it once the load is done.
        Intent reply = new Intent(result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
