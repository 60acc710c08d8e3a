/*
 * Runs MetadataFetchTask, AssetInfoTask and RemoteFetchTask with recording listeners and checks
 * what each reports once its result reaches the main thread. The stream-status tests go over real
 * HTTP to LocalServer, which is started once for the class and stopped after it. The tag tests
 * feed values through Robolectric's MediaMetadataRetriever shadow, which is keyed by data source,
 * so each key must match the descriptor range or URL the task passes to the retriever. Every test
 * follows the order in finish: wait for the background work, then idle the main looper so the
 * listener is called.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/** The track-info tasks as the screens run them: execute with a listener, the result on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * The port is fixed, so another process holding it makes startServer throw.
     */
    private static final String BASE = "http://localhost:" + LocalServer.PORT;
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** What a MetadataFetchTask.Listener was told, in order. */
    static class StreamResult implements MetadataFetchTask.Listener {
        /**
         * Each callback appends, so the string records the order: an error followed by the result
         * reads "error -3,fetched".
         */
        String calls = "";
        StreamMetadata metadata;
        String errorUrl;

        @Override
        public void onMetadataFetched(StreamMetadata metadata) {
            calls += "fetched";
            this.metadata = metadata;
        }

        @Override
        public void onError(String url, int code) {
            calls += "error " + code + ",";
            errorUrl = url;
        }
    }

    static class TagResult implements MetadataListener {
        TrackMetadata metadata;
        /**
         * Tells "called with null" apart from "never called", which metadata alone cannot.
         */
        boolean called;

        @Override
        public void onMetadata(TrackMetadata metadata) {
            called = true;
            this.metadata = metadata;
        }
    }

    /** Waits for the task's background work, then runs its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Blocks for at most 20 seconds; a timeout throws and fails the test instead of hanging
        // it.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static StreamResult fetchStatus(String streamUrl) throws Exception {
        StreamResult result = new StreamResult();
        finish(new MetadataFetchTask(result).execute(new String[]{streamUrl}));
        return result;
    }

    @Test
    public void streamStatusComesFromTheLiveServer() throws Exception {
        // Holding one /stream connection open means the server counts one current and one unique
        // listener while the status is fetched.
        try (InputStream stream = new URL(BASE + "/stream").openStream()) {
            // Once bytes arrive, the server has already counted this listener, because it counts
            // before sending headers.
            stream.read(new byte[256]);
            // The task gets the stream URL, not the status page; the assertions pass only if it
            // reaches /stream/7.html from it.
            StreamResult result = fetchStatus(BASE + "/stream");

            assertEquals("fetched", result.calls);
            StreamMetadata status = result.metadata;
            // The fields follow the page's comma order: current, status, peak, max, unique,
            // bitrate, title.
            assertEquals(1, status.currentListeners);
            assertEquals(1, status.status);
            assertTrue(status.peakListeners >= 1); // the server counts since it started
            assertEquals(LocalServer.MAX_LISTENERS, status.maxListeners);
            assertEquals(1, status.uniqueListeners);
            assertEquals(LocalServer.STREAM_BITRATE, status.bitrate);
            assertEquals(LocalServer.SONG_TITLE, status.getSongTitle());
        }
    }

    @Test
    public void aFailingStatusPageGivesItsCodeThenTheEmptyStatus() throws Exception {
        // No status page exists under /nostream, and the task reports that as code -3.
        StreamResult missing = fetchStatus(BASE + "/nostream");
        // After the error the listener is still called, with the shared empty status (the same
        // instance), so it always gets a result.
        assertEquals("error -3,fetched", missing.calls);
        assertEquals(BASE + "/nostream", missing.errorUrl);
        assertSame(StreamMetadata.empty(), missing.metadata);

        // A failure of another kind, under /badstatus, gives code -1.
        assertEquals("error -1,fetched", fetchStatus(BASE + "/badstatus").calls);
        // nothing listens on port 9: the server can't be reached, which the screens don't remember
        assertEquals("error -2,fetched", fetchStatus("http://localhost:9").calls);
    }

    @Test
    public void assetTagsAreReadFromItsFileDescriptor() throws Exception {
        // an asset lies inside the app's package: its descriptor starts at an offset into that file
        File file = new File("stubs/www/remote_tone.mp3");
        // An offset of 10 and a length of size minus 10 model an asset inside a larger file.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 10, file.length() - 10);
        // The shadow keys on the descriptor plus offset and length, so the task only finds these
        // tags if it passes the same range.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 10, file.length() - 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Server");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Stub Recordings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        TagResult result = new TagResult();

        finish(new AssetInfoTask(result).execute(new AssetFileDescriptor[]{afd}));

        assertEquals("Local Server", result.metadata.artist);
        assertEquals("Stub Recordings", result.metadata.album);
        assertEquals("2021", result.metadata.year);
    }

    @Test
    public void remoteTagsAreReadFromTheUrlAndAFailureGivesNull() throws Exception {
        // For a URL, the shadow key is the URL string itself.
        String url = BASE + "/remote_tone.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Server");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");
        TagResult result = new TagResult();
        finish(new RemoteFetchTask(result).execute(new String[]{url}));
        assertEquals("Local Server", result.metadata.artist);
        assertEquals("2021", result.metadata.year);
        // A key that was never registered reads as null.
        assertNull(result.metadata.album);

        String broken = BASE + "/broken.mp3";
        // setDataSource throws for this URL, which the task must turn into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        TagResult failed = new TagResult();
        finish(new RemoteFetchTask(failed).execute(new String[]{broken}));
        // The listener is still called, with null, rather than left waiting.
        assertTrue(failed.called);
        assertNull(failed.metadata);
    }
}
