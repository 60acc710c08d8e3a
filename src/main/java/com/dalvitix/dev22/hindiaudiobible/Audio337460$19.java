/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, without opening
 * the track info dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337460$19 implements Runnable {
    final Audio337460 activity;

    Audio337460$19(Audio337460 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
