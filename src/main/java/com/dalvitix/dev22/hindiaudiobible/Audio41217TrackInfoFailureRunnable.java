/*
 * Runnable for Audio41217's failure case; it leaves trackInfoTask, pendingItem and every trackInfo
 * field as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41217TrackInfoFailureRunnable implements Runnable {
	final Audio41217 owner;

	Audio41217TrackInfoFailureRunnable(Audio41217 self) {
		owner = self;
	}

	@Override
	public final void run()
	{
		// Dismisses dialog 3 and shows a toast; the track info dialog is not opened.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
