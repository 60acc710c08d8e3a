/*
 * Listener on Audio337449 that writes the TrackMetadata for one captured AudioItem into the
 * trackInfo fields. It then opens dialog 2 and logs a MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337449MetadataListener implements MetadataListener {
	
	final AudioItem item;
	final Audio337449 audio;

	Audio337449MetadataListener(Audio337449 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		// Dropped first, before any field is written.
		audio.trackInfoTask = null;
		// The title always comes from the item, even when metadata arrives.
		audio.trackInfoTitle = item.title;
		// If no metadata was retrieved, artist, album and year are set to empty strings rather
		// than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// This is always cleared, because this path has no stream data.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// Cleared after the fields are set and just before showDialog(2).
		audio.pendingTrackInfoItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
