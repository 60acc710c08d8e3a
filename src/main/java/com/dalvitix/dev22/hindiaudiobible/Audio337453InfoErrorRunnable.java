/*
 * Removes dialog 3 from outer_ and shows a long toast with the unable_to_get_track_info string; no
 * trackInfo field or pending state is changed.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337453InfoErrorRunnable
        implements Runnable
{

    final Audio337453 outer_;

    Audio337453InfoErrorRunnable(
            final Audio337453 audio)
    {
        outer_ = audio;
    }

    @Override
    public final void run()
    {
        outer_.removeDialog(3);
        // Dialog 3 is removed and no track info dialog follows.
        Toast.makeText(outer_, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
