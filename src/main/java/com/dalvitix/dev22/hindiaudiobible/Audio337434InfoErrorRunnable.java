/*
 * Runs when track info cannot be obtained. It removes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast, leaving the owner's track info fields and
 * showingTrackInfo untouched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337434InfoErrorRunnable implements Runnable {
    final Audio337434 outer;

    Audio337434InfoErrorRunnable(Audio337434 outer) {
        this.outer = outer;
    }

    /**
     * Closes dialog 3 and shows a toast instead of the track info dialog.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(
                outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
