package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoMetadataListener implements MetadataListener {
	final Audio337425 audio;
	final AudioItem item;

	TrackInfoMetadataListener(Audio337425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataRead(TrackMetadata metadata) {
		audio.removeDialog(3);
		Audio337425.clearTrackInfoView(audio);
		audio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of keeping the previous track's
		// values.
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
		// All fields are assigned before binding, so the view is bound with this track's values.
		Audio337425.bindTrackInfoView(audio);
		audio.showingTrackInfo = true;
		Audio337425.refreshTrackInfoView(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
