/*
 * Removes dialog 3 and shows the unable_to_get_track_info toast; it touches no trackInfo field and
 * clears neither metadataTask nor pendingAudioItem.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337454InfoErrorRunnable implements Runnable {
	final Audio337454 activity;
	
	Audio337454InfoErrorRunnable(Audio337454 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// This removes dialog 3 and shows a toast instead of opening dialog 2.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
