/*
 * Runnable that ends a failed lookup on Audio41224: dialog 3 is removed and a long toast shown,
 * with trackInfoTask, trackInfoItem and the trackInfo fields left unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41224InfoErrorRunnable implements Runnable {

    final Audio41224 outer;

    Audio41224InfoErrorRunnable(Audio41224 outer) {
        this.outer = outer;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        // Dialog 3: loading track info
        this.outer.removeDialog(3);
        // No info dialog opens here; this toast takes its place after the loading dialog closes.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
