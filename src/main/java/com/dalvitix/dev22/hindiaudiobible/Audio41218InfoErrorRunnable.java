package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41218InfoErrorRunnable implements Runnable {
	final Audio41218 this$0;

	Audio41218InfoErrorRunnable(Audio41218 audio41218) {
		this.this$0 = audio41218;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
