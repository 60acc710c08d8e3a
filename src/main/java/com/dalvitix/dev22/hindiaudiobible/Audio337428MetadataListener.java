/*
 * Fills Audio337428's track-info fields from the tags read for one item and opens dialog 2,
 * logging the event as MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428MetadataListener implements MetadataListener {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428MetadataListener(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    /**
     * A null metadata blanks artist, album and year so values from an earlier track are not
     * shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        // metadataTask is released as soon as its result arrives, before any field is written.
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        if(metadata != null) {
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // The stream section is always cleared, and the title and description always come from the audio item.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        this.outer.trackInfoScrollY = 0;
        // Every track field is assigned before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        // pendingItem is cleared last, just before the dialog opens; the asset-error runnable
        // clears it before writing the fields instead.
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
