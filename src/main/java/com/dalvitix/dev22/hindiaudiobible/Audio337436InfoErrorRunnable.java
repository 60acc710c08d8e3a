/*
 * Failure handler for Audio337436. After dialog 3 is removed, it shows the
 * unable_to_get_track_info text as a long toast and changes no track info state.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337436InfoErrorRunnable implements Runnable {

    final Audio337436 owner;

    Audio337436InfoErrorRunnable(Audio337436 owner) {
        this.owner = owner;
    }

    /**
     * Dialog 3 is removed before the failure toast is shown.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
