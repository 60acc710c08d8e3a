/*
 * Removes dialog 3 from the audio screen and shows a long toast saying track info is unavailable.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class TrackInfoFailedToast implements Runnable {
	final Audio337425 audio;

	TrackInfoFailedToast(Audio337425 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
