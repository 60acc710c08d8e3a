/*
 * Listener that receives TrackMetadata for the AudioItem captured at construction. It fills the
 * trackInfo fields of Audio337448, opens dialog 2 and logs the MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337448MetadataListener implements MetadataListener {
    final Audio337448 audio;
    final AudioItem item;

    Audio337448MetadataListener(Audio337448 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.dalvitix.dev22.hindiaudiobible.MetadataListener
    public final void onMetadata(TrackMetadata metadata) {
        // Title and description always come from the item. Only artist, album and year come from
        // the metadata.
        this.audio.removeDialog(3);
        // The task that delivered this result is dropped before the fields are written.
        this.audio.pendingInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        if (metadata != null) {
        	this.audio.trackInfoArtist = metadata.artist;
        	this.audio.trackInfoAlbum = metadata.album;
        	this.audio.trackInfoYear = metadata.year;
        } else {
        	// A null result leaves these fields empty rather than null.
        	this.audio.trackInfoArtist = "";
        	this.audio.trackInfoAlbum = "";
        	this.audio.trackInfoYear = "";
        }
        // Shoutcast is always blank here, whether or not metadata arrived.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is set and showingTrackInfo is true,
        // just before dialog 2 opens.
        this.audio.pendingAudioItem = null;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
