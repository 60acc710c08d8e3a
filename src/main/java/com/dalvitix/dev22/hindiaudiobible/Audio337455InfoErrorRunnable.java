/*
 * Removes dialog 3 from outer and shows a long unable_to_get_track_info toast, leaving
 * trackInfoTask and trackInfoItem as they are.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337455InfoErrorRunnable implements Runnable {
    final Audio337455 outer;

    Audio337455InfoErrorRunnable(final Audio337455 outer) {
	this.outer = outer;
    }

    @Override
    public final void run() {
	outer.removeDialog(3);
	Toast.makeText(outer, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
    }
}
