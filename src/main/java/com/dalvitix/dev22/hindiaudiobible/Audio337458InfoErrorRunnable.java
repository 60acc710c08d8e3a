/*
 * Runs when track info can't be shown; activity.metadataTask, pendingItem and the trackInfo fields
 * are left unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
 */
final class Audio337458InfoErrorRunnable implements Runnable {
    final Audio337458 activity;

    Audio337458InfoErrorRunnable(Audio337458 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
