/*
 * Runs each Group 4a audio screen through the same three tests, once per screen number and book
 * name. Every test starts a local server in @Before and builds a harness. The harness opens the
 * screen, and the tests then read its rows, tap or click it, and inspect the bound AudioService
 * through h.player. The harness and the server are torn down after each test, so no state carries
 * between screens.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Dialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Group 4a's audio screens, each from the program's start: the drawer opens it, its PlaylistManager
 * loads and expands its list from the local server, and a tap plays a track through AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG4aTest {
    /**
     * Each pair is a screen number and its book. The number names both the Activity class
     * Audio<number> and its Audio<number>_PlaylistManager, and the book begins every row title the
     * tests expect.
     */
    private static final String[][] SCREENS = {{"337445", "Romans"}, {"337447", "1 Corinthians"},
            {"337448", "2 Corinthians"}, {"337449", "Galatians"}, {"337450", "Ephesians"}, {"337451", "Philippians"},
            {"337452", "Colossians"}, {"337453", "1 Thessalonians"}};
    private LocalServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        // The runner makes one test instance per pair, so every screen runs every test, each named
        // Audio<number> by the Parameters pattern.
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String[] screen : SCREENS) {
            screens.add(new Object[]{screen[0], screen[1]});
        }
        return screens;
    }

    private final String number;
    private final String book;
    private AudioScreenHarness<Activity> h;

    public AudioScreensG4aTest(String number, String book) {
        this.number = number;
        this.book = book;
    }

    // started for each test: the parameterized runner would run a @BeforeClass both outside and
    // inside Robolectric's sandbox
    @Before
    public void startServer() {
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        if (h != null) {
            h.tearDown();
        }
        server.stop();
    }

    /**
     * Both classes are looked up by name, so a screen without an Activity or PlaylistManager class
     * fails with ClassNotFoundException. Every screen gets two asset files in its own playlist
     * folder and the same three remote files under /Audio41213, which is why the expected URIs
     * name Audio41213 whatever the book.
     */
    @SuppressWarnings("unchecked")
    private AudioScreenHarness<Activity> harness() throws Exception {
        String name = "com.dalvitix.dev22.hindiaudiobible.Audio" + number;
        return new AudioScreenHarness<Activity>((Class<Activity>) Class.forName(name),
                (Class<? extends IntentService>) Class.forName(name + "_PlaylistManager"))
                .assets("Audio" + number + "/playlist_351960_214224_" + number, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    @Test
    public void theDrawerOpensTheScreenWhoseListPlays() throws Exception {
        h = harness();
        h.open();
        // subList(0, 2) checks only that LOAD came before EXPAND as the first two actions; later
        // actions don't affect the test.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions.subList(0, 2));
        assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live", book + " 3", book + " 4"),
                h.rowTitles());
        // the screen binds the player and the cache service it calls
        assertEquals(2, shadowOf(h.app).getBoundServiceConnections().size());

        // Rows run opening, 1, 2, live, 3, 4, so index 4 is the book's chapter 3 and must resolve
        // to the remote chapter3.mp3.
        h.tap(4);
        assertEquals(book + " 3", h.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        assertEquals(AudioScreenHarness.BASE + "/Audio41213/chapter3.mp3", h.player.get().getCurrentItem().uri);
    }

    /** Each screen holds its own blink rule (one had start and stop swapped): only a pause blinks the time. */
    @Test
    public void theTimeBlinksOnlyWhilePaused() throws Exception {
        h = harness();
        h.open();
        h.tap(0);
        assertEquals(Arrays.asList(View.VISIBLE), timeVisibilities());
        h.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, h.player.get().getState());
        assertTrue(timeVisibilities().contains(View.INVISIBLE));
        h.click(R.id.play);
        assertEquals(Arrays.asList(View.VISIBLE), timeVisibilities());
    }

    /** The time view's visibility, sampled over two seconds. */
    private List<Integer> timeVisibilities() {
        List<Integer> seen = new ArrayList<Integer>();
        // Eight idles of 250 ms advance the main looper's clock by two seconds. Only distinct
        // values are kept, in first-seen order, so a steady view yields one entry and a blinking
        // one yields both VISIBLE and INVISIBLE.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            int visibility = h.screen().findViewById(R.id.time_current).getVisibility();
            if (!seen.contains(visibility)) {
                seen.add(visibility);
            }
        }
        return seen;
    }

    /** Track info on the live stream goes through the screen's joined stream handler to its dialog. */
    @Test
    public void trackInfoShowsTheStreamsStatus() throws Exception {
        h = harness();
        h.open();
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        // Row 3 is the live entry in the row order checked in the first test.
        h.rows().get(3).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(h.app.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        h.screen().onContextItemSelected(info);
        TextView title = null;
        // the status page is fetched off the main thread
        for (int i = 0; i < 200 && title == null; i++) {
            // The sleep gives the background fetch real time to run, and idle() then runs what it
            // posted to the main looper. 200 rounds of 50 ms allow about ten seconds before the
            // assertion below fails.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            title = dialog == null ? null : (TextView) dialog.findViewById(R.id.title_text);
        }
        assertTrue("no track info dialog", title != null);
        // The dialog title joins the row title and the server's song title with a blank line
        // between them.
        assertEquals(book + " live\n\n" + LocalServer.SONG_TITLE, title.getText().toString());
    }
}
