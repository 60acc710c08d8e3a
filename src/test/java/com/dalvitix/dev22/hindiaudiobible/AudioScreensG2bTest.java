package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The screens of group 2b, each from the program's start: the drawer opens it, its PlaylistManager
 * loads and expands its list (the M3U entry becomes two tracks), and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG2bTest {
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
            assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions.subList(0, 2));
            assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " read live",
                    "../Audio41213/chapter3.mp3", "../Audio41213/chapter4.mp3"), h.rowTitles());
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            assertTrue(h.player.get().getCurrentItem().uri.endsWith("chapter1.mp3"));
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlaysATrack() throws Exception {
        opensListsAndPlays(Audio41239.class, Audio41239_PlaylistManager.class, "Audio41239/playlist_351960_214224_41239", "Psalms");
        opensListsAndPlays(Audio337422.class, Audio337422_PlaylistManager.class, "Audio337422/playlist_351960_214224_337422", "Proverbs");
        opensListsAndPlays(Audio337424.class, Audio337424_PlaylistManager.class, "Audio337424/playlist_351960_214224_337424", "Isaiah");
        opensListsAndPlays(Audio337425.class, Audio337425_PlaylistManager.class, "Audio337425/playlist_351960_214224_337425", "Jeremiah");
        opensListsAndPlays(Audio337426.class, Audio337426_PlaylistManager.class, "Audio337426/playlist_351960_214224_337426", "Ezekiel");
        opensListsAndPlays(Audio337428.class, Audio337428_PlaylistManager.class, "Audio337428/playlist_351960_214224_337428", "Daniel");
        opensListsAndPlays(Audio337429.class, Audio337429_PlaylistManager.class, "Audio337429/playlist_351960_214224_337429", "Hosea");
    }
}
