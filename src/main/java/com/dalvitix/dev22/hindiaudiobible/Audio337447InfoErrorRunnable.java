/*
 * Runnable that ends a failed track-info lookup on Audio337447 by removing dialog 3 and showing a
 * long toast; it writes no field on the activity.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Replaces the track info with a long toast after closing dialog 3.
 */
final class Audio337447InfoErrorRunnable implements Runnable
{
	final Audio337447 audio;

	Audio337447InfoErrorRunnable( Audio337447 audio )
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
