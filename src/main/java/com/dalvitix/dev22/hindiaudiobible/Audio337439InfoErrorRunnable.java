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
    // Duration 1 is Toast.LENGTH_LONG; the dialog is closed without showing any track info.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
