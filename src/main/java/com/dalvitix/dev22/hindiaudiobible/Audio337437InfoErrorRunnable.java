/*
 * Failure handler for Audio337437 that removes dialog 3 and shows a long toast, leaving the track
 * info fields and showingTrackInfo as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337437InfoErrorRunnable
    implements Runnable
{
    final Audio337437 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio337437InfoErrorRunnable(Audio337437 audio)
    {
        this.audio = audio;
    }
}
