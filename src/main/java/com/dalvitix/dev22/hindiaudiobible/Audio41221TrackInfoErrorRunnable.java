/*
 * Runnable that ends a failed track info lookup on Audio41221 with a long toast; infoTask,
 * pendingItem and the trackInfo fields stay as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41221TrackInfoErrorRunnable implements Runnable
{
	final Audio41221 audio;
	
	Audio41221TrackInfoErrorRunnable(Audio41221 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		// Removes the same dialog as the other track info paths, but shows only a toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
	
}
