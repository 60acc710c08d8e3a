/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41220InfoErrorRunnable implements Runnable
{
    Audio41220InfoErrorRunnable(Audio41220 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Audio41220 audio;
}
