/*
 * Closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41228$19
        implements Runnable {

    final Audio41228 outer;

    Audio41228$19(Audio41228 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
