package com.dalvitix.dev22.hindiaudiobible;

final class Audio41223$17 implements MetadataListener {
    final Audio41223 this$0;
    final AudioItem val$item;

    Audio41223$17(Audio41223 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.this$0.removeDialog(3);
        Audio41223.resetTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (metadata != null) {
            this.this$0.trackInfoArtist = metadata.artist;
            this.this$0.trackInfoAlbum = metadata.album;
            this.this$0.trackInfoYear = metadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // The fields are filled and bound before showingTrackInfo is set and the state is
        // refreshed.
        Audio41223.bindTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio41223.refreshTrackInfoState(this.this$0);
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
