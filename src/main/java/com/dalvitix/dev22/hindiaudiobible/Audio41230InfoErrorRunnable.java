/*
 * Failure path for Audio41230 when no track info can be had. trackInfoTask, pendingTrackItem and
 * every track field are left as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41230InfoErrorRunnable implements Runnable {
	final Audio41230 outer;

    Audio41230InfoErrorRunnable(final Audio41230 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a toast in place of any track info dialog.
        outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
