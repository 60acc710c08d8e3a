package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337455$19 implements Runnable {
    final Audio337455 outer;

    Audio337455$19(final Audio337455 outer) {
	this.outer = outer;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
