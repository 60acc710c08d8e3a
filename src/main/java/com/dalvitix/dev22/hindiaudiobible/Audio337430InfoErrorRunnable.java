package com.dalvitix.dev22.hindiaudiobible;

import android.widget.Toast;

final class Audio337430InfoErrorRunnable implements Runnable
{
    final Audio337430 this$0;

    Audio337430InfoErrorRunnable(final Audio337430 this$0) {
        super();
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
