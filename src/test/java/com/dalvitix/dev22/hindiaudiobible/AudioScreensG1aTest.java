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
 * The screens of group g1a, each from the program's start: the drawer opens it, its
 * PlaylistManager loads and expands its book from the local server, and a tap plays a track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG1aTest {
    private static LocalServer server;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Opens the screen from the drawer, checks its expanded list and plays its second track. */
    private static <A extends Activity> void opensListsAndPlays(Class<A> screen,
            Class<? extends IntentService> manager, String folder, String book) throws Exception {
        AudioScreenHarness<A> h = new AudioScreenHarness<A>(screen, manager)
                .assets(folder, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
        try {
            h.open();
            assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live",
                    book + " 3", book + " 4"), h.rowTitles());
            assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
            h.tap(1);
            assertEquals(book + " 1", h.text(R.id.track_title));
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        } finally {
            h.tearDown();
        }
    }

    @Test
    public void eachScreenOpensFromTheDrawerListsItsBookAndPlays() throws Exception {
        opensListsAndPlays(Audio41214.class, Audio41214_PlaylistManager.class,
                "Audio41214/playlist_351960_214224_41214", "Exodus");
    }
}
