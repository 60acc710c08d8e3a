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
    // Dialog 3 is removed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
