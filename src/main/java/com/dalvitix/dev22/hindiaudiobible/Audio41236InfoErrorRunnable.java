/*
 * Runnable for an Audio41236 activity; run leaves metadataTask, pendingItem and the track-info
 * fields as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Ends the track-info attempt without showing a dialog. The user sees only a long toast.
 */
final class Audio41236InfoErrorRunnable implements Runnable {
    final Audio41236 audio;

    Audio41236InfoErrorRunnable(Audio41236 audio41236) {
        audio = audio41236;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
