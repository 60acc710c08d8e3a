/*
 * Runnable that handles a failed lookup on Audio41219 by dropping dialog 3 and showing a long
 * toast; infoTask and pendingItem are left unchanged.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio41219InfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is closed without showing the info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio41219 outer;

    Audio41219InfoErrorRunnable(Audio41219 activity)
    {
        outer = activity;
    }
}
