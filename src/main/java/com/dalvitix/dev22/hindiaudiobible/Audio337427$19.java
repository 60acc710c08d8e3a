/*
 * Removes dialog 3 and shows a toast saying that track info could not be obtained.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337427$19
  implements Runnable
{
  final Audio337427 outer;

  Audio337427$19(Audio337427 paramAudio337427)
  {
    outer = paramAudio337427;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
