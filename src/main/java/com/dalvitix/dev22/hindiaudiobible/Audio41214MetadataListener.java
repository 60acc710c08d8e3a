/*
 * Listener that receives TrackMetadata for one AudioItem and copies it, with the item's title and
 * description, into the Audio41214 activity's trackInfo fields before opening dialog 2 and logging
 * a MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41214MetadataListener implements MetadataListener {
    final Audio41214 audio;
    final AudioItem item;

    Audio41214MetadataListener(Audio41214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fields are reset first so that values from a previous track never show. When metadata is
     * null, artist, album and year are shown empty.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.infoLoadTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            // Metadata fields are copied as they are, so if the metadata object exists but one of
            // its fields is null, that null is stored.
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position is reset only after every trackInfo field is set.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // pendingItem is cleared only after showingTrackInfo is set, which reverses the order used
        // by the asset error runnable.
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
