package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337449InfoErrorRunnable implements Runnable {
	
	final Audio337449 this$0;

	Audio337449InfoErrorRunnable(Audio337449 audio) {
		this$0 = audio;
	}

	/**
	 * Has no item to show, so it only dismisses the dialog and reports the failure.
	 */
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
