/*
 * Preference screen whose whole content is added by PreferencesHelper.addPreferences when the
 * fragment builds its preferences.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferencesHelper.addPreferences(this);
    }

}
