/*
 * Robolectric tests for seven screens, each opened through an AudioScreenHarness. Each screen gets
 * two bundled files in its playlist folder and three files served by a LocalServer. The tests
 * check the list the screen shows, the actions its PlaylistManager received, and that tapping a
 * row starts playback. A second test registers fake tags for a remote file and reads them back
 * from the track info dialog of two screens. Every harness is torn down in a finally block, so a
 * failed check does not leave its screen behind for the next one.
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
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * The screens of group g1a, each from the program's start: the drawer opens it, its
 * PlaylistManager loads and expands its book from the local server, and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG1aTest {
    /**
     * Shared by every test in the class: it is started before the first test and stopped after the
     * last.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        // Has to run before any harness opens a screen, because the PlaylistManager fetches the
        // remote tracks from this server.
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the screen from the drawer, checks its expanded list and plays its second track. */
    private static <A extends Activity> void opensListsAndPlays(Class<A> screen,
            Class<? extends IntentService> manager, String folder, String book) throws Exception {
        // Five files are registered here, while six rows are expected below; the "live" row is not
        // one of these files.
        AudioScreenHarness<A> h = new AudioScreenHarness<A>(screen, manager)
                .assets(folder, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
        try {
            h.open();
            // Order matters: index 0 is the bundled opening, and the taps below count rows by this
            // position.
            assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                    book + " 3", book + " 4"), h.rowTitles());
            // An exact list, so any third action sent to the manager, or a different order, fails
            // the test.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
            // Index 1 is the second row, so the expected title is the book name followed by " 1",
            // for example "Exodus 1".
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            // The harness holds the player it is bound to; get() yields the service whose state is
            // read here.
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        } finally {
            // Runs even when an assertion fails, so the next screen in the test starts without
            // this one still open.
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlays() throws Exception {
        // All seven screens run inside one test, one after another, so the first failing screen
        // stops the rest from being checked.
        opensListsAndPlays(Audio41214.class, Audio41214_PlaylistManager.class,
                "Audio41214/playlist_351960_214224_41214", "Exodus");
        opensListsAndPlays(Audio41216.class, Audio41216_PlaylistManager.class,
                "Audio41216/playlist_351960_214224_41216", "Leviticus");
        opensListsAndPlays(Audio41217.class, Audio41217_PlaylistManager.class,
                "Audio41217/playlist_351960_214224_41217", "Numbers");
        opensListsAndPlays(Audio41218.class, Audio41218_PlaylistManager.class,
                "Audio41218/playlist_351960_214224_41218", "Deuteronomy");
        opensListsAndPlays(Audio41219.class, Audio41219_PlaylistManager.class,
                "Audio41219/playlist_351960_214224_41219", "Joshua");
        opensListsAndPlays(Audio41220.class, Audio41220_PlaylistManager.class,
                "Audio41220/playlist_351960_214224_41220", "Judges");
        opensListsAndPlays(Audio41221.class, Audio41221_PlaylistManager.class,
                "Audio41221/playlist_351960_214224_41221", "Ruth");
    }

    /** Track info on a remote track from its context menu (group 6); the tags are read on their own thread. */
    private static <A extends Activity> Dialog remoteTrackInfo(AudioScreenHarness<A> h,
            Function<A, AsyncTask<?, ?, ?>> infoTask) throws Exception {
        // Opens the screen from the drawer, just as the list test does, before picking the menu
        // entry.
        A screen = h.open();
        // The item is built by hand instead of being taken from a row's real menu, so the screen's
        // handler receives id 2 in group 6 without a long press.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        h.settle();
        // If the function yields null, there is no task to wait for, and the dialog is taken as
        // settle() left it.
        if (infoTask.apply(screen) != null) {
            // Blocks for up to 20 seconds and throws if the tag lookup has not finished by then.
            // Idling the main looper afterwards runs the result the task posted back to the UI
            // thread.
            infoTask.apply(screen).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Whichever dialog was shown last, which should be the one the info handler just opened.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // The id must name a TextView inside the dialog's layout, because the cast relies on it.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The tag handlers joined from Audio41216's and Audio41219's own files put the year, not the genre, under Year. */
    @Test
    public void trackInfoShowsARemoteTracksYear() throws Exception {
        // Tags are keyed by the full URL, so this string has to match the one the screen passes to
        // the retriever for the third row.
        String url = AudioScreenHarness.BASE + "/Audio41213/chapter2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        // The genre is set to a value that differs from the year, so a handler that put the genre
        // under Year would show "Speech" and fail.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Speech");
        AudioScreenHarness<Audio41216> h16 = new AudioScreenHarness<Audio41216>(Audio41216.class,
                Audio41216_PlaylistManager.class);
        try {
            // Audio41216 keeps its lookup task in trackInfoTask and Audio41219 keeps it in
            // infoTask; the lambda picks the right field for each screen.
            Dialog info = remoteTrackInfo(h16, a -> a.trackInfoTask);
            assertEquals("Leviticus 2", text(info, R.id.title_text));
            assertEquals("Reader", text(info, R.id.artist_text));
            assertEquals("2019", text(info, R.id.year_text));
        } finally {
            h16.tearDown();
        }
        // A second harness is built only after the first has been torn down, and it relies on the
        // tags registered earlier in this same test.
        AudioScreenHarness<Audio41219> h19 = new AudioScreenHarness<Audio41219>(Audio41219.class,
                Audio41219_PlaylistManager.class);
        try {
            // Only the title and the year are checked for this screen, not the artist.
            Dialog info = remoteTrackInfo(h19, a -> a.infoTask);
            assertEquals("Joshua 2", text(info, R.id.title_text));
            assertEquals("2019", text(info, R.id.year_text));
        } finally {
            h19.tearDown();
        }
    }
}
