/*
 * Runnable for a failed track-info lookup: it removes dialog 3 and shows a long toast, leaving
 * every track-info field of Audio337444 unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337444InfoErrorRunnable implements Runnable {
    final Audio337444 outer;

    Audio337444InfoErrorRunnable(Audio337444 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
