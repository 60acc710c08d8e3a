package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41216InfoErrorRunnable implements Runnable {

	/* synthetic */ final Audio41216 this$0;

	Audio41216InfoErrorRunnable(final /* synthetic */ Audio41216 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
