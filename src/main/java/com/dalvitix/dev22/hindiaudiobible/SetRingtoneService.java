/*
 * An IntentService takes an audio item, its playlist folder and a ringtone type from the intent
 * extras. copyToMediaStore opens the track through openTrack and streams it with copy into a
 * MediaStore audio row, and the uri it returns becomes the type's default. Below SDK 29 the file
 * is written by path and then registered; from SDK 29 the row is inserted first and the bytes are
 * written through its uri. Any IOException or RuntimeException along the way swaps the success
 * action for the error action.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist's track as the default ringtone, notification or alarm sound: copies it (an asset
 * under the playlist's folder, or a remote file) to the shared folder of that type, adds it to
 * MediaStore and makes it the type's default. Broadcasts (locally) RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Both the extra keys and the broadcast actions are built from this prefix, so senders and
     * receivers must use the same string.
     */
    private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // If the extra is missing, the type falls back to a ringtone. Values other than alarm or
        // notification are also stored in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = PREFIX + "RINGTONE_SET";
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            action = PREFIX + "ERROR";
        }
        // One broadcast is sent per intent and it has no extras. Receivers learn only whether the
        // call succeeded or failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the track into the shared folder of its type; returns its MediaStore uri. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // For a uri ending in "/audio/psalm23.mp3" the name is "psalm23.mp3". It serves as both
        // the display name and the file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The type is guessed from the extension; an unknown extension gives null, and audio/mpeg
        // is used instead.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // Try-with-resources closes the track stream on both storage paths, including when the
        // insert fails.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT < 29) {
                // Before scoped storage the file is written by path, and MediaStore is told its path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                // A file with the same name in that folder is overwritten.
                File file = new File(dir, name);
                // An earlier row for this path is deleted before the file is written, as deleting
                // the row also deletes its file.
                resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                        new String[]{file.getAbsolutePath()});
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // The row is inserted only after the file is fully written, so it points at
                // complete data.
                Uri uri = resolver.insert(collection, values);
                if (uri == null) {
                    throw new IOException("MediaStore refused " + file);
                }
                return uri;
            }
            // Here the provider places the file under a relative folder such as "Ringtones" and
            // picks the path itself.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            } catch (IOException | RuntimeException e) {
                // A failed copy removes its half-written row before the original exception is
                // rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "genesis" and uri "ch1.mp3" open the asset "genesis/ch1.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // Each limit is ten seconds. A timeout surfaces as an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // read may fill less than the buffer, so only count bytes are written. A return of -1 ends
        // the loop, and the caller owns and closes both streams.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
