/*
 * Removes Audio337438's dialog 3 and shows the unable_to_get_track_info string as a long toast; no
 * other state changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337438TrackInfoErrorRunnable
	implements Runnable
{
	final Audio337438 audio;

	Audio337438TrackInfoErrorRunnable(Audio337438 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
