/*
 * Removes dialog 3 from owner and shows the unable_to_get_track_info toast; no trackInfo state
 * changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337456InfoErrorRunnable implements Runnable {

	final Audio337456 owner;

	Audio337456InfoErrorRunnable(Audio337456 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The duration 1 is the value of Toast.LENGTH_LONG.
		Toast
			.makeText(
					owner,
					R.string.unable_to_get_track_info,
					1).show();
	}
}
