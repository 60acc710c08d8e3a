package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337437InfoErrorRunnable
    implements Runnable
{
    final Audio337437 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // No track info dialog is shown on this path.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio337437InfoErrorRunnable(Audio337437 audio)
    {
        this$0 = audio;
    }
}
