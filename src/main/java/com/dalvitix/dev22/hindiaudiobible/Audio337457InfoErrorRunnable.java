/*
 * Removes dialog 3 from outer and shows a long unable_to_get_track_info toast; outer.metadataTask
 * and pendingItem are not changed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337457InfoErrorRunnable
  implements Runnable
{
  final Audio337457 outer;

  Audio337457InfoErrorRunnable(Audio337457 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The progress dialog is closed before the
    // message is shown.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
