package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452$17 implements MetadataListener {

    final Audio337452 activity;
    final AudioItem audioItem;

    Audio337452$17( final Audio337452 activity, final AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata( final TrackMetadata trackMetadata ) {

        // Dialog 3 is removed and the old info cleared before the fields are refilled.
        activity.removeDialog( 3 );
        com.dalvitix.dev22.hindiaudiobible.Audio337452.clearTrackInfo( activity );

        activity.trackTitle = audioItem.title;
        // With no metadata, artist, album and year are empty, while title and description still
        // come from the audio item.
        if ( trackMetadata != null ) {
            activity.trackArtist = trackMetadata.artist;
            activity.trackAlbum = trackMetadata.album;
            activity.trackYear = trackMetadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        com.dalvitix.dev22.hindiaudiobible.Audio337452.refreshTrackInfoViews( activity );

        // Set before the dialog is prepared and shown.
        activity.trackInfoShowing = true;
        com.dalvitix.dev22.hindiaudiobible.Audio337452.prepareTrackInfoDialog( activity );
        activity.showDialog( 2 );
        Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );

    }

}
