/*
 * Applies a TrackMetadata result for one AudioItem to Audio337440. pendingTask is cleared, and the
 * title and description come from the item. Artist, album and year come from the metadata, or are
 * blank when it is null. Shoutcast is blanked, and dialog 2 is shown before a MediaMetadata event
 * is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337440MetadataListener implements MetadataListener {
	final Audio337440 audio;
	final AudioItem item;
	
	Audio337440MetadataListener(final Audio337440 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		audio.removeDialog(3);
		audio.pendingTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year blank rather than null.
		if (metadata == null) {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		} else {
			// There is no per-field null check here.
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;

		// The flag is set before pendingItem is cleared.
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
