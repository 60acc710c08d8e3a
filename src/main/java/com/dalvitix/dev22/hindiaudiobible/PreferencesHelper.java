/*
 * Loads the settings screen from its XML resource into a fragment and applies the analytics switch
 * as soon as the user flips it.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

/** The app's settings: the analytics switch, applied as soon as it is flipped. */
final class PreferencesHelper {
    /**
     * Must equal the switch's key in R.xml.preferences for findPreference to find it.
     */
    static final String KEY_ANALYTICS = "com.dalvitix.dev22.hindiaudiobible.analytics";

    private PreferencesHelper() {
    }

    static void addPreferences(PreferenceFragmentCompat fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        fragment.findPreference(KEY_ANALYTICS).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new value is applied at once. Returning true lets the preference also store
                // it.
                AndromoApplication.applyAnalyticsSettings(preference.getContext(), (Boolean) newValue);
                return true;
            }
        });
    }
}
