/*
 * Runnable for a failed track-info lookup on Audio337450; the activity is passed as the Context
 * for the long toast it shows.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a failure toast. No track info field changes here.
 */
final class Audio337450InfoErrorRunnable
  implements Runnable
{
  final Audio337450 activity;

  Audio337450InfoErrorRunnable(Audio337450 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
