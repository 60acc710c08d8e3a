/*
 * Robolectric tests for eight screens. Each harness is built from a screen class, its manager and
 * its folder. The first test opens every screen from the drawer, checks its six rows and two bound
 * services, and plays the second row. The second test reads Audio337434's info dialog for the live
 * row and then for the bundled opening row. It waits each time on the screen's pendingTask, and
 * removes managed dialog 2 between the two reads.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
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

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The audio screens of group 3a, each from the program's start: the drawer opens it, its
 * PlaylistManager loads and expands its list from the local server, and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG3aTest {
    /** A screen's expanded list: its five tracks, the playlist row replaced by the two entries of its more.m3u. */
    private static List<String> titles(String book) {
        // Index 0 is the bundled opening and index 3 the live row; the taps and the track info
        // calls count rows by these positions.
        return Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live", book + " 3", book + " 4");
    }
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

    private static <A extends Activity> AudioScreenHarness<A> harness(Class<A> screen,
            Class<? extends IntentService> manager, String folder) throws Exception {
        // Two bundled files go in the given folder and three remote paths are served by the local
        // server.
        return new AudioScreenHarness<A>(screen, manager)
                .assets(folder, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    /** Opens the screen from the drawer, sees its expanded list and plays its second track. */
    private static void opensListsAndPlays(AudioScreenHarness<?> h, String book) throws Exception {
        // The harness is built before this method is called, so tearDown here is what releases it,
        // even when an assertion fails.
        try {
            h.open();
            // The screen's class name is the message, so a failure says which screen broke.
            assertEquals(h.screen().getClass().getSimpleName(), titles(book), h.rowTitles());
            // the screen binds the player and the cache service it calls
            assertEquals(2, shadowOf(h.app).getBoundServiceConnections().size());
            // Index 1 is the row titled with the book name followed by " 1".
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        // The first failing screen stops the later ones, because all eight run inside one test.
        opensListsAndPlays(harness(Audio337430.class, Audio337430_PlaylistManager.class,
                "Audio337430/playlist_351960_214224_337430"), "Amos");
        opensListsAndPlays(harness(Audio337431.class, Audio337431_PlaylistManager.class,
                "Audio337431/playlist_351960_214224_337431"), "Obadiah");
        opensListsAndPlays(harness(Audio337432.class, Audio337432_PlaylistManager.class,
                "Audio337432/playlist_351960_214224_337432"), "Jonah");
        opensListsAndPlays(harness(Audio337433.class, Audio337433_PlaylistManager.class,
                "Audio337433/playlist_351960_214224_337433"), "Micah");
        opensListsAndPlays(harness(Audio337434.class, Audio337434_PlaylistManager.class,
                "Audio337434/playlist_351960_214224_337434"), "Nahum");
        opensListsAndPlays(harness(Audio337435.class, Audio337435_PlaylistManager.class,
                "Audio337435/playlist_351960_214224_337435"), "Habakkuk");
        opensListsAndPlays(harness(Audio337436.class, Audio337436_PlaylistManager.class,
                "Audio337436/playlist_351960_214224_337436"), "Zephaniah");
        opensListsAndPlays(harness(Audio337437.class, Audio337437_PlaylistManager.class,
                "Audio337437/playlist_351960_214224_337437"), "Haggai");
    }

    /** Track info from a row's context menu, once its fetch has ended: the info dialog's text. */
    private static String trackInfo(AudioScreenHarness<Audio337434> h, int row, int textId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        h.rows().get(row).createContextMenu(menu);
        // The loop does not stop at a match; every entry with the track info title is selected.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().equals(h.app.getString(R.string.audio_context_menu_track_info))) {
                h.screen().onContextItemSelected(item);
            }
        }
        // pendingTask must be set once the entry has been selected. get waits up to 20 seconds,
        // and settle() then runs the posted result.
        h.screen().pendingTask.get(20, TimeUnit.SECONDS);
        h.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog has to be showing, not just created, before its text is read.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(textId)).getText().toString();
    }

    /**
     * Audio337434's track-info handlers were the AudioActivity$16..$19 files: the stream's status
     * page, and a bundled track's title and description after its tags are read, reach its info
     * dialog through them.
     */
    @Test
    public void audio337434ShowsTrackInfoThroughItsJoinedHandlers() throws Exception {
        AudioScreenHarness<Audio337434> h = harness(Audio337434.class, Audio337434_PlaylistManager.class,
                "Audio337434/playlist_351960_214224_337434");
        try {
            h.open();
            // The platform's separator is turned into "\n" so the expected text holds on any OS,
            // giving "Nahum live", a blank line, then the server's song title.
            assertEquals("Nahum live\n\n" + LocalServer.SONG_TITLE, trackInfo(h, 3, R.id.title_text)
                    .replace(System.getProperty("line.separator"), "\n"));
            // Only the beginning of the status text is compared, because more text follows it.
            assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText()
                    .toString().startsWith(h.app.getString(R.string.metadata_status_online)));
            // Robolectric prepares a managed dialog only when it creates it: the next info is
            // shown in a new one
            h.screen().removeDialog(2);

            // Row 0 is the bundled opening. The description is returned by trackInfo, and the
            // title is read afterwards from the same latest dialog.
            assertEquals("A short tone that opens the book.", trackInfo(h, 0, R.id.description_text));
            assertEquals("Nahum: opening", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text))
                    .getText().toString());
        } finally {
            h.tearDown();
        }
    }
}
