/*
 * Failure path for Audio41232 when no track info is available. metadataTask, pendingItem and the
 * track fields stay as they were.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41232InfoErrorRunnable implements Runnable {
   final Audio41232 outer;

   Audio41232InfoErrorRunnable(Audio41232 outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dialog 3 is closed first. 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
