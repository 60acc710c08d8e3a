/*
 * Reports a failed track-info lookup on Audio337429; pendingTask, pendingItem and the track fields
 * are left as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337429InfoErrorRunnable implements Runnable {
final Audio337429 outer;

Audio337429InfoErrorRunnable(final Audio337429 activity) {
    this.outer = activity;
}

@Override
public final void run() {
    // Dismisses dialog 3 without opening the info dialog; only a toast reports the failure.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
