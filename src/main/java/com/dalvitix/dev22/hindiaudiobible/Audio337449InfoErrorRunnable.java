/*
 * Runnable for a failed lookup on Audio337449 that changes no track field; it removes dialog 3 and
 * shows a long toast.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337449InfoErrorRunnable implements Runnable {
	
	final Audio337449 audio;

	Audio337449InfoErrorRunnable(Audio337449 audio) {
		this.audio = audio;
	}

	/**
	 * Has no item to show, so it only dismisses the dialog and reports the failure.
	 */
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
