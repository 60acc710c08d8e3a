package com.dalvitix.dev22.hindiaudiobible;

final class Audio337449MetadataListener implements MetadataListener {
	
	final AudioItem item;
	final Audio337449 this$0;

	Audio337449MetadataListener(Audio337449 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = item.title;
		// If no metadata was retrieved, artist, album and year are set to empty strings rather
		// than null.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// This is always cleared, because this path has no stream data.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingTrackInfoItem = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
