/*
 * Reports a failed track-info lookup for the Audio337432 activity; unlike the metadata path, it
 * leaves metadataTask, pendingItem and the track-info fields as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337432InfoErrorRunnable implements Runnable {
    final Audio337432 activity;

    Audio337432InfoErrorRunnable(Audio337432 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and a toast is shown instead of the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
