/*
 * Listener that fills Audio41216's trackInfo fields from one AudioItem plus the TrackMetadata it
 * receives, then opens dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216MetadataListener implements MetadataListener {
	
	final Audio41216 audio;
	final AudioItem item;

	Audio41216MetadataListener(Audio41216 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.audio.removeDialog(3);
		// trackInfoTask is cleared first, while gettingTrackInfo is cleared only after
		// showingTrackInfo is set, just before the dialog opens.
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// If metadata is null, artist, album and year become empty, so the info dialog still
		// shows the title and description.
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
		// Title and description always come from the audio item, never from the metadata.
		this.audio.trackInfoDescription = this.item.description;
		// The scroll offset goes back to 0 so the info starts at the top, whatever track was shown
		// before.
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.gettingTrackInfo = null;
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
