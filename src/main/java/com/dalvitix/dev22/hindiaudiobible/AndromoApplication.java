/*
 * Application subclass that sets up shared state once per process: it installs multidex before
 * other classes load, keeps the application context and resources in static fields, initialises
 * analytics and ads, applies the saved analytics preference and configures the AppRate prompt.
 * getAppContext returns null until onCreate has run.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex file is used.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        appContext = getApplicationContext();

        Analytics.init(this);
        AdManager.init(this);
        // The analytics preference defaults to true when no value has been saved.
        applyAnalyticsSettings(this, PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(PreferencesHelper.KEY_ANALYTICS, true));

        AppRate appRate = AppRate.with(this);
        // With these settings the rating prompt may appear once a day has passed since install,
        // needs no minimum number of launches, and comes back a day after a remind-later.
        appRate.setInstallDays(1);
        appRate.setLaunchTimes(0);
        appRate.setRemindInterval(1);
        appRate.setMessage(R.string.rate_popup_text);

        // store the install date on first launch, then count this launch
        // Counted once per process start, not per activity launch.
        appRate.monitor();
    }

    /**
     * When disabling, it also clears stored analytics data. It uses the static appContext, so it
     * must only be called after onCreate has set it.
     */
    static void applyAnalyticsSettings(Context context, boolean enabled) {
        if (enabled) {
            UsageTracker.enable();

            Analytics.enable(appContext);
        } else {
            UsageTracker.disable(appContext);

            Analytics.disable(appContext);
            Analytics.clearData(context);
        }
    }

}
