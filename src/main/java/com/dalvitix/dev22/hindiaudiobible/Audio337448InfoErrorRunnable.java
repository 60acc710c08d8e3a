/*
 * Runnable for a failed track-info lookup on Audio337448: it removes dialog 3 and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337448InfoErrorRunnable implements Runnable {
    final Audio337448 audio;

    Audio337448InfoErrorRunnable(Audio337448 audio) {
        this.audio = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        // No track-info fields change here.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
