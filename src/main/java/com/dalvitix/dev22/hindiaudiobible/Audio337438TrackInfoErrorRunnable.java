package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337438TrackInfoErrorRunnable
	implements Runnable
{
	final Audio337438 this$0;

	Audio337438TrackInfoErrorRunnable(Audio337438 audio)
	{
		this$0 = audio;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
