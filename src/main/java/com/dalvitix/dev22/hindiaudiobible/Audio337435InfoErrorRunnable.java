/*
 * Error handler for Audio337435 that removes dialog 3 and shows a long toast. No track info field
 * and no showingTrackInfo flag changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337435InfoErrorRunnable implements Runnable
{
	final Audio337435 mOwner;
	Audio337435InfoErrorRunnable(final Audio337435 owner)
	{
		mOwner = owner;
	}
	
	@Override
	public void run()
	{
		// Toast.show() needs a thread with a Looper, so run this on the UI thread.
		mOwner.removeDialog(3);
		Toast.makeText(mOwner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
