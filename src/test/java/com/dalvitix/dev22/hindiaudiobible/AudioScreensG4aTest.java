package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.IntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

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
    private static final String[] SCREENS = {"337445", "337447", "337448", "337449", "337450", "337451", "337452", "337453"};
    private LocalServer server;

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String screen : SCREENS) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String number;
    private AudioScreenHarness<Activity> h;

    public AudioScreensG4aTest(String number) {
        this.number = number;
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
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions.subList(0, 2));
        assertEquals(Arrays.asList("Opening " + number, "Part 1", "Part 2", "Live reading", "Part 3", "Part 4"),
                h.rowTitles());

        h.tap(4);
        assertEquals("Part 3", h.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        assertEquals(AudioScreenHarness.BASE + "/Audio41213/chapter3.mp3", h.player.get().getCurrentItem().uri);
    }
}
