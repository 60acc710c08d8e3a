package com.dalvitix.dev22.hindiaudiobible;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

/**
 * Sets the static context and resources, then initialises analytics, ads and the rate-prompt
 * counters.
 */
public class AndromoApplication extends AirBopApplication {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        // getAppContext returns null until this line runs.
        appContext = getApplicationContext();

        Analytics.init(this);
        AdManager.init(this);

        a.a.a.a_2 lr = a.a.a.a_2.a(this);
        lr.c = 1;
        lr.d = 0;
        lr.e_3 = 1;
        lr.b_3.g_3 = R.string.rate_popup_text;

        // store the install date on first launch, then count this launch
        if (lr.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(lr.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = lr.a_5;
        // Counted once per process start, not per activity launch.
        int launchTimes = a.a.a.e.c(lr.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    /**
     * Disabling also clears stored analytics data. Relies on appContext, so call only after
     * onCreate.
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
