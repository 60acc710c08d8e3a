/*
 * Runnable for an Audio41239 activity that closes dialog 3 and shows a long
 * unable_to_get_track_info toast; no field of the activity changes.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41239UnableToGetTrackInfoRunnable implements Runnable
{
   final Audio41239 audio;

   Audio41239UnableToGetTrackInfoRunnable(final Audio41239 activity)
   {
      audio = activity;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
   }
}
