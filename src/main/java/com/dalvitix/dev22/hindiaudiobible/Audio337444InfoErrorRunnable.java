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
        // Dialog 3 is closed first. A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
