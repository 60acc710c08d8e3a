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
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
