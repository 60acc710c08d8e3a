/*
 * Error runnable for Audio337441 that removes dialog 3 and then shows unable_to_get_track_info as
 * a long toast; no other owner state changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337441InfoErrorRunnable implements Runnable {
  final Audio337441 audio;

  Audio337441InfoErrorRunnable(Audio337441 audio) {
    super();
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
