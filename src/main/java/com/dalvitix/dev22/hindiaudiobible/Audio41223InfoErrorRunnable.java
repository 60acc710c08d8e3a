/*
 * Runnable that drops dialog 3 on Audio41223 and shows a long toast; trackInfoTask, trackInfoItem
 * and the trackInfo fields are not changed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41223InfoErrorRunnable implements Runnable {
    final Audio41223 audio;

    Audio41223InfoErrorRunnable(Audio41223 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
