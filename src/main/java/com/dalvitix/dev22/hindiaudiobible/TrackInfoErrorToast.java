/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
  final Audio337423 owner;

  TrackInfoErrorToast(Audio337423 owner) {
    this.owner = owner;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
