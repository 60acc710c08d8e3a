/*
 * Runs for the Audio337433 activity when track info cannot be obtained; infoTask, pendingAudioItem
 * and every track-info field keep their earlier values.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Only closes the progress dialog and shows a toast. No track info dialog is opened.
 */
final class Audio337433InfoErrorRunnable implements Runnable
{
	final Audio337433 activity;
	
	Audio337433InfoErrorRunnable(Audio337433 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the progress dialog
		activity.removeDialog(3);
		
		// Display the error to user
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
