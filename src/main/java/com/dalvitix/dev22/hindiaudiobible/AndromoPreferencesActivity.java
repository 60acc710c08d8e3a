/*
 * Shows the settings fragment as the whole content of a plain activity.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/** Hosts the settings screen, AndromoPreferencesFragment. */
public class AndromoPreferencesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment()).commit();
        }
    }
}
