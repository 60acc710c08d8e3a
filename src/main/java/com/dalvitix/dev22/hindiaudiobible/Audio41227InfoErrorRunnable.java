/*
 * Handles the case where Audio41227 gets no track info at all. It touches no track field, task or
 * pending item, so those keep whatever values they had.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Dismisses the track info spinner and says that no track information is available.
 */
final class Audio41227InfoErrorRunnable implements Runnable {

	final Audio41227 outer;
	
	Audio41227InfoErrorRunnable(Audio41227 audio41227) {
		outer = audio41227;
		
	}

	@Override public final void run() {
        // Remove the spinner (dialog 3).
        outer.removeDialog(3);
        // Unlike the other track info paths, no info dialog follows; only a long toast is shown.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
