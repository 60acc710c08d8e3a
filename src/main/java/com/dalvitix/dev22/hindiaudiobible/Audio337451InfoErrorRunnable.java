/*
 * Runnable for a failed lookup on Audio337451 that removes dialog 3 and shows a long toast,
 * writing no track field.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337451InfoErrorRunnable implements Runnable {

    final Audio337451 activity;

    Audio337451InfoErrorRunnable(Audio337451 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Closes dialog 3 and shows a toast instead.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
