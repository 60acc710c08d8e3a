/*
 * Failure handler for Audio337439. Dialog 3 is removed and a long toast with
 * unable_to_get_track_info is shown; the track info fields are left unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337439InfoErrorRunnable
  implements Runnable
{
  final Audio337439 audio;

  Audio337439InfoErrorRunnable(Audio337439 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // The dialog is closed without showing any track info.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
