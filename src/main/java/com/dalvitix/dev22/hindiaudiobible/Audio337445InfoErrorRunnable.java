/*
 * Runnable for a failed lookup on Audio337445: it removes dialog 3 and shows a long toast,
 * changing no track-info field.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
