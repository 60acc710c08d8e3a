package com.dalvitix.dev22.hindiaudiobible;

final class Audio337432$17 implements MetadataListener {
    final Audio337432 activity;
    final AudioItem item;

    Audio337432$17(Audio337432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        activity.showOrHideMediaController();
        activity.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are cleared so values from an earlier item
        // never show; title and description always come from the item.
        if (trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared for every item, with or without metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackInfoDlgFragText();
        activity.trackInfoDialogIsShowing = true;
        activity.stopPhoneStateListener();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
