/*
 * Failure handler for Audio337443. After removing dialog 3 it shows unable_to_get_track_info as a
 * long toast, changing no track fields or pending state.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337443InfoErrorRunnable implements Runnable {
    final Audio337443 audio;

    Audio337443InfoErrorRunnable(Audio337443 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first so it does not stay open behind
        // the message.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
