/*
 * Drives the Audio41213 screen end to end through AudioScreenHarness. setUp registers the screen's
 * bundled and remote tracks. Each test opens the screen, acts on views, menus, the notification or
 * the seek bar, and settles before reading the screen and the state of the AudioService. One
 * LocalServer serves the remote tracks for the whole class, so a test that stops it must start it
 * again. The helpers ask h.screen() on every call, so they follow the activity that a recreate
 * puts in place.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio41213's jobs, each from the program's start: the drawer opens the screen, whose playlist
 * comes through its PlaylistManager from the local server, and AudioService plays it. Robolectric
 * runs no service by itself, so the test does Android's part: it runs the services the screen
 * starts, answers its bindService with the running AudioService, and tells the media player about
 * each track's media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio41213Test {
    /**
     * Address of the LocalServer on this machine; remote track uris and shared links begin with
     * it.
     */
    private static final String BASE = "http://localhost:" + LocalServer.PORT;
    /**
     * Row titles in list order; the row indexes used below refer to this order, so tap(4) is
     * "Genesis 3".
     */
    private static final List<String> TITLES =
            Arrays.asList("Genesis: opening", "Genesis 1", "Genesis 2", "Genesis live", "Genesis 3", "Genesis 4");
    /**
     * Static, because one server serves every test of the class.
     */
    private static LocalServer server;

    private AudioScreenHarness<Audio41213> h;
    private Application app;
    private ServiceController<AudioService> player;
    /**
     * The last start id given to the service; press increments it so each delivered command gets a
     * new one.
     */
    private int startId;

    @BeforeClass
    public static void startServer() {
        server = LocalServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The harness is given the screen and PlaylistManager classes, the bundled tracks under
        // their asset folder, and the remote paths the server serves.
        h = new AudioScreenHarness<Audio41213>(Audio41213.class, Audio41213_PlaylistManager.class)
                .assets("Audio41213/playlist_351960_214224_41213", "intro.mp3", "chapter1.mp3")
                .remote("/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3");
        app = h.app;
        player = h.player;
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    private Audio41213 open() throws Exception {
        return h.open();
    }

    private void settle() throws Exception {
        h.settle();
    }

    private List<View> rows() {
        return h.rows();
    }

    private List<String> rowTitles() {
        return h.rowTitles();
    }

    private String text(int id) {
        return ((TextView) h.screen().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return h.screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * click and tap settle before returning, so an assertion right after them sees the result of
     * the action.
     */
    private void click(int id) throws Exception {
        h.screen().findViewById(id).performClick();
        settle();
    }

    private void tap(int row) throws Exception {
        rows().get(row).performClick();
        settle();
    }

    private Intent sharedIntent() {
        // Takes the next activity the screen started and fails unless it is a send intent.
        Intent sent = shadowOf(h.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    /** The system delivers a notification button's intent to the service. */
    private void press(String button) throws Exception {
        // The buttons are looked up by title on the notification posted under id 1.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(1);
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(button)) {
                // The service receives the button's saved intent as a start command, as the system
                // would deliver the pending intent.
                player.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, ++startId);
                settle();
                return;
            }
        }
        throw new AssertionError("no button " + button);
    }

    @Test
    public void theListShowsTheBooksTracks() throws Exception {
        open();
        assertEquals(TITLES, rowTitles());
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsFollowIt() throws Exception {
        open();
        tap(0);
        assertEquals("Genesis: opening", text(R.id.track_title));
        // The total of 60000 ms is 60 s, which is 1 minute and 0 seconds, so the label reads
        // "1:00"; the seek bar's maximum is the same duration in ms.
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        SeekBar bar = (SeekBar) h.screen().findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s on the looper clock the progress must be at least 2000 ms, leaving a second of
        // slack for the screen's update steps.
        assertTrue(bar.getProgress() >= 2000);
        assertEquals(TimeFormatter.format(bar.getProgress()), text(R.id.time_current));
    }

    @Test
    public void pauseResumeStopNextPreviousAndSeek() throws Exception {
        open();
        tap(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        assertTrue(shown(R.id.play));
        int pausedAt = player.get().getPosition();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        // Resuming continues from the paused position, not from the start.
        assertTrue(player.get().getPosition() >= pausedAt);

        SeekBar bar = (SeekBar) h.screen().findViewById(R.id.seekbar);
        // With fromUser true the listener treats the change as a seek; 30000 ms reads as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertTrue(player.get().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Genesis 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Genesis: opening", text(R.id.track_title));

        // Stop comes from the toolbar menu; afterwards no track is shown and the play button
        // returns.
        shadowOf(h.screen()).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndHoldAfterRecreation() throws Exception {
        open();
        shadowOf(h.screen()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(h.screen()).clickMenuItem(R.id.repeat_mode_single);
        // Round 0 checks the modes set from the menu, and round 1 checks them again after a
        // recreate, so they must survive it.
        for (int round = 0; round < 2; round++) {
            Audio41213 a = h.screen();
            ImageView play = (ImageView) a.findViewById(R.id.play);
            ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
            // an indicator that is on takes the controls' colour
            assertEquals(play.getColorFilter(), shuffle.getColorFilter());
            assertEquals(play.getColorFilter(), repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
            // Called directly so the menu's check marks are refreshed from the current modes
            // before they are read.
            a.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

            h.controller().recreate();
            settle();
        }
        shadowOf(h.screen()).clickMenuItem(R.id.shuffle_mode_off);
        ImageView shuffle = (ImageView) h.screen().findViewById(R.id.indicator_shuffle);
        // With shuffle off, its indicator no longer takes the controls' colour filter.
        assertNotEquals(((ImageView) h.screen().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void theNotificationsButtonsControlPlayback() throws Exception {
        open();
        tap(0);
        // The foreground notification carries the playing track's title.
        assertEquals("Genesis: opening",
                shadowOf(player.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        press("Pause");
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        assertTrue(shown(R.id.play));
        press("Play");
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        press("Next");
        assertEquals("Genesis 1", text(R.id.track_title));
        press("Previous");
        assertEquals("Genesis: opening", text(R.id.track_title));
        press("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        // Stop also takes the service out of the foreground.
        assertTrue(shadowOf(player.get()).isForegroundStopped());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        open();
        tap(1);
        shadowOf(h.screen()).clickMenuItem(R.id.share);
        // The toolbar Share sends the playing track's text; for row 1 it is the title alone.
        assertEquals("Listening to Genesis 1", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // a long press on a track gives its context menu; its Share describes that track
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        rows().get(2).createContextMenu(menu);
        // The menu's header is the long-pressed track's title.
        assertEquals("Genesis 2", menu.getHeaderTitle().toString());
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item whose title matches the Share string; share stays null if none
            // does.
            if (menu.getItem(i).getTitle().equals(app.getString(R.string.audio_context_menu_share))) {
                share = menu.getItem(i);
            }
        }
        h.screen().onContextItemSelected(share);
        // For remote row 2 the shared text ends with the server address and the track's path.
        assertEquals("Listening to Genesis 2 " + BASE + "/Audio41213/chapter2.mp3",
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theExpandableListLoadsThroughThePlaylistManagerAndRefreshExpandsIt() throws Exception {
        open();
        // no saved file: the load finds none, the list is expanded and saved
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
        // The expanded list was written to the app's files directory under this name.
        assertTrue(app.getFileStreamPath("Audio41213_playlist.json").isFile());

        h.managerActions.clear();
        shadowOf(h.screen()).clickMenuItem(R.id.refresh);
        settle();
        // Refresh expands the list again without loading the saved file first.
        assertEquals(Arrays.asList("EXPAND"), h.managerActions);
        assertEquals(TITLES, rowTitles());

        // the next start loads the saved file, fresh enough, and expands nothing
        reopen(0);
        assertEquals(Arrays.asList("LOAD", "SAVE"), h.managerActions);
        assertEquals(TITLES, rowTitles());

        // a file over a day old is stale: the list is expanded again
        reopen(2 * 86400000L);
        // 2 × 86400000 ms is 48 hours, past the one-day limit.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), h.managerActions);
        assertEquals(TITLES, rowTitles());
    }

    /** Leaves the screen (which saves its list) and opens it again with the saved file this old. */
    private void reopen(long fileAge) throws Exception {
        h.controller().pause().stop().destroy();
        settle();
        // Actions logged while leaving the screen are cleared, so only those of the next open are
        // checked.
        h.managerActions.clear();
        // Sets the file's modification time fileAge ms into the past.
        app.getFileStreamPath("Audio41213_playlist.json").setLastModified(System.currentTimeMillis() - fileAge);
        open();
    }

    @Test
    public void theEndOfATrackIsFollowedAsTheRepeatModeSays() throws Exception {
        open();
        tap(5); // the last track, 1:30 long
        // 91 s runs one second past the track's 90 s end; with the default repeat mode, playback
        // stops after the last track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());

        shadowOf(h.screen()).clickMenuItem(R.id.repeat_mode_all);
        tap(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        settle();
        // Repeat all wraps from the last track back to row 0.
        assertEquals("Genesis: opening", text(R.id.track_title));

        shadowOf(h.screen()).clickMenuItem(R.id.repeat_mode_single);
        // Row 0 lasts 60 s, so 61 s passes its end; repeat single replays it and playback
        // continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("Genesis: opening", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsWhy() throws Exception {
        // From now on, setting this track's address as the player's data source throws an
        // IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "/Audio41213/chapter3.mp3"), new IOException());
        open();
        tap(4);
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        // The error message replaces the track title and names the track.
        assertEquals(app.getString(R.string.error_playing_track, "Genesis 3"), text(R.id.track_title));
    }

    @Test
    public void withoutAPlaylistTheControlsSayThereIsNone() throws Exception {
        server.stop(); // the remote playlist can't be fetched, so no playlist is built
        try {
            open();
            assertEquals(0, rows().size());
            click(R.id.next);
            // Next with nothing to play shows the error as a toast instead of changing the title.
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restarts the server in finally so the later tests of the class, and stopServer,
            // still find one running.
            server = LocalServer.start();
        }
    }

    @Test
    public void recreatedWhileAnAssetsTrackInfoLoadsBeforeItsListTheScreenShowsTheInfo() throws Exception {
        open();
        RoboMenuItem info = new RoboMenuItem(0); // track info (group 6) on the bundled first track
        info.setGroupId(6);
        // Starts the track-info task, whose progress dialog is captured before the recreate.
        h.screen().onContextItemSelected(info);
        Dialog progress = ShadowDialog.getLatestDialog();
        h.controller().recreate();
        // Android prepares the restored progress dialog again while the list still loads;
        // Robolectric's showDialog keeps no managed dialogs, so the test makes that call
        h.screen().onPrepareDialog(3, progress);
        settle();
        // The info dialog, shown once loading ends, must carry the first track's title even though
        // the activity that asked for it was replaced.
        assertEquals("Genesis: opening",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    }
}
