/*
 * Failure path for Audio41233 when no track info is available. trackInfoTask, pendingItem and the
 * track fields keep their previous values.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41233UnableInfoRunnable implements Runnable {
	final Audio41233 audio;
	
	Audio41233UnableInfoRunnable(Audio41233 audio) {
		this.audio = audio;
	}
	
	/**
	 * Removes dialog 3 and reports the failure in a long toast instead of showing track info.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
