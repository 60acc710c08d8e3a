/*
 * Robolectric tests that reach the About and Settings screens through the launcher's toolbar menu.
 * They check the About texts, the failure toast for a link no app can open, and the analytics
 * switch, plus the Glide module declared in the manifest. Analytics and UsageTracker are switched
 * through static calls, so their on/off state outlives a test, and analyticsBackOn turns both on
 * again after each one.
 */
package com.dalvitix.dev22.hindiaudiobible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {
    /**
     * Preference key of the analytics switch, which is read below with a default of true.
     */
    private static final String ANALYTICS = "com.dalvitix.dev22.hindiaudiobible.analytics";

    @After
    public void analyticsBackOn() {
        Analytics.enable(null);
        UsageTracker.enable();
    }

    /** Opens the launcher screen, picks the entry from its toolbar menu and starts what it asks for. */
    private static <T extends Activity> T openFromMenu(int itemId, Class<T> type) {
        Html95490 screen = Robolectric.buildActivity(Html95490.class).setup().get();
        // Runs pending main-thread work before the toolbar's menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no menu item has itemId, which fails the test
        // early.
        assertTrue(toolbar.getMenu().performIdentifierAction(itemId, 0));
        // The menu item only starts an activity, so the test builds the activity for the started
        // intent itself.
        return Robolectric.buildActivity(type, shadowOf(screen).getNextStartedActivity()).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutOpensFromTheMenuAndShowsNameVersionAndTexts() {
        AndromoAboutActivity about = openFromMenu(R.id.about, AndromoAboutActivity.class);
        assertEquals("About Hindi Audio Bible", about.getSupportActionBar().getTitle());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        assertTrue(text(about, R.id.custom_text).contains("read aloud in Hindi"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void aLinkThatNoAppOpensShowsTheFailureToast() {
        AndromoAboutActivity about = openFromMenu(R.id.about, AndromoAboutActivity.class);
        // Makes startActivity fail for intents that no installed activity resolves, so the link's
        // open attempt takes the failure path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        TextView custom = about.findViewById(R.id.custom_text);
        Spannable text = (Spannable) custom.getText();
        // the text starts with its link: a tap at the start of the first line lands on it
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
                custom.getTotalPaddingLeft(), custom.getTotalPaddingTop() + 1, 0);
        // True means the movement method found a link under the tap and acted on it.
        assertTrue(custom.getMovementMethod().onTouchEvent(custom, text, up));
        assertEquals("Could not open http://www.sample-studio.example/help", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsOpensFromTheMenuAndTheAnalyticsSwitchPersistsHidesTheNoticeAndHoldsAtStart() {
        AndromoPreferencesActivity settings = openFromMenu(R.id.settings, AndromoPreferencesActivity.class);
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference(ANALYTICS);
        // The switch starts on, matching the default of true that is read below.
        assertTrue(analytics.isChecked());
        analytics.performClick();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean(ANALYTICS, true));
        // A freshly built About screen reads the saved switch and hides the analytics notice.
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // the process starts again: the SDKs come up on, the saved switch turns them off
        Analytics.enable(null);
        UsageTracker.enable();
        // The application's onCreate is where the saved switch is applied; both SDKs were just
        // forced on, so only that read can turn them off.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(Analytics.isEnabled());
        assertFalse(UsageTracker.isEnabled());
        new Email12824().runIntent(settings);
        // Running Email12824's intent on the settings screen must record no Analytics event while
        // analytics is off.
        assertTrue(Analytics.getEvents().isEmpty());
    }

    @Test
    public void theGlideModuleIsFoundInTheManifestAndAsksForArgb8888() {
        Context context = RuntimeEnvironment.getApplication();
        // ManifestParser reads the GlideModule entries from the manifest's meta-data, and exactly
        // one is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        GlideBuilder builder = new GlideBuilder(context);
        modules.get(0).applyOptions(context, builder);
        // decodeFormat is a private field of GlideBuilder, so it is read by reflection after
        // applyOptions.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(builder, "decodeFormat"));
    }
}
