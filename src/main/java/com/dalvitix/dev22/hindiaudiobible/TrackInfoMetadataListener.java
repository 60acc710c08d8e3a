/*
 * Fills the audio screen's track info fields from an item's title and description and the received
 * metadata, clears the pending task and item, then shows dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoMetadataListener implements MetadataListener {
	final Audio337425 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio337425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year set to blank strings.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// All fields are assigned before the dialog is shown, so it shows this track's values.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
