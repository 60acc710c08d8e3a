package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443MetadataListener implements MetadataListener {
    final Audio337443 this$0;
    final AudioItem val$item;

    Audio337443MetadataListener(Audio337443 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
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
        // The scroll position is reset only after every track field is set.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
