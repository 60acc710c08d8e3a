/*
 * Turns the tags read for one item into Audio337424's track-info fields and opens dialog 2,
 * logging the event as MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337424MetadataListener implements MetadataListener {
    final Audio337424 audio;
    final AudioItem item;
    Audio337424MetadataListener(final Audio337424 audio_, final AudioItem item_) {
        this.audio = audio_;
        this.item = item_;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        audio.removeDialog(3);
        // Dialog 3 is removed and trackInfoTask dropped first, so the activity no longer holds the
        // finished task.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are blanked so values from a previously shown
        // track do not remain.
        if (trackMetadata != null) {
            audio.trackInfoArtist = trackMetadata.artist;
            audio.trackInfoAlbum = trackMetadata.album;
            audio.trackInfoYear = trackMetadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on every call, whether or not metadata arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingItem is cleared only after every field is set, right before the dialog opens; the
        // asset-error runnable clears it earlier.
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
