/*
 * Handles total failure to get track info for Audio41226. It removes dialog 3 and shows a long
 * toast, leaving every track field and pending reference untouched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Used when no track info can be obtained at all. It only closes dialog 3 and tells the user.
 */
final class Audio41226InfoErrorRunnable implements Runnable {

    final Audio41226 owner;

    Audio41226InfoErrorRunnable(Audio41226 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
