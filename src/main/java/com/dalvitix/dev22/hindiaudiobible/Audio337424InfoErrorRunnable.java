/*
 * Reports a failed track-info lookup on Audio337424 by removing dialog 3 and showing a long toast;
 * no state field is touched.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337424InfoErrorRunnable implements Runnable {
    final Audio337424 audio;
    
    Audio337424InfoErrorRunnable(final Audio337424 audio_) {
        this.audio = audio_;
    }
    
    @Override
    public final void run() {
        // Unlike the other track-info handlers, no info dialog is opened here. Only a toast is
        // shown.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
