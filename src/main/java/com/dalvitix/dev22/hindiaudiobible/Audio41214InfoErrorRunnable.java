/*
 * Runnable that closes dialog 3 on the Audio41214 activity and shows a long toast instead of the
 * track info dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41214InfoErrorRunnable implements Runnable {
    final Audio41214 audio;

    Audio41214InfoErrorRunnable(Audio41214 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
