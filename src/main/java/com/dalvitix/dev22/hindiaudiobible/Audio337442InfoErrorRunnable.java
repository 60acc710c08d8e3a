/*
 * Failure handler for Audio337442. Only dialog 3 and a toast are involved; the track info fields,
 * loadTask and pendingItem keep their values.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337442InfoErrorRunnable implements Runnable {
    final Audio337442 audio;

    Audio337442InfoErrorRunnable(Audio337442 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
