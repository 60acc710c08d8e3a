/*
 * Removes dialog 3 from an Audio41215 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable
{
    final Audio41215 audio;

    TrackInfoUnavailableRunnable(Audio41215 audio)
    {
        this.audio = audio;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
