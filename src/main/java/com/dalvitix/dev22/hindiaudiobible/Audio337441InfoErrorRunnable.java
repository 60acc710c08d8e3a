package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337441InfoErrorRunnable implements Runnable {
  final Audio337441 this$0;

  Audio337441InfoErrorRunnable(Audio337441 audio) {
    super();
    this.this$0 = audio;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
