/*
 * Used when the info lookup fails outright; pendingTask, pendingItem, showingTrackInfo and the
 * track fields keep whatever values they had.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Clears dialog 3 and reports the failure with a toast. No track-info dialog opens.
 */
final class Audio337422InfoErrorRunnable implements Runnable {
    final Audio337422 audio;

    Audio337422InfoErrorRunnable(Audio337422 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
