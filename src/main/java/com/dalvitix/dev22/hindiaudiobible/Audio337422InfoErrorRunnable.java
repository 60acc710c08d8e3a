package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Clears dialog 3 and reports the failure with a toast. No track-info dialog opens.
 */
final class Audio337422InfoErrorRunnable implements Runnable {
    final Audio337422 this$0;

    Audio337422InfoErrorRunnable(Audio337422 audio) {
        super();
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
