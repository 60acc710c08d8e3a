package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216MetadataListener implements MetadataListener {
	
	/*synthetic*/ final Audio41216 this$0;
	/*synthetic*/ final AudioItem val$ai;

	Audio41216MetadataListener(/*synthetic*/Audio41216 this$0, /*synthetic*/AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.val$ai.title;
		// If metadata is null, artist, album and year become empty, so the info dialog still
		// shows the title and description.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		// Title and description always come from the audio item, never from the metadata.
		this.this$0.trackInfoDescription = this.val$ai.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.gettingTrackInfo = null;
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
