/*
 * Runnable for a failed track-info lookup on Audio337452. It writes no track field, and the
 * activity also serves as the Context for the long toast.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452InfoErrorRunnable implements Runnable {

    final Audio337452 activity;

    Audio337452InfoErrorRunnable( final Audio337452 activity ) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of the track info dialog.
        activity.removeDialog( 3 );
        android.widget.Toast.makeText( activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG ).show();
    }

}
