/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast; audio.infoTask,
 * pendingAudioItem and the trackInfo fields are not changed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Instead of the track info dialog, this shows a long toast saying the info could not be obtained.
 */
final class Audio41213InfoErrorRunnable implements Runnable {
    final Audio41213 audio;

    Audio41213InfoErrorRunnable(Audio41213 activity) {
        audio = activity;
    }

    @Override
    public final void run()
    {
        // Remove this dialog if it currently exists
        audio.removeDialog(3);

        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
