package com.dalvitix.dev22.hindiaudiobible;

final class Audio337431$17 implements MetadataCallback {
	final Audio337431 outer;

	final AudioItem item;

	Audio337431$17(Audio337431 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 shows the track info.
		this.outer.removeDialog(3);
		Audio337431.resetTrackInfo(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the metadata holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio337431.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		Audio337431.updateTrackInfoButtons(this.outer);
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
