/*
 * Drives the Audio41213 screen through its context menu to check the track info dialog and offline
 * copies of tracks. setUp registers tags for the bundled intro asset and the remote chapter, then
 * opens the screen through AudioScreenHarness. Each test picks a menu entry with contextItem,
 * which settles the services the screen started. trackInfo then waits for the background fetch
 * before it reads the newest dialog. The cache tests wait on the harness's AudioCacheService until
 * a copy is downloaded or removed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Track info and offline copies, run from Audio41213's list through its context-menu handlers.
 * Robolectric's retriever knows a file's tags only as it is told them: each file's real tags are
 * registered here.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio41213TrackInfoAndCacheTest {
    /**
     * Asset folder of the screen's playlist; setUp registers player media for intro.mp3 and
     * chapter1.mp3 in it, and tags for intro.mp3.
     */
    private static final String FOLDER = "Audio41213/playlist_351960_214224_41213";
    /**
     * Tags are registered under this exact string, so the retriever returns them only when the
     * screen asks for this same address.
     */
    private static final String REMOTE = AudioScreenHarness.BASE + "/Audio41213/chapter2.mp3";
    /**
     * Address of the local server's stream, whose status page the stream tests read.
     */
    private static final String STREAM = AudioScreenHarness.BASE + LocalServer.STREAM_PATH;
    private AudioScreenHarness<Audio41213> h;

    @BeforeClass
    public static void startServer() {
        // The server is started once for the whole class, before any screen asks it for tags,
        // status or a download.
        LocalServer.start();
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Drops any cache map held in memory under this file name, so records from an earlier test
        // don't mark tracks as cached here.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // an asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        h = new AudioScreenHarness<Audio41213>(Audio41213.class, Audio41213_PlaylistManager.class)
                .assets(FOLDER, "intro.mp3", "chapter1.mp3");
        // The asset is opened only to build the same data source the screen's retriever will get;
        // try-with-resources closes the descriptor once the tags are set.
        try (AssetFileDescriptor afd = h.app.getAssets().openFd(FOLDER + "/intro.mp3")) {
            DataSource intro = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample reader");
            ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample book");
            ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sample reader");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample book");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // open comes last, so every tag and media entry is in place before the screen starts its
        // services.
        h.open();
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    /** Chooses an entry of a track's context menu: the group picks the action, the id the track. */
    private void contextItem(int group, int track) throws Exception {
        // The item's id is the track index, standing for the long-pressed row; settle then runs
        // any service the handler started, such as a cache download.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        h.screen().onContextItemSelected(item);
        h.settle();
    }

    /** Track info on a track; the fetch runs on its own thread, then the info dialog shows. */
    private Dialog trackInfo(int track) throws Exception {
        contextItem(6, track);
        // infoTask stays null when the screen answers without a fetch, as for a stream whose
        // status page already failed; the dialog is then already showing.
        TrackInfoTask task = h.screen().infoTask;
        if (task != null) {
            // Waits up to 20 seconds for the fetch, and a timeout throws and fails the test; the
            // looper is idled twice so work the first pass posts also runs before the latest
            // dialog is read.
            task.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Track 0's tags come from the asset registration in setUp, found through the offset-based
        // descriptor key.
        Dialog info = trackInfo(0);
        assertEquals("Genesis: opening", text(info, R.id.title_text));
        assertEquals("Sample reader", text(info, R.id.artist_text));
        assertEquals("Sample book", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoShowsARemoteFilesTags() throws Exception {
        // Track 2 gets the tags setUp registered under REMOTE.
        Dialog info = trackInfo(2);
        assertEquals("Genesis 2", text(info, R.id.title_text));
        assertEquals("Sample reader", text(info, R.id.artist_text));
        assertEquals("2024", text(info, R.id.year_text));
    }

    @Test
    public void trackInfoShowsAStreamsStatusFromTheServer() throws Exception {
        Dialog info = trackInfo(3);
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(h.app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(LocalServer.STREAM_BITRATE + " kbps"));
        // The shown title ends with the song title the local server reports for its stream.
        assertTrue(text(info, R.id.title_text).endsWith(LocalServer.SONG_TITLE));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotFetchedAgain() throws Exception {
        Audio41213 screen = h.screen();
        AudioItem stream = new AudioItem(AudioItem.Type.STREAM, STREAM, "Genesis live", "");
        // the status page answered with an HTTP error
        new Audio41213MetadataTaskCallback(screen, stream).onError(STREAM, -3);
        shadowOf(Looper.getMainLooper()).idle();

        // With the failure recorded, asking for track 3's info starts no fetch, and the dialog
        // shows the name given to the stream's AudioItem.
        contextItem(6, 3);
        assertNull(screen.infoTask);
        assertEquals("Genesis live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aTrackInfoWithoutATrackShowsTheFailure() throws Exception {
        // The dialog is asked for with no track chosen, so the failure arrives as a toast rather
        // than as an info dialog.
        h.screen().showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCopy() throws Exception {
        AudioCacheService cache = h.cache.get();
        contextItem(12, 2);
        // The download runs on another thread, so the test settles services round after round
        // until the record for REMOTE reaches DOWNLOADED.
        h.waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(cache.getItem(REMOTE).cached);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        // The copy's path is built from the file name in the cache record.
        File copy = new File(cache.getFilePath(cache.getItem(REMOTE).fileName));
        assertTrue(copy.isFile());

        // the player knows only the copy: the remote address would fail to play
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        h.tap(2);
        // Playing can be reached only if the player was handed the copy's path, the one source
        // with media registered.
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
    }

    @Test
    public void deleteRemovesTheCopy() throws Exception {
        AudioCacheService cache = h.cache.get();
        contextItem(12, 2);
        h.waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        // The path is read before the delete, while the record still names its file.
        File copy = new File(cache.getFilePath(cache.getItem(REMOTE).fileName));
        contextItem(19, 2);
        // The delete also finishes off the main thread; the record's cached flag turning false
        // marks its end, after which the file must be gone.
        h.waitFor(() -> !cache.getItem(REMOTE).cached);
        assertFalse(copy.exists());
    }
}
