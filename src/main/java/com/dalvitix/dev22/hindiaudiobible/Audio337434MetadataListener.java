/*
 * Receives a TrackMetadata result for one AudioItem and copies it into the owning Audio337434's
 * track info fields, then shows dialog 2 and logs a MediaMetadata event. pendingTask is cleared at
 * the start and pendingAudioItem only after showingTrackInfo is set, so neither stays set once the
 * dialog opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337434MetadataListener implements MetadataListener {
    final Audio337434 outer;
    final AudioItem ai;

    Audio337434MetadataListener(Audio337434 outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    /**
     * Title and description always come from the item. A null metadata gives empty artist, album
     * and year instead of nulls.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = ai.title;
        if (metadata != null) {
            // Values are copied as they are, so a non-null metadata whose fields are null passes
            // those nulls through.
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = ai.description;
        // Fields are filled and the scroll reset first, and showingTrackInfo is set before the
        // dialog is shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingAudioItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
