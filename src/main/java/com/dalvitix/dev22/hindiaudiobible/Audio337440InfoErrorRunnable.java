/*
 * Error runnable for Audio337440. The long toast uses the unable_to_get_track_info string, and no
 * track info field, task or pending item is touched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * This removes dialog 3 and only shows a toast, so no track info dialog is opened.
 */
final class Audio337440InfoErrorRunnable implements Runnable {
	final Audio337440 audio;
	
	Audio337440InfoErrorRunnable(final Audio337440 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
