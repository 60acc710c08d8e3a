package com.dalvitix.dev22.hindiaudiobible;

final class Audio337430MetadataListener implements MetadataListener
{
    final Audio337430 this$0;
    final AudioItem   val$item;

    Audio337430MetadataListener(final Audio337430 this$0, final AudioItem val$item) {
        super();
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    /**
     * Swaps dialog 3 for dialog 2, showing the item's title and description. When trackMetadata is
     * null, artist, album and year are set to "" explicitly.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        this.this$0.loadTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because this path takes its data from the
        // track metadata.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
