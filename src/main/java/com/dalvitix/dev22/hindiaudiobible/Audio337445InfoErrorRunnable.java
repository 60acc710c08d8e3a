package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337445InfoErrorRunnable implements Runnable {
    Audio337445InfoErrorRunnable(Audio337445 audio) {
        outer = audio;
    }

    final Audio337445 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
