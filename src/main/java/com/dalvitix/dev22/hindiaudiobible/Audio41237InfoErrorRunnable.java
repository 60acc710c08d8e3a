/*
 * Runnable for an Audio41237 activity that gives up on track info with a toast; none of the
 * owner's fields change.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41237InfoErrorRunnable implements Runnable
{

    Audio41237InfoErrorRunnable(Audio41237 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG; dialog 3 is dismissed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio41237 owner;
}
