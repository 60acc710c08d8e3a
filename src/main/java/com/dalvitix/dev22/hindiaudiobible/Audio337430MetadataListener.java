/*
 * Turns the tags read for one item into Audio337430's track-info fields and opens dialog 2,
 * logging the event as MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337430MetadataListener implements MetadataListener
{
    final Audio337430 audio;
    final AudioItem   item;

    Audio337430MetadataListener(final Audio337430 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2, showing the item's title and description. When trackMetadata is
     * null, artist, album and year are set to "" explicitly.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        // loadTask is released as soon as its result is delivered, before the fields are written.
        this.audio.loadTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, because this path takes its data from the
        // track metadata.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // trackInfoScrollY starts at 0 for each item shown.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingItem is cleared last, right before showDialog(2); the asset-error runnable clears
        // it before writing any field.
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
