package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443$17 implements MetadataListener {
    final Audio337443 this$0;
    final AudioItem val$item;

    Audio337443$17(Audio337443 audio337443, AudioItem audioitem) {
        this$0 = audio337443;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        this$0.removeDialog(3);
        Audio337443.prepareTrackInfo(this$0);
        this$0.trackTitle = val$item.title;
        // With no metadata, artist, album and year are cleared so values from an earlier track are
        // not shown.
        if (trackmetadata != null) {
            this$0.trackArtist = trackmetadata.artist;
            this$0.trackAlbum = trackmetadata.album;
            this$0.trackYear = trackmetadata.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        // The view is updated only after every track field is set.
        Audio337443.updateTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        Audio337443.refreshTrackInfoDialog(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
