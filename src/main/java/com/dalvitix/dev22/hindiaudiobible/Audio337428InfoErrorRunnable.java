/*
 * Used when no track info can be produced at all; unlike the other runnables it clears neither
 * metadataTask nor pendingItem.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337428InfoErrorRunnable implements Runnable {
    final Audio337428 outer;

    Audio337428InfoErrorRunnable(Audio337428 outer) {
        this.outer = outer;
    }

    /**
     * Only dismisses the dialog and shows a message. The track fields and showingTrackInfo are
     * left unchanged.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
