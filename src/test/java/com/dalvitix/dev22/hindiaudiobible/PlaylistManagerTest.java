/*
 * Drives Audio41213's PlaylistManager as an IntentService, with LOAD, EXPAND and CANCEL intents
 * built the way its screen builds them. It collects the local broadcasts the manager sends back as
 * "ACTION STATUS" strings. The expanded playlist is kept in static state on the manager and saved
 * to a file in app storage. Tests therefore reset the current playlist in setUp, and check both
 * the broadcasts and the playlist contents. The last tests exercise Playlist's next, previous,
 * repeat and shuffle rules on a small asset-only list.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Audio41213's PlaylistManager driven by the intents its screen sends, and the Playlist rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the Audio41213 prefix, while extras use a shared
     * PlaylistManager prefix. These strings must match the service's exactly for its intents to be
     * handled and its broadcasts heard.
     */
    private static final String ACTION = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.";
    private static final String BROADCAST = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
    private static final String FILE = "Audio41213_playlist.json";

    private static LocalServer server;
    private Context context;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The manager keeps its current playlist statically, so it is cleared before each test to
        // stop one test's expansion from satisfying the next.
        Audio41213_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // An intent matches a filter only if all its categories are in the filter, so broadcasts
        // carrying the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs one request through the IntentService, after the ones started first, and delivers its local broadcasts. */
    private List<String> run(Intent intent, Intent... startedFirst) {
        received.clear();
        IntentServiceController<Audio41213_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio41213_PlaylistManager.class, intent).create();
        // Each startedFirst intent reaches onStartCommand before handleIntent processes the built
        // intent, so a CANCEL passed here is already seen when the request runs.
        for (Intent i : startedFirst) {
            manager.get().onStartCommand(i, 0, 1);
        }
        manager.handleIntent().destroy();
        // LocalBroadcastManager delivers broadcasts to receivers from the main looper, so they
        // appear in received only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<String>();
        for (Intent i : received) {
            // Each broadcast becomes its action suffix plus its STATUS extra, for example
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; a broadcast without a status reads "null".
            names.add(i.getAction().substring(BROADCAST.length()) + " " + i.getStringExtra(EXTRA + "STATUS"));
        }
        return names;
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, context, Audio41213_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** The screen's expandPlaylist: a seed playlist with its folder and modes, then EXPAND with the four arrays. */
    private Intent expand() {
        // The playlist is seeded with only the folder, load policy and id the screen sets. The
        // four array resources then supply the tracks, and SAVE_AFTER_EXPANDING makes the manager
        // write FILE afterwards, which produces the extra PLAYLIST_SAVED broadcast.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio41213/playlist_351960_214224_41213";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.id = "com.dalvitix.dev22.hindiaudiobible.Audio41213";
        Audio41213_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Audio41213_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio41213_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio41213_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio41213_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio41213_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Gives one header line of id and folder, then one line per item of type, URI and title, so a
     * single comparison checks the whole playlist in order.
     */
    private static String describe(Playlist playlist) {
        StringBuilder s = new StringBuilder(playlist.id + " " + playlist.folder);
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            s.append("\n").append(item.type).append(" ").append(item.uri).append(" ").append(item.title);
        }
        return s.toString();
    }

    private static final String EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio41213 Audio41213/playlist_351960_214224_41213"
            + "\nASSET intro.mp3 Genesis: opening"
            + "\nASSET chapter1.mp3 Genesis 1"
            + "\nREMOTE http://localhost:18233/Audio41213/chapter2.mp3 Genesis 2"
            + "\nSTREAM http://localhost:18233/stream Genesis live"
            + "\nREMOTE http://localhost:18233/Audio41213/chapter3.mp3 Genesis 3"
            + "\nREMOTE http://localhost:18233/Audio41213/chapter4.mp3 Genesis 4";

    @Test
    public void missingFileIsExpandedFromTheArraysAndTheRemotePlaylistThenSavedAndLoadedBack() {
        assertTrue(Playlist.isExpandable(context, R.array.Audio41213_track_types, R.array.Audio41213_track_files));
        // Nothing has been saved yet, so the one-day load reports NOT_FOUND; loading needs no
        // server, which is started only for the expansion.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(86400000L)).toString());

        server = LocalServer.start();
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED null]", run(expand()).toString());
        assertEquals(EXPANDED, describe(Audio41213_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio41213_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));

        // Clearing the static playlist makes the second load prove the contents came back from
        // FILE rather than from memory.
        Audio41213_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_LOADED null]", run(load(86400000L)).toString());
        assertEquals(EXPANDED, describe(Audio41213_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void aSavedFileOlderThanTheMaxAgeIsStale() {
        server = LocalServer.start();
        run(expand());
        File saved = context.getFileStreamPath(FILE);
        // Back-dating the file by two days makes it older than the one-day maxAge (86400000 ms),
        // so the load reports STALE. The same file then loads with a maxAge of 0, which this test
        // expects to mean no age limit.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load(86400000L)).toString());
        assertEquals("[PLAYLIST_LOADED null]", run(load(0)).toString());
    }

    @Test
    public void anExpansionWhoseRemotePlaylistCannotBeFetchedIsReported() {
        // Starting and stopping a server leaves nothing listening, so fetching the remote entries
        // fails. server is nulled so the @AfterClass has nothing to stop.
        LocalServer.start().stop();
        server = null;
        assertEquals("[ERROR ERROR_EXPANDING]", run(expand()).toString());
        assertFalse(context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() {
        Intent cancel = new Intent(ACTION + "CANCEL", null, context, Audio41213_PlaylistManager.class);
        // The CANCEL is delivered before EXPAND is handled, and the manager reports a single ERROR
        // and keeps CANCELLED_EXPANDING as its status.
        assertEquals("[ERROR CANCELLED_EXPANDING]", run(expand(), cancel).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio41213_PlaylistManager.getStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aPlayRequestWaitingForThePlaylistPlaysATrackOfTheExpandedOne() {
        server = LocalServer.start();
        // MediaInfo(90000, 0) gives the remote file a 90-second duration and no preparation delay,
        // so the shadow player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioScreenHarness.BASE + "/Audio41213/chapter4.mp3"),
                new ShadowMediaPlayer.MediaInfo(90000, 0));
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        // Index 5 is the sixth expanded item, Genesis 4. The play request arrives before any
        // playlist exists, carrying a PendingIntent that loads it. The expansion that runs
        // afterwards is what lets the player reach that track.
        play.putExtra(AudioService.EXTRA_TRACK_INDEX, 5);
        play.putExtra(AudioService.EXTRA_PLAYLIST_ID, "com.dalvitix.dev22.hindiaudiobible.Audio41213");
        play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, 0, load(0), PendingIntent.FLAG_IMMUTABLE));
        player.get().onStartCommand(play, 0, 1);
        run(expand());
        assertEquals("Genesis 4", player.get().getNowPlayingText());
        player.destroy();
    }

    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        // files serves as paths, titles and descriptions alike, so tracks(3) gives t0.mp3, t1.mp3
        // and t2.mp3, all of type asset.
        return new Playlist.PlaylistExpander("id", "title").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist p = tracks(3);
        p.setCurrentIndex(2);
        // Index 2 is the last of three, so next returns false and leaves the index; from 0,
        // previous fails the same way.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS both ends wrap: previous from 0 goes to 2, and next from 2 goes to 0.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysAFinishedTrackButAManualNextMovesOn() {
        Playlist p = tracks(3);
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(1);
        // A finished track under ONE_TRACK stays on index 1, while a MANUAL next still moves to 2.
        assertTrue(p.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist p = tracks(6);
        p.setCurrentIndex(4);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // shuffle keeps the current track at index 4. The loop runs until next returns false, and
        // add fails on any index played twice, so six distinct indices mean each track played
        // exactly once.
        p.shuffle();
        assertEquals(4, p.getCurrentIndex());
        Set<Integer> played = new HashSet<Integer>();
        played.add(4);
        while (p.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }
}
