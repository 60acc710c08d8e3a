/*
 * Runs each Group 4b audio screen through a play test and a track-info test, once per screen
 * number and book. setUp starts the local server and makes asset file descriptors comparable by
 * offset. It then builds a harness with the same assets and remote files for every screen. The
 * tests open the screen through the harness and check its rows, the bound AudioService, and the
 * dialogs and toast its handlers produce.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Group 4b's audio screens, each from the program's start: the drawer opens it, its PlaylistManager
 * loads its list and expands the server's M3U entry, and a tap on an expanded row plays it through
 * AudioService.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioScreensG4bTest {
    /**
     * Pairs a screen number with its book: the number picks the Activity and its PlaylistManager
     * by name, and the book begins each expected row title.
     */
    private static final String[][] SCREENS = {{"337454", "2 Thessalonians"}, {"337455", "1 Timothy"},
            {"337456", "2 Timothy"}, {"337457", "Titus"}, {"337458", "Philemon"}, {"337459", "Hebrews"},
            {"337462", "James"}};

    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String[] screen : SCREENS) {
            screens.add(new Object[]{screen[0], screen[1]});
        }
        return screens;
    }

    private final String number;
    private final String book;
    private LocalServer server;
    private AudioScreenHarness<Activity> h;

    public AudioScreensG4bTest(String number, String book) {
        this.number = number;
        this.book = book;
    }

    // per test: under the parameterized runner a @BeforeClass runs outside Robolectric's sandbox too
    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        server = LocalServer.start();
        // an asset's descriptor is known by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String name = "com.dalvitix.dev22.hindiaudiobible.Audio" + number;
        h = new AudioScreenHarness<Activity>((Class<Activity>) Class.forName(name),
                (Class<? extends IntentService>) Class.forName(name + "_PlaylistManager"))
                .assets("Audio" + number + "/playlist_351960_214224_" + number, "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
    }

    @After
    public void tearDown() {
        // h is built in setUp, so it is torn down here without a null check.
        h.tearDown();
        server.stop();
    }

    @Test
    public void theDrawerOpensTheScreenWhoseListPlays() throws Exception {
        h.open();
        // Only the first two manager actions are checked, in order.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions.subList(0, 2));
        // the screen binds the player and the cache service it calls
        assertEquals(2, shadowOf(h.app).getBoundServiceConnections().size());
        assertEquals(Arrays.asList(book + ": opening", book + " 1", book + " 2", book + " live", book + " 3", book + " 4"),
                h.rowTitles());

        // Index 5 is the last row, the book's chapter 4, played from the remote chapter4.mp3.
        h.tap(5);
        assertEquals(book + " 4", h.text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        assertEquals(AudioScreenHarness.BASE + "/Audio41213/chapter4.mp3", h.player.get().getCurrentItem().uri);
    }

    @Test
    public void trackInfoGoesThroughTheScreensOwnHandlers() throws Exception {
        // The descriptor is opened only to build a DataSource with the asset's offset. Under the
        // transform set in setUp this becomes "asset@<offset>", the same key the screen's own
        // retriever produces from its own descriptor. So the artist and year registered here reach
        // the screen, even though afd is closed before the screen opens.
        try (AssetFileDescriptor afd = h.app.getAssets().openFd("Audio" + number + "/playlist_351960_214224_" + number + "/intro.mp3")) {
            DataSource intro = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_ARTIST, "A reader");
            ShadowMediaMetadataRetriever.addMetadata(intro, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        }
        Activity screen = h.open();
        // track info on the first row: its tags come to the screen's MetadataListener
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // The wait is for the year field itself, so a dialog that lacks it, such as a progress
        // dialog, doesn't end the wait.
        h.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.year_text) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(book + ": opening", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A reader", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2023", ((TextView) info.findViewById(R.id.year_text)).getText().toString());

        // the progress dialog without a pending track: the InfoErrorRunnable's toast
        screen.showDialog(3);
        h.settle();
        assertEquals(h.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
