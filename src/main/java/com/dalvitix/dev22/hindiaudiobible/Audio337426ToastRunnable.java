/*
 * Reports a failed track-info lookup on Audio337426 with a toast; no field or other dialog is
 * changed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337426ToastRunnable implements Runnable {
	Audio337426ToastRunnable(Audio337426 outer) {
		this.outer = outer;
	}

	final Audio337426 outer;


	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
