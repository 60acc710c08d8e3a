/*
 * Changes only the dialog and shows a long toast; trackInfoTask, gettingTrackInfoItem and every
 * trackInfo field on audio are left untouched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast when track info cannot be obtained.
 */
final class Audio337459InfoErrorRunnable implements Runnable {
    final Audio337459 audio;

    Audio337459InfoErrorRunnable(Audio337459 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
