/*
 * Total failure path for Audio41229. No track info dialog follows, and pendingInfoTask,
 * pendingAudioItem and the track fields keep their previous values.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio41229InfoErrorRunnable implements Runnable {
    final Audio41229 outer;

    Audio41229InfoErrorRunnable(Audio41229 audio41229) {
        this.outer = audio41229;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
