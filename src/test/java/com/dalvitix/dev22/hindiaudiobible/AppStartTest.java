/*
 * Robolectric tests of how the app starts. The first test checks that R.array.activity_000_classes
 * lists the launcher first and that each drawer row opens its entry. The second checks that the
 * AppRate prompt appears only once the stored install time is old enough.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The launcher is the drawer's first screen; every row opens its screen. */
    @Test
    public void launcherListsEveryScreenAndOpensThem() throws Exception {
        Activity app = Robolectric.setupActivity(Activity.class);
        // Class names in drawer order; row i of the drawer is expected to open screens[i].
        String[] screens = app.getResources().getStringArray(R.array.activity_000_classes);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // The package must have exactly one launcher activity, and it must be the first listed
        // screen.
        assertEquals(1, launchers.size());
        assertEquals(screens[0], launchers.get(0).activityInfo.name);

        // asSubclass throws ClassCastException when the first entry is not an Activity, which
        // fails the test.
        Class<? extends Activity> first = Class.forName(screens[0]).asSubclass(Activity.class);
        AndromoActivity launcher = (AndromoActivity) Robolectric.buildActivity(first).setup().get();
        Toolbar toolbar = launcher.findViewById(R.id.toolbar);
        assertEquals(launcher.getString(R.string.Html95490_activity_title), toolbar.getTitle());

        ListView drawer = launcher.findViewById(R.id.drawer_list);
        assertEquals(screens.length, drawer.getAdapter().getCount());
        // Android answers the audio screens' bindService with the player and cache services
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), Robolectric.setupService(AudioService.class).onBind(null));
        // The cache service is answered only for an intent with exactly this action and component
        // and no data, so it must match what the screens send.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, app, AudioCacheService.class), new ComponentName(app, AudioCacheService.class),
                Robolectric.setupService(AudioCacheService.class).onBind(null));
        // Row 0 is the screen already open, so the clicks start at row 1.
        for (int row = 1; row < screens.length; row++) {
            // Both the position and the id are the row index; no view is passed.
            drawer.performItemClick(null, row, row);
            Class<?> entry = Class.forName(screens[row]);
            // Only entries that are activities start one; for any other class the click is made
            // but no started intent is checked.
            if (Activity.class.isAssignableFrom(entry)) {
                Intent started = shadowOf(launcher).getNextStartedActivity();
                assertEquals(screens[row], started.getComponent().getClassName());
                // Takes each started screen through setup and on to destroy, so its whole
                // lifecycle runs against the services answered above.
                Robolectric.buildActivity(entry.asSubclass(Activity.class), started).setup().pause().stop().destroy();
            }
        }
    }

    /** Once the app has been installed longer than the prompt waits, a screen asks for a rating. */
    @Test
    public void theRatePromptShowsWhenItsConditionsAreMet() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the prompt is one object per process: start it afresh for this test's application
        Field singleton = AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // With the field null, the application's onCreate below configures a new AppRate for this
        // test.
        singleton.set(null, null);
        app.onCreate();
        String first = app.getResources().getStringArray(R.array.activity_000_classes)[0];
        Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class)).setup();
        // The first launch must show no dialog yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moves the stored install time back 2 × 86400000 ms, which is two days, in the file
        // AppRate reads; commit writes it before the next launch.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class)).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
    }
}
