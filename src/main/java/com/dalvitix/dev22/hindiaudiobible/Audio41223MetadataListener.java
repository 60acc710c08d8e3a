/*
 * Listener that merges TrackMetadata with one AudioItem into Audio41223's trackInfo fields, then
 * clears trackInfoItem, opens dialog 2 and logs the MediaMetadata label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41223MetadataListener implements MetadataListener {
    final Audio41223 audio;
    final AudioItem item;

    Audio41223MetadataListener(Audio41223 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.audio.removeDialog(3);
        // trackInfoTask is cleared right away, before any field changes, while trackInfoItem waits
        // until the end.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // A null metadata gives empty artist, album and year; a present one is copied as is,
        // including any null fields.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The fields are filled and the scroll reset before showingTrackInfo is set and the
        // item is cleared.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.trackInfoItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
