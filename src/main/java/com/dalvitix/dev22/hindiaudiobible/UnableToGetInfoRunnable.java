/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Audio41225 audio;
	
	UnableToGetInfoRunnable(Audio41225 paramAudio) {
		audio  =  paramAudio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
