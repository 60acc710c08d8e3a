/*
 * Leaves owner.infoTask, pendingItem and the trackInfo fields unchanged, and shows a long
 * unable_to_get_track_info toast after removing dialog 3.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio337462InfoErrorRunnable implements Runnable {
	final Audio337462 owner;

	Audio337462InfoErrorRunnable(final Audio337462 audioActivity) {
		super();
		owner = audioActivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
