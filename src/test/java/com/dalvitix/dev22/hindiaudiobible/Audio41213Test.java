package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
    private static final String FOLDER = "Audio41213/playlist_351960_214224_41213/";
    private static final String BASE = "http://localhost:" + LocalServer.PORT;
    private static final List<String> TITLES =
            Arrays.asList("Introduction", "Chapter 1", "Chapter 2", "Live reading", "Chapter 3", "Chapter 4");
    private static LocalServer server;

    private Application app;
    private ServiceController<AudioService> player;
    private ActivityController<Audio41213> screen;
    /** The actions the PlaylistManager was started with: LOAD, EXPAND, SAVE. */
    private final List<String> managerActions = new ArrayList<String>();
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
        app = RuntimeEnvironment.getApplication();
        // one LocalBroadcastManager serves the whole run: screens that other test classes left
        // running must not hear this test's broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String asset : new String[]{"intro.mp3", "chapter1.mp3"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + asset)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        for (String url : new String[]{"/Audio41213/chapter2.mp3", "/Audio41213/chapter3.mp3", "/Audio41213/chapter4.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + url), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        player.destroy();
    }

    /** The program's start (the launcher, else the drawer's first screen), then Audio41213 from the drawer. */
    private Audio41213 open() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        List<String> drawer = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        String first = launchers.isEmpty() ? drawer.get(0) : launchers.get(0).activityInfo.name;
        Intent intent = new Intent(app, Audio41213.class);
        if (!first.equals(Audio41213.class.getName())) {
            Activity start = Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class)).setup().get();
            ListView list = (ListView) start.findViewById(R.id.drawer_list);
            shadowOf(list).performItemClick(drawer.indexOf(Audio41213.class.getName()));
            intent = shadowOf(start).getNextStartedActivity();
        }
        screen = Robolectric.buildActivity(Audio41213.class, intent).setup().visible();
        settle();
        return screen.get();
    }

    /** Runs the services the screen started and the main thread's work, until nothing is left. */
    private void settle() {
        for (Intent started = null; ; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                player.withIntent(started).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(Audio41213_PlaylistManager.class.getName())) {
                managerActions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
                Robolectric.buildIntentService(Audio41213_PlaylistManager.class, started).create().handleIntent().destroy();
            }
        }
    }

    private List<View> rows() {
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (View row : rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.get().findViewById(id).performClick();
        settle();
    }

    private void tap(int row) {
        rows().get(row).performClick();
        settle();
    }

    private Intent sharedIntent() {
        Intent sent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent;
    }

    /** The system delivers a notification button's intent to the service. */
    private void press(String button) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(1);
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(button)) {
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
        assertEquals("Introduction", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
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
        assertTrue(player.get().getPosition() >= pausedAt);

        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        settle();
        assertTrue(player.get().getPosition() >= 30000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.next);
        assertEquals("Chapter 1", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Introduction", text(R.id.track_title));

        shadowOf(screen.get()).clickMenuItem(R.id.stop);
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuShowAndHoldAfterRecreation() throws Exception {
        open();
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_single);
        for (int round = 0; round < 2; round++) {
            Audio41213 a = screen.get();
            ImageView play = (ImageView) a.findViewById(R.id.play);
            ImageView shuffle = (ImageView) a.findViewById(R.id.indicator_shuffle);
            ImageView repeat = (ImageView) a.findViewById(R.id.indicator_repeat);
            // an indicator that is on takes the controls' colour
            assertEquals(play.getColorFilter(), shuffle.getColorFilter());
            assertEquals(play.getColorFilter(), repeat.getColorFilter());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
            Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
            a.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
            assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

            screen.recreate();
            settle();
        }
        shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
        ImageView shuffle = (ImageView) screen.get().findViewById(R.id.indicator_shuffle);
        assertNotEquals(((ImageView) screen.get().findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void theNotificationsButtonsControlPlayback() throws Exception {
        open();
        tap(0);
        assertEquals("Introduction",
                shadowOf(player.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        press("Pause");
        assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
        assertTrue(shown(R.id.play));
        press("Play");
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
        press("Next");
        assertEquals("Chapter 1", text(R.id.track_title));
        press("Previous");
        assertEquals("Introduction", text(R.id.track_title));
        press("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        assertTrue(shadowOf(player.get()).isForegroundStopped());
    }

    @Test
    public void shareSendsTheTracksText() throws Exception {
        open();
        tap(1);
        shadowOf(screen.get()).clickMenuItem(R.id.share);
        assertEquals("Listening to Chapter 1", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        // a long press on a track gives its context menu; its Share describes that track
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        rows().get(2).createContextMenu(menu);
        assertEquals("Chapter 2", menu.getHeaderTitle().toString());
        MenuItem share = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(app.getString(R.string.audio_context_menu_share))) {
                share = menu.getItem(i);
            }
        }
        screen.get().onContextItemSelected(share);
        assertEquals("Listening to Chapter 2 " + BASE + "/Audio41213/chapter2.mp3",
                sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theExpandableListLoadsThroughThePlaylistManagerAndRefreshExpandsIt() throws Exception {
        open();
        // no saved file: the load finds none, the list is expanded and saved
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertTrue(app.getFileStreamPath("Audio41213_playlist.json").isFile());

        managerActions.clear();
        shadowOf(screen.get()).clickMenuItem(R.id.refresh);
        settle();
        assertEquals(Arrays.asList("EXPAND"), managerActions);
        assertEquals(TITLES, rowTitles());

        // the next start loads the saved file, fresh enough, and expands nothing
        reopen(0);
        assertEquals(Arrays.asList("LOAD", "SAVE"), managerActions);
        assertEquals(TITLES, rowTitles());

        // a file over a day old is stale: the list is expanded again
        reopen(2 * 86400000L);
        assertEquals(Arrays.asList("LOAD", "EXPAND"), managerActions);
        assertEquals(TITLES, rowTitles());
    }

    /** Leaves the screen (which saves its list) and opens it again with the saved file this old. */
    private void reopen(long fileAge) throws Exception {
        screen.pause().stop().destroy();
        settle();
        managerActions.clear();
        app.getFileStreamPath("Audio41213_playlist.json").setLastModified(System.currentTimeMillis() - fileAge);
        open();
    }

    @Test
    public void theEndOfATrackIsFollowedAsTheRepeatModeSays() throws Exception {
        open();
        tap(5); // the last track, 1:30 long
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        settle();
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());

        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_all);
        tap(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        settle();
        assertEquals("Introduction", text(R.id.track_title));

        shadowOf(screen.get()).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertEquals("Introduction", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsWhy() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "/Audio41213/chapter3.mp3"), new IOException());
        open();
        tap(4);
        assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
        assertEquals(app.getString(R.string.error_playing_track, "Chapter 3"), text(R.id.track_title));
    }

    @Test
    public void withoutAPlaylistTheControlsSayThereIsNone() throws Exception {
        server.stop(); // the remote playlist can't be fetched, so no playlist is built
        try {
            open();
            assertEquals(0, rows().size());
            click(R.id.next);
            assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        } finally {
            server = LocalServer.start();
        }
    }
}
