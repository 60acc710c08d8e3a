/*
 * Robolectric tests for seven more screens, driven from a table. Each harness's folder is derived
 * from the screen's class name. After a screen opens, the tests check its six rows and its two
 * bound services, then tap a bundled row and the last remote row. Each tap must update the title,
 * and the remote tap must set the player's current URI. A second test picks "track info" from a
 * row's real context menu, which contextItem builds, and waits for the tag lookup task before
 * reading the dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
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
 * Group 1b's audio screens, each from the program's start: the drawer opens it, its PlaylistManager
 * loads and expands its list, and a tap plays a track through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG1bTest {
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
     * The URI the player must report after the last row is tapped; it ends in chapter4.mp3 on the
     * local server.
     */
    private static final String CHAPTER4 = AudioScreenHarness.BASE + "/Audio41213/chapter4.mp3";

    /** A screen's harness: its bundled tones lie in its playlist folder, the rest on the server. */
    private static <A extends Activity> AudioScreenHarness<A> harness(
            Class<A> screen, Class<? extends IntentService> manager) throws Exception {
        // The class name must start with "Audio": for Audio41222, n is "41222" and the folder
        // becomes "Audio41222/playlist_351960_214224_41222".
        String n = screen.getSimpleName().substring("Audio".length());
        return new AudioScreenHarness<A>(screen, manager)
                .assets("Audio" + n + "/playlist_351960_214224_" + n, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        // Each row holds the screen class, its PlaylistManager class, and the book name the titles
        // start with.
        Object[][] screens = {
            {Audio41222.class, Audio41222_PlaylistManager.class, "1 Samuel"},
            {Audio41223.class, Audio41223_PlaylistManager.class, "2 Samuel"},
            {Audio41224.class, Audio41224_PlaylistManager.class, "1 Kings"},
            {Audio41226.class, Audio41226_PlaylistManager.class, "2 Kings"},
            {Audio41227.class, Audio41227_PlaylistManager.class, "1 Chronicles"},
            {Audio41229.class, Audio41229_PlaylistManager.class, "2 Chronicles"},
            {Audio41230.class, Audio41230_PlaylistManager.class, "Ezra"},
        };
        for (Object[] pair : screens) {
            // asSubclass checks both casts at run time, so a wrong class in a row fails at this
            // point with a ClassCastException.
            AudioScreenHarness<?> h = harness(((Class<?>) pair[0]).asSubclass(Activity.class),
                    ((Class<?>) pair[1]).asSubclass(IntentService.class));
            // The screen's name is used as the message of every assertion, so a failure says which
            // row of the table broke.
            String screen = ((Class<?>) pair[0]).getSimpleName();
            String book = (String) pair[2];
            try {
                h.open();
                // the list is loaded and its remote playlist expanded by the screen's PlaylistManager
                assertEquals(screen, Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                        book + " 3", book + " 4"), h.rowTitles());
                // the screen binds the player and the cache service it calls
                assertEquals(screen, 2, shadowOf(h.app).getBoundServiceConnections().size());
                // Index 1 is the bundled chapter1 row, titled with the book name followed by " 1".
                h.tap(1);
                assertEquals(screen, book + " 1", h.text(R.id.track_title));
                assertEquals(screen, AudioService.PlaybackState.Playing, h.player.get().getState());
                // Index 5 is the last row, the book name followed by " 4", which is served from
                // the local server.
                h.tap(5);
                assertEquals(screen, book + " 4", h.text(R.id.track_title));
                // The player has to be on the remote URI itself, not only showing the row's title.
                assertEquals(screen, CHAPTER4, h.player.get().getCurrentItem().uri);
            } finally {
                h.tearDown();
            }
        }
    }

    /** Picks an entry of a row's context menu, as a long press and a tap on the entry do. */
    private static void contextItem(AudioScreenHarness<?> h, int row, int title) throws Exception {
        // Builds the same menu a long press on the row would build, and fills it with the screen's
        // own entries.
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        h.rows().get(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed text, not by id. The first match is selected
            // and the screen is settled before returning.
            if (item.getTitle().equals(h.app.getString(title))) {
                h.screen().onContextItemSelected(item);
                h.settle();
                return;
            }
        }
        // Reached only when no entry's title matches the given string resource.
        throw new AssertionError("no context menu entry " + h.app.getString(title));
    }

    /** Audio41222's tag handler (its own file) puts the track's year, not its genre, under Year. */
    @Test
    public void audio41222TrackInfoShowsTheTagsOfARemoteTrack() throws Exception {
        // The URL of row 2, the first remote file; its tags are registered before the screen
        // opens.
        String url = AudioScreenHarness.BASE + "/Audio41213/chapter2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AudioScreenHarness<Audio41222> h = harness(Audio41222.class, Audio41222_PlaylistManager.class);
        try {
            Audio41222 screen = h.open();
            // Row 2 is titled "1 Samuel 2" and plays the file whose tags were registered above.
            contextItem(h, 2, R.string.audio_context_menu_track_info);
            AsyncTask<?, ?, ?> task = screen.infoTask;
            // If the screen started no task, the dialog is read as contextItem's settle() left it.
            if (task != null) {
                // Waits up to 20 seconds for the background read, then idles the main looper so
                // the posted result fills the dialog.
                task.get(20, TimeUnit.SECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals("1 Samuel 2", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Reader", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        } finally {
            h.tearDown();
        }
    }
}
