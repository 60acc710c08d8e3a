/*
 * Failure path for Audio41231 when no track info can be obtained. Unlike the fallback and listener
 * paths, it leaves trackInfoLoader, pendingTrackInfoItem and the track fields unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41231TrackInfoErrorToast implements Runnable {

    Audio41231TrackInfoErrorToast(com.dalvitix.dev22.hindiaudiobible.Audio41231 audio) {
        this.audio = audio;
    }

    /**
     * Closes the loading dialog and shows a long toast in place of the track info dialog.
     */
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 audio;

}
