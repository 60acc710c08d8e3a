package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.IntentService;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The audio screens of group 2a, each from the program's start: the drawer opens it, its
 * PlaylistManager loads and expands its book from the local server, and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG2aTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static <A extends Activity> AudioScreenHarness<A> harness(
            Class<A> screen, Class<? extends IntentService> manager) throws Exception {
        String n = screen.getSimpleName().substring("Audio".length());
        return new AudioScreenHarness<A>(screen, manager)
                .assets(screen.getSimpleName() + "/playlist_351960_214224_" + n, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    private static void opensListsAndPlays(AudioScreenHarness<?> h, String book) throws Exception {
        try {
            h.open();
            assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
            assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                    book + " 3", book + " 4"), h.rowTitles());
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        opensListsAndPlays(harness(Audio41231.class, Audio41231_PlaylistManager.class), "Psalms");
        opensListsAndPlays(harness(Audio41232.class, Audio41232_PlaylistManager.class), "Proverbs");
        opensListsAndPlays(harness(Audio41233.class, Audio41233_PlaylistManager.class), "Ecclesiastes");
        opensListsAndPlays(harness(Audio41234.class, Audio41234_PlaylistManager.class), "Song of Songs");
        opensListsAndPlays(harness(Audio41235.class, Audio41235_PlaylistManager.class), "Isaiah");
        opensListsAndPlays(harness(Audio41236.class, Audio41236_PlaylistManager.class), "Jeremiah");
        opensListsAndPlays(harness(Audio41237.class, Audio41237_PlaylistManager.class), "Lamentations");
    }

    /** Audio41233's player controls are its own (the first commit left the screen without them). */
    @Test
    public void audio41233sControlsPauseStepAndSetTheModes() throws Exception {
        AudioScreenHarness<Audio41233> h = harness(Audio41233.class, Audio41233_PlaylistManager.class);
        try {
            h.open();
            h.tap(1);
            h.click(R.id.pause);
            assertEquals(AudioService.PlaybackState.Paused, h.player.get().getState());
            h.click(R.id.play);
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            h.click(R.id.next);
            assertEquals("Ecclesiastes 2", h.text(R.id.track_title));
            h.click(R.id.prev);
            assertEquals("Ecclesiastes 1", h.text(R.id.track_title));
            h.click(R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, h.player.get().getRepeatMode());
            h.click(R.id.indicator_shuffle);
            assertEquals(Playlist.ShuffleMode.SHUFFLE, h.player.get().getShuffleMode());
        } finally {
            h.tearDown();
        }
    }
}
