/*
 * Dismisses dialog 3 and shows a long toast; the activity's task, pending item and track-info
 * fields are left untouched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337431InfoErrorRunnable implements Runnable {
	final Audio337431 outer;

	Audio337431InfoErrorRunnable(Audio337431 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// No info dialog is shown here.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
