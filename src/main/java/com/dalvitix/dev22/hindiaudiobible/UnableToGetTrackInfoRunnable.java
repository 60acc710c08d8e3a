/*
 * Removes the activity's dialog 3 and shows a toast that track info could not be obtained.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
    final Audio41238 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    UnableToGetTrackInfoRunnable(Audio41238 audio41238)
    {
        this.activity = audio41238;
    }
}
