/*
 * Robolectric tests for seven more screens, each opened through a harness with two bundled and
 * three served files. The first test checks the first two manager actions, the six rows and the
 * two bound services, then taps the second row. It requires that the bundled chapter1 file plays.
 * The second test registers fake tags for the first remote file, selects Audio337428's track info
 * entry by id, and waits on its metadataTask before reading the dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The screens of group 2b, each from the program's start: the drawer opens it, its PlaylistManager
 * loads and expands its list (the M3U entry becomes two tracks), and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG2bTest {
    /**
     * One server for the whole class, started before the first test and stopped after the last.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static <A extends Activity> void opensListsAndPlays(Class<A> screen, Class<? extends IntentService> manager,
            String folder, String book) throws Exception {
        AudioScreenHarness<A> h = new AudioScreenHarness<A>(screen, manager)
                .assets(folder, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
        try {
            h.open();
            // Only the first two actions are compared, so any later ones are allowed. subList
            // throws if fewer than two were recorded.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions.subList(0, 2));
            assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                    book + " 3", book + " 4"), h.rowTitles());
            // the screen binds the player and the cache service it calls
            assertEquals(screen.getSimpleName(), 2, shadowOf(h.app).getBoundServiceConnections().size());
            // Index 1 is the row titled with the book name followed by " 1".
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            // The tapped row must play the bundled chapter1.mp3, not a file from the server.
            assertTrue(h.player.get().getCurrentItem().uri.endsWith("chapter1.mp3"));
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        // All seven screens run inside one test, so the first failing screen stops the ones after
        // it.
        opensListsAndPlays(Audio41239.class, Audio41239_PlaylistManager.class, "Audio41239/playlist_351960_214224_41239", "Isaiah");
        opensListsAndPlays(Audio337422.class, Audio337422_PlaylistManager.class, "Audio337422/playlist_351960_214224_337422", "Jeremiah");
        opensListsAndPlays(Audio337424.class, Audio337424_PlaylistManager.class, "Audio337424/playlist_351960_214224_337424", "Lamentations");
        opensListsAndPlays(Audio337425.class, Audio337425_PlaylistManager.class, "Audio337425/playlist_351960_214224_337425", "Ezekiel");
        opensListsAndPlays(Audio337426.class, Audio337426_PlaylistManager.class, "Audio337426/playlist_351960_214224_337426", "Daniel");
        opensListsAndPlays(Audio337428.class, Audio337428_PlaylistManager.class, "Audio337428/playlist_351960_214224_337428", "Hosea");
        opensListsAndPlays(Audio337429.class, Audio337429_PlaylistManager.class, "Audio337429/playlist_351960_214224_337429", "Joel");
    }

    /** Audio337428's tag listener fills the info dialog's year from the file's year tag. */
    @Test
    public void audio337428sTrackInfoShowsTheRemoteFilesTags() throws Exception {
        // The URL of row 2; its tags are registered before the screen opens.
        String url = AudioScreenHarness.BASE + "/Audio41213/chapter2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A Reader");
        // The genre differs from the year, so a handler that put the genre under Year would show
        // "Speech" and fail.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AudioScreenHarness<Audio337428> h = new AudioScreenHarness<Audio337428>(Audio337428.class, Audio337428_PlaylistManager.class);
        try {
            Audio337428 screen = h.open();
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            h.rows().get(2).createContextMenu(menu);
            // Chooses the entry by its item id, 2, rather than by its displayed title.
            MenuItem info = menu.findItem(2);
            screen.onContextItemSelected(info);
            // metadataTask must have been set by the selection; get waits up to 20 seconds for the
            // tag read to finish.
            screen.metadataTask.get(20, TimeUnit.SECONDS);
            // Runs the result that the task posted back to the main thread, so the dialog is
            // filled before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Hosea 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("A Reader", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        } finally {
            h.tearDown();
        }
    }
}
