/*
 * Tests the radio screen, whose list holds the single live stream. setUp opens it through a
 * harness backed by the local server's /stream. The tests then tap or click the screen, press the
 * player's notification buttons, open its track-info dialog and share action, and recreate a
 * screen launched to autoplay. Playback state is read from the bound AudioService in h.player, and
 * the screen's play and pause buttons are checked to follow it.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Radio62160's jobs, each from the program's start (the drawer, then the radio): its one live
 * stream, served by the local server, plays through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio62160Test {
    /**
     * Counts the start ids handed to the player, one higher for each notification press.
     */
    private AudioScreenHarness<Radio62160> h;
    private int startId;

    @BeforeClass
    public static void startServer() {
        // One server is started for the whole class and shared by every test.
        LocalServer.start();
    }

    @Before
    public void setUp() throws Exception {
        h = new AudioScreenHarness<Radio62160>(Radio62160.class, Radio62160_PlaylistManager.class).remote("/stream");
        h.open();
        // Every test begins from an opened screen whose list holds only the live row.
        assertEquals(Arrays.asList("Live radio"), h.rowTitles());
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    private boolean shown(int id) {
        return h.screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The system delivers a notification button's intent to the service. */
    private void press(String button) throws Exception {
        // The player's notification is read under id 1. The button's PendingIntent is unwrapped to
        // its saved Intent and delivered as a new start command, and settle lets the screen catch
        // up.
        Notification notification = shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(button)) {
                h.player.withIntent(shadowOf(action.actionIntent).getSavedIntent()).startCommand(0, ++startId);
                h.settle();
                return;
            }
        }
        // Failing here names the button that wasn't found.
        throw new AssertionError("no button " + button);
    }

    @Test
    public void theStreamPlaysAndStops() throws Exception {
        h.tap(0);
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        assertEquals(3, h.player.get().startPosition);
        assertEquals("Live radio", h.text(R.id.track_title));
        // While playing, the screen shows pause; after stop it shows play again.
        assertTrue(shown(R.id.pause));

        h.click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, h.player.get().getState());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusFromTheServer() throws Exception {
        // Row 0 is the only row, the stream; its info item is found by title rather than by
        // position.
        ContextMenuBuilder menu = new ContextMenuBuilder(h.screen());
        h.rows().get(0).createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(h.app.getString(R.string.audio_context_menu_track_info))) {
                info = menu.getItem(i);
            }
        }
        h.screen().onContextItemSelected(info);
        // the status page is fetched on another thread
        h.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        // The status text begins with the online label and includes the server's bitrate; the
        // title starts with the row title and ends with the server's song title.
        assertTrue(status, status.startsWith(h.app.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(LocalServer.STREAM_BITRATE + " kbps"));
        String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
        assertTrue(title, title.startsWith("Live radio") && title.endsWith(LocalServer.SONG_TITLE));
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        h.tap(0);
        shadowOf(h.screen()).clickMenuItem(R.id.share);
        Intent sent = shadowOf(h.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Live radio", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationControlsTheStream() throws Exception {
        h.tap(0);
        // Tapping puts the player in the foreground with a notification titled after the row. Its
        // Pause, Play and Stop buttons then drive the state, the screen's buttons follow, and Stop
        // also leaves the foreground.
        assertEquals("Live radio",
                shadowOf(h.player.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        press("Pause");
        assertEquals(AudioService.PlaybackState.Paused, h.player.get().getState());
        assertTrue(shown(R.id.play));
        press("Play");
        assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
        assertTrue(shown(R.id.pause));
        press("Stop");
        assertEquals(AudioService.PlaybackState.Stopped, h.player.get().getState());
        assertTrue(shadowOf(h.player.get()).isForegroundStopped());
    }

    /** The radio builds its list at once, so a recreated screen has it when the player binds again. */
    @Test
    public void launchedToPlayTheStreamItIsNotRestartedWhenRecreated() throws Exception {
        // setUp's opened screen is torn down and a fresh harness built, because this test creates
        // its own screen with AutoPlayTrack set to row 0.
        h.tearDown();
        h = new AudioScreenHarness<Radio62160>(Radio62160.class, Radio62160_PlaylistManager.class).remote("/stream");
        ActivityController<Radio62160> screen = Robolectric.buildActivity(Radio62160.class,
                new Intent(h.app, Radio62160.class).putExtra("AutoPlayTrack", 0)).setup();
        try {
            h.settle();
            // Three seconds of main-looper time put the position at 3000 ms or more, so a restart
            // after recreate would show as a smaller position.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            int position = h.player.get().getPosition();
            assertTrue(position >= 3000);
            screen.recreate();
            h.settle();
            assertEquals(AudioService.PlaybackState.Playing, h.player.get().getState());
            assertTrue(h.player.get().getPosition() >= position);
        } finally {
            // The screen was built here rather than by the harness, so it is paused, stopped and
            // destroyed here.
            screen.pause().stop().destroy();
        }
    }
}
