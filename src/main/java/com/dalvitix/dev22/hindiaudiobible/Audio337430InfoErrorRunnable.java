/*
 * Reports a failed track-info lookup on Audio337430 by dismissing dialog 3 and showing a long
 * toast; no field changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337430InfoErrorRunnable implements Runnable
{
    final Audio337430 audio;

    Audio337430InfoErrorRunnable(final Audio337430 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
