/*
 * Listener holding one AudioItem. When TrackMetadata arrives, it rebuilds every trackInfo field of
 * Audio337452, clears trackInfoTask and trackInfoItem, opens dialog 2 and logs a MediaMetadata
 * event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452MetadataListener implements MetadataListener {

    final Audio337452 activity;
    final AudioItem audioItem;

    Audio337452MetadataListener( final Audio337452 activity, final AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata( final TrackMetadata trackMetadata ) {

        // Dialog 3 is removed and the finished task dropped before the fields are refilled.
        activity.removeDialog( 3 );
        activity.trackInfoTask = null;

        activity.trackInfoTitle = audioItem.title;
        // With no metadata, artist, album and year are empty, while title and description still
        // come from the audio item.
        if ( trackMetadata != null ) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank here even when metadata arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // Scroll position restarts at 0 for each track.
        activity.trackInfoScrollY = 0;

        // Set before the pending item is cleared and the dialog shown.
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        // Requested only after every field above is set.
        activity.showDialog( 2 );
        // The MediaMetadata label tells this path apart from the asset-error path.
        Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );

    }

}
