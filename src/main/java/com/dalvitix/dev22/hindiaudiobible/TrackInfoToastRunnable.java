/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable
{
    final Audio337446 activity;

    TrackInfoToastRunnable(Audio337446 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
