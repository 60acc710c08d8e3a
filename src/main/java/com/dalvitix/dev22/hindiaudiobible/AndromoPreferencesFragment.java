package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Builds the preference screen through PreferencesHelper.
     */
    @Override
    public final void a() {
        PreferencesHelper.addPreferences(this);
    }

}
