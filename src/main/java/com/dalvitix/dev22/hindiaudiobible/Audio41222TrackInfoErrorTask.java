/*
 * Runnable for Audio41222's failed lookup; apart from removing dialog 3 and the toast, it leaves
 * infoTask, pendingItem and all trackInfo fields alone.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41222TrackInfoErrorTask implements Runnable {
  final Audio41222 activity;
  Audio41222TrackInfoErrorTask(Audio41222 activity_) {
    activity = activity_;
  }

  @Override
  public final void run() {
    // Removes dialog 3 without showing dialog 2. The user gets only a long toast.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
