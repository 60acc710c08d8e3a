/*
 * Robolectric tests for seven screens listed in SCREENS. Each is opened through a harness whose
 * folder is derived from the class name. The first test checks the manager's actions, the six
 * rows, the two bound services, and that a tap starts playback. The second opens track info for
 * the live row and for a bundled row, polling the main looper until a new info dialog appears, and
 * reads its visible texts. The third drives Audio41233's own buttons through pause, play, next,
 * previous, repeat and shuffle.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The audio screens of group 2a, each from the program's start: the drawer opens it, its
 * PlaylistManager loads and expands its book from the local server, and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG2aTest {
    /**
     * Rows hold the screen class, its PlaylistManager class and its book name. The third test
     * reaches Audio41233 by index 2.
     */
    private static final Object[][] SCREENS = {
            {Audio41231.class, Audio41231_PlaylistManager.class, "Nehemiah"},
            {Audio41232.class, Audio41232_PlaylistManager.class, "Esther"},
            {Audio41233.class, Audio41233_PlaylistManager.class, "Job"},
            {Audio41234.class, Audio41234_PlaylistManager.class, "Psalms"},
            {Audio41235.class, Audio41235_PlaylistManager.class, "Proverbs"},
            {Audio41236.class, Audio41236_PlaylistManager.class, "Ecclesiastes"},
            {Audio41237.class, Audio41237_PlaylistManager.class, "Song of Songs"},
    };
    /**
     * Started once and left running: stopping it would leave the JVM's pooled keep-alive
     * connections to it stale for the test classes that start it again after this one.
     */
    @BeforeClass
    public static void startServer() {
        // The returned server is not kept, because no @AfterClass method here stops it.
        LocalServer.start();
    }

    /**
     * The casts cannot be checked against the generic type, but each row stores an Activity
     * subclass and an IntentService subclass in that order.
     */
    @SuppressWarnings("unchecked")
    private static AudioScreenHarness<Activity> harness(Object[] screen) throws Exception {
        Class<Activity> screenClass = (Class<Activity>) screen[0];
        String name = screenClass.getSimpleName();
        // For "Audio41231", the folder becomes "Audio41231/playlist_351960_214224_41231".
        return new AudioScreenHarness<Activity>(screenClass, (Class<? extends IntentService>) screen[1])
                .assets(name + "/playlist_351960_214224_" + name.substring("Audio".length()), "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        for (Object[] screen : SCREENS) {
            String book = (String) screen[2];
            AudioScreenHarness<Activity> h = harness(screen);
            try {
                h.open();
                // An exact list: the manager must have received one load and one expand, in that
                // order, and nothing else.
                assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
                assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                        book + " 3", book + " 4"), h.rowTitles());
                // the screen binds the player and the cache service it calls
                assertEquals(book, 2, shadowOf(h.app).getBoundServiceConnections().size());
                // Index 1 is the bundled row whose title is the book name followed by " 1".
                h.tap(1);
                assertEquals(book + " 1", h.text(R.id.track_title));
                assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            } finally {
                h.tearDown();
            }
        }
    }

    /** Track info from a row's context menu, as the screen's own joined handlers show it. */
    private static View trackInfo(AudioScreenHarness<Activity> h, int row) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        h.rows().get(row).createContextMenu(menu);
        MenuItem info = null;
        // The loop does not break, so if several entries match the track info title, the last one
        // is kept.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(h.app.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        // Kept so the loop below can tell a newly shown dialog from one that was already there.
        Dialog before = ShadowDialog.getLatestDialog();
        h.screen().onContextItemSelected(info);
        // the lookup runs on a background thread and hands its result to the main thread
        for (int wait = 0; wait < 200; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            // A dialog that is new but has no title_text view, or is not showing, is not taken as
            // the info dialog.
            if (shown != before && shown.isShowing() && shown.findViewById(R.id.title_text) != null) {
                // Removing managed dialog 2 makes the next call create a new dialog. If it were
                // reused, "shown != before" would never hold, and the wait would end in the error
                // below.
                h.screen().removeDialog(2);
                // Returns the scroll view, which the text helper below searches for the individual
                // fields.
                return shown.findViewById(R.id.scrollview);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no track info");
    }

    private static String text(View info, int id) {
        TextView view = (TextView) info.findViewById(id);
        // A hidden view counts as the empty string, so an expected "" means that field was hidden
        // or empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void eachScreensOwnTrackInfoHandlersShowTheStreamStatusAndATracksDetails() throws Exception {
        for (Object[] screen : SCREENS) {
            String book = (String) screen[2];
            AudioScreenHarness<Activity> h = harness(screen);
            try {
                h.open();
                // Row 3 is the book's live entry; its info shows the song title that the local
                // server reports.
                View stream = trackInfo(h, 3);
                // The title joins its lines with the platform's separator. For Job this gives "Job
                // live", two separators, then SONG_TITLE.
                String newline = System.lineSeparator();
                assertEquals(book + " live" + newline + newline + LocalServer.SONG_TITLE, text(stream, R.id.title_text));
                // Only the beginning is compared, because more text follows the online status.
                assertTrue(text(stream, R.id.shoutcast_text).startsWith(h.app.getString(R.string.metadata_status_online)));

                // Row 0 is the bundled opening tone. Its dialog must show a description and leave
                // the stream status field empty.
                View asset = trackInfo(h, 0);
                assertEquals(book + ": opening", text(asset, R.id.title_text));
                assertEquals("A short tone that opens the book.", text(asset, R.id.description_text));
                assertEquals("", text(asset, R.id.shoutcast_text));
            } finally {
                h.tearDown();
            }
        }
    }

    /** Audio41233's player controls are its own (the first commit left the screen without them). */
    @Test
    public void audio41233sControlsPauseStepAndSetTheModes() throws Exception {
        AudioScreenHarness<Activity> h = harness(SCREENS[2]);
        try {
            h.open();
            // A track has to be playing before pause can be checked.
            h.tap(1);
            h.click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, h.player.get().getState());
            h.click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            // Moving from "Job 1", next goes to "Job 2", and prev comes back to "Job 1".
            h.click(R.id.next);
            assertEquals("Job 2", h.text(R.id.track_title));
            h.click(R.id.prev);
            assertEquals("Job 1", h.text(R.id.track_title));
            // One click on each indicator moves repeat to ONE_TRACK and shuffle to SHUFFLE.
            h.click(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, h.player.get().getRepeatMode());
            h.click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.player.get().getShuffleMode());
        } finally {
            h.tearDown();
        }
    }
}
