/*
 * Plays Android's part for one audio screen under Robolectric. The constructor creates
 * AudioService and AudioCacheService and wires bindService to hand out their binders. assets and
 * remote register track media with the fake player, and open starts the launcher activity and
 * clicks the screen's drawer entry. After each action, settle must run: it idles the main looper
 * and feeds every queued startService intent to the matching service. waitFor repeats settle for
 * work on other threads, and tearDown destroys the screen before the services.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's side of an audio screen's run under Robolectric, which runs no service by itself: it
 * runs the services the screen starts (AudioService, the screen's PlaylistManager), answers its
 * bindService with the running AudioService, and tells the media player each track's media.
 */
final class AudioScreenHarness<A extends Activity> {
    /**
     * The local server's root, prefixed to the paths given to remote.
     */
    static final String BASE = "http://localhost:" + LocalServer.PORT;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per harness and reused for every start and bind of AudioService.
     */
    final ServiceController<AudioService> player;
    final ServiceController<AudioCacheService> cache;
    private final Class<A> screenClass;
    private final Class<? extends IntentService> managerClass;
    /** The actions the PlaylistManager was started with: LOAD, EXPAND, SAVE. */
    final List<String> managerActions = new ArrayList<String>();
    /**
     * Cache helpers by class name, with one live instance each.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private ActivityController<A> screen;
    /**
     * A start-id counter shared by all services, so ids never repeat within one harness.
     */
    private int startId;

    AudioScreenHarness(Class<A> screenClass, Class<? extends IntentService> managerClass) throws Exception {
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        // one LocalBroadcastManager serves the whole run: screens that other tests left running
        // must not hear this test's broadcasts
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance build a fresh manager with
        // no receivers.
        instance.set(null, null);
        player = Robolectric.buildService(AudioService.class).create();
        // A bind to AudioService then returns the binder taken from the player's own onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.get().onBind(null));
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The cache binder is handed out only for a bind whose intent carries the START action and
        // names AudioCacheService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
    }

    /** Bundled tracks of the screen's asset folder, each a minute long. */
    AudioScreenHarness<A> assets(String folder, String... files) throws Exception {
        for (String file : files) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file)) {
                // Keyed by the asset's descriptor, start offset and length, so the player finds
                // this entry only when it opens the same asset; 60000 ms long, with no preparation
                // delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        return this;
    }

    /** Tracks on the local server, by path, each a minute and a half long. */
    AudioScreenHarness<A> remote(String... paths) {
        for (String path : paths) {
            // Keyed by the full URL, so the screen must play exactly BASE plus the path for this
            // entry to apply.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + path), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        return this;
    }

    /** The program's start (the launcher), then the screen from the drawer. */
    A open() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first activity that answers the launcher intent is taken as the program's start.
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        Activity start = Robolectric.buildActivity(Class.forName(launchers.get(0).activityInfo.name)
                .asSubclass(Activity.class)).setup().get();
        // The screen must be listed in R.array.activity_000_classes; its index there is the drawer
        // row that gets clicked.
        List<String> drawer = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        ListView list = (ListView) start.findViewById(R.id.drawer_list);
        shadowOf(list).performItemClick(drawer.indexOf(screenClass.getName()));
        // The screen is built from the intent the launcher started, so any extras put there reach
        // the screen.
        screen = Robolectric.buildActivity(screenClass, shadowOf(start).getNextStartedActivity()).setup().visible();
        // Runs the services the screen started while it was being created and shown.
        settle();
        return screen.get();
    }

    A screen() {
        return screen.get();
    }

    ActivityController<A> controller() {
        return screen;
    }

    /** Runs the services the screen started and the main thread's work, until nothing is left. */
    void settle() throws Exception {
        for (Intent started; ; ) {
            // Each round first advances the main looper by 50 ms of fake time so delayed posts can
            // fire; the loop ends only when a round finds no started service queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
                // AudioService and AudioCacheService each keep their one instance, as Android
                // would.
                player.withIntent(started).startCommand(0, ++startId);
            } else if (started.getComponent().getClassName().equals(managerClass.getName())) {
                // Keeps the last segment of the action: an action ending in .LOAD is stored as
                // LOAD.
                managerActions.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
                // Each intent gets a new manager whose handleIntent runs on this thread, so its
                // work is done before the loop moves on.
                Robolectric.buildIntentService(managerClass, started).create().handleIntent().destroy();
            } else if (started.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                cache.withIntent(started).startCommand(0, ++startId);
            } else {
                // the cache's helpers, each in its one instance; Android destroys one that stopped itself
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> helper = helpers.get(name);
                if (helper == null) {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    helpers.put(name, helper);
                }
                helper.withIntent(started).startCommand(0, ++startId);
                if (shadowOf(helper.get()).isStoppedBySelf()) {
                    // A helper that stopped itself is destroyed and dropped, so its next start
                    // creates a new instance.
                    helpers.remove(name).destroy();
                }
            }
        }
    }

    /** Settles until the condition holds, for work on other threads (downloads, track info). */
    void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // A 15-second wall-clock deadline, checked before each round.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            // The sleep gives background threads time between rounds.
            Thread.sleep(10);
        }
    }

    List<View> rows() {
        // Only the rows the RecyclerView has laid out as children, not every item its adapter
        // holds.
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        for (View row : rows()) {
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    void tap(int row) throws Exception {
        rows().get(row).performClick();
        // settle afterwards runs whatever the tap started; click does the same.
        settle();
    }

    void click(int id) throws Exception {
        screen.get().findViewById(id).performClick();
        settle();
    }

    void tearDown() {
        // screen is null if open was never called. The screen is torn down first, while the
        // services it is bound to still exist.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        player.destroy();
        cache.destroy();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
    }
}
