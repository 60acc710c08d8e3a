/*
 * Runnable for an Audio41235 activity that drops dialog 3 and shows a long toast; no field of the
 * activity changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41235InfoErrorRunnable implements Runnable {
    final Audio41235 audio;

   Audio41235InfoErrorRunnable(Audio41235 context) {
        audio = context;
    }

	@Override
    public final void run() {
    	audio.removeDialog(3);

    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();			
	}
}
