/*
 * Robolectric tests for seven screens, each opened from the drawer with two bundled files and
 * three served files. The tests check the exact manager actions and the six rows, then play the
 * second row and the last remote row in turn. A second test picks the first entry of a remote
 * row's context menu and asserts that it is track info. It then waits on the screen's
 * trackInfoTask and checks the artist and year read from the registered tags.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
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
 * Audio337438..Audio337444, each from the program's start: the drawer opens the screen, its
 * PlaylistManager loads and expands its list from the local server, and a tap plays a bundled
 * track and a track of the expanded remote playlist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG3bTest {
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

    /**
     * Returns a harness whose screen is already open. The caller owns it and has to tear it down.
     */
    private static <A extends Activity> AudioScreenHarness<A> opened(Class<A> screen,
            Class<? extends IntentService> manager, String folder) throws Exception {
        AudioScreenHarness<A> h = new AudioScreenHarness<A>(screen, manager)
                .assets(folder, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
        h.open();
        return h;
    }

    private static <A extends Activity> void playsFromTheDrawer(Class<A> screen,
            Class<? extends IntentService> manager, String folder, String book) throws Exception {
        AudioScreenHarness<A> h = opened(screen, manager, folder);
        try {
            // An exact list: one load and one expand, in that order, and nothing else.
            assertEquals(screen.getSimpleName(), Arrays.asList("LOAD", "EXPAND"), h.managerActions);
            assertEquals(screen.getSimpleName(), Arrays.asList(book + ": opening", book + " 1", book + " 2",
                    book + " live", book + " 3", book + " 4"), h.rowTitles());
            // Index 1 is the bundled row titled with the book name followed by " 1".
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            // Index 5 is the last row, the book name followed by " 4", served from the local
            // server; playback must still be running after switching to it.
            h.tap(5);
            assertEquals(book + " 4", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlays() throws Exception {
        // The first failing screen stops the later ones, because all seven run inside one test.
        playsFromTheDrawer(Audio337438.class, Audio337438_PlaylistManager.class,
                "Audio337438/playlist_351960_214224_337438", "Zechariah");
        playsFromTheDrawer(Audio337439.class, Audio337439_PlaylistManager.class,
                "Audio337439/playlist_351960_214224_337439", "Malachi");
        playsFromTheDrawer(Audio337440.class, Audio337440_PlaylistManager.class,
                "Audio337440/playlist_351960_214224_337440", "Matthew");
        playsFromTheDrawer(Audio337441.class, Audio337441_PlaylistManager.class,
                "Audio337441/playlist_351960_214224_337441", "Mark");
        playsFromTheDrawer(Audio337442.class, Audio337442_PlaylistManager.class,
                "Audio337442/playlist_351960_214224_337442", "Luke");
        playsFromTheDrawer(Audio337443.class, Audio337443_PlaylistManager.class,
                "Audio337443/playlist_351960_214224_337443", "John");
        playsFromTheDrawer(Audio337444.class, Audio337444_PlaylistManager.class,
                "Audio337444/playlist_351960_214224_337444", "Acts");
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsThroughTheJoinedHandler() throws Exception {
        // Only the artist and the year are registered for the URL of row 2; the genre is left
        // unset.
        String url = AudioScreenHarness.BASE + "/Audio41213/chapter2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reader");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        AudioScreenHarness<Audio337438> h = opened(Audio337438.class, Audio337438_PlaylistManager.class,
                "Audio337438/playlist_351960_214224_337438");
        try {
            ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
            h.rows().get(2).createContextMenu(menu);
            // The entry is taken by its position, and the next line checks its title, so a change
            // in menu order fails there with a clear message.
            MenuItem info = menu.getItem(0);
            assertEquals(h.app.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
            h.screen().onContextItemSelected(info);
            // Waits up to 20 seconds for the tag read; settle() then lets its result reach the
            // dialog.
            h.screen().trackInfoTask.get(20, TimeUnit.SECONDS);
            h.settle();

            Dialog dialog = ShadowDialog.getLatestDialog();
            // Row 2 is titled "Zechariah 2", the remote file whose tags were registered above.
            assertEquals("Zechariah 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
            assertEquals("A reader", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        } finally {
            h.tearDown();
        }
    }
}
