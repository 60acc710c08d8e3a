/*
 * A Runnable that an Audio41234 activity can post when track info cannot be had; run uses only the
 * activity passed to the constructor and changes none of its fields.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio41234UnableToGetInfoRunnable implements Runnable {
    final Audio41234 audio;

    Audio41234UnableToGetInfoRunnable(final Audio41234 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
