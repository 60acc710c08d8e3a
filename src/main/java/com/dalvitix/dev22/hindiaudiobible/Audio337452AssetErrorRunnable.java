/*
 * Fallback Runnable on Audio337452 that removes dialog 3, drops trackInfoTask and trackInfoItem,
 * and opens dialog 2 showing only the AudioItem's title and description.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452AssetErrorRunnable implements Runnable {

    final Audio337452 activity;
    final AudioItem audioItem;

    Audio337452AssetErrorRunnable( final Audio337452 activity, final AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        activity.removeDialog( 3 );
        activity.trackInfoTask = null;

        // Unlike the metadata path, the pending item is cleared here before the fields are filled.
        activity.trackInfoItem = null;
        activity.trackInfoTitle = audioItem.title;
        // There is no metadata on this path, so every field except title and description is left
        // empty.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Scroll position restarts at 0 for the new display.
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), as on the metadata path.
        activity.showingTrackInfo = true;
        activity.showDialog( 2 );
        // The error label separates this path from the MediaMetadata one in analytics.
        Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );

    }

}
