/*
 * Completion listener for one item's TrackMetadata. It clears activity.metadataTask, copies title
 * and description from the item and artist, album and year from the metadata into the trackInfo
 * fields, and resets trackInfoScrollY. It sets showingTrackInfo, clears pendingItem and opens
 * dialog 2, then logs a MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337458MetadataListener implements MetadataListener {
    final Audio337458 activity;
    /**
     * The item the metadata was requested for; its title and description are shown even when
     * metadata is null.
     */
    final AudioItem item;

    Audio337458MetadataListener(Audio337458 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and opens dialog 2 with the track info. Without metadata, artist, album and
     * year are blank instead of null.
     */
    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared whether or not metadata arrived.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
