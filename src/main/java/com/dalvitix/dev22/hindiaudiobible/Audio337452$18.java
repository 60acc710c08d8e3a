package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452$18 implements Runnable {

    final Audio337452 activity;
    final AudioItem audioItem;

    Audio337452$18( final Audio337452 activity, final AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {

        activity.removeDialog( 3 );
        com.dalvitix.dev22.hindiaudiobible.Audio337452.clearTrackInfo( activity );

        // Unlike the metadata path, the dialog is prepared here before the fields are filled.
        com.dalvitix.dev22.hindiaudiobible.Audio337452.prepareTrackInfoDialog( activity );
        activity.trackTitle = audioItem.title;
        // There is no metadata on this path, so every field except title and description is left
        // empty.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = audioItem.description;
        com.dalvitix.dev22.hindiaudiobible.Audio337452.refreshTrackInfoViews( activity );
        activity.trackInfoShowing = true;
        activity.showDialog( 2 );
        Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );

    }

}
