/*
 * Runs SetRingtoneService once per test through Robolectric with an alarm-sound intent, against a
 * fake media store, and checks the default alarm, the inserted media row, the copied bytes and the
 * local broadcast that result. setUp must run first. It installs the provider that receives the
 * inserts and file opens of the service and RingtoneManager, and it registers a receiver that
 * records every RINGTONE_SET or ERROR action in order. setAsAlarm drives the service on the test
 * thread and then idles the main looper, so those broadcasts are in the list before any assertion
 * runs.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService started as the screens' setAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and action used here is this prefix plus a suffix, so each must match,
     * character for character, the name the service reads or sends.
     */
    private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.";
    /**
     * Asset folder the service is told to copy from; the first test opens this folder plus the
     * item's uri to compare the bytes.
     */
    private static final String FOLDER = "Audio41213/playlist_351960_214224_41213";

    /** The device's MediaStore, as far as the service and RingtoneManager use it (test only). */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Inserted rows keyed by id; setUp builds a fresh provider per test, so the first insert
         * of each test gets id 1, which the first test relies on.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();

        File file(Uri uri) {
            // A row's content lives in a cache file named "media" plus the id, e.g. media1 for a
            // uri ending in /1; openFile and the test's byte check both use this, so they see the
            // same file.
            return new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
        }

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            // Ids come from the row count, so with nothing ever deleted the first insert gives 1,
            // the second 2, and so on.
            long id = rows.size() + 1;
            rows.put(id, values);
            return ContentUris.withAppendedId(uri, id);
        }
        @Override public String getType(Uri uri) {
            // Returns the MIME type stored by the inserter; an id that was never inserted gives a
            // null row and so a NullPointerException.
            return rows.get(ContentUris.parseId(uri)).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The caller's mode string is passed through, so a "w" open creates and truncates the
            // backing file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * query, update and delete do nothing: a null cursor and zero rows changed.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Actions in the order they were delivered; each test gets a new instance and so an empty
     * list.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private MediaStoreProvider mediaStore;

    @Before
    public void setUp() {
        // "media" is the authority of MediaStore's content URIs, so inserts into
        // EXTERNAL_CONTENT_URI reach this provider's rows.
        mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Registered on the local broadcast manager only, so broadcasts sent globally would not be
        // recorded.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service with the intent setAsSound builds for item, then delivers its broadcasts. */
    private void setAsAlarm(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // handleIntent runs the service's work on this thread, so it has finished when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are posted to the main looper; idling it delivers them to the receiver
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheDefaultAlarmSound() throws Exception {
        Resources res = context.getResources();
        // The first bundled track, built from index 0 of the three parallel track arrays.
        AudioItem intro = new AudioItem(AudioItem.Type.ASSET,
                res.getStringArray(R.array.Audio41213_track_files)[0],
                res.getStringArray(R.array.Audio41213_track_titles)[0],
                res.getStringArray(R.array.Audio41213_track_descriptions)[0]);

        setAsAlarm(intro);

        // RingtoneManager reads the default alarm back from settings, so this shows what the
        // service stored there.
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // Expects the first insert, id 1, under the external audio collection.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), alarm);
        ContentValues row = mediaStore.rows.get(1L);
        // The row must be filed under the Alarms relative path and flagged as an alarm.
        assertEquals("Alarms", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The copied media file must equal the bundled asset byte for byte.
        try (InputStream asset = context.getAssets().open(FOLDER + "/" + intro.uri)) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(mediaStore.file(alarm).toPath()));
        }
        // Exactly one success broadcast and no error broadcast.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void trackThatCannotBeCopiedBroadcastsError() {
        // No asset by this name exists in the folder, so the copy cannot start.
        setAsAlarm(new AudioItem(AudioItem.Type.ASSET, "missing.mp3", "Missing", ""));

        // On failure no default alarm may be stored, and a single ERROR broadcast is the only
        // signal.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
    }
}
