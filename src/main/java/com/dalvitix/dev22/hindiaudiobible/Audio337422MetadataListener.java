package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track-info fields from loaded metadata, then opens the track-info dialog.
 */
final class Audio337422MetadataListener implements MetadataListener {
    final Audio337422 this$0;
    final AudioItem val$item;

    Audio337422MetadataListener(Audio337422 audio, AudioItem ai) {
        super();
        this.this$0 = audio;
        this.val$item = ai;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        // Dialog 3 and the pending task are cleared before dialog 2 opens.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;

        if (track != null) {
            this.this$0.trackInfoArtist = track.artist;
            this.this$0.trackInfoAlbum = track.album;
            this.this$0.trackInfoYear = track.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        // Fields must be set before showDialog so the dialog shows this item's
        // values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;

        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);  // track info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
