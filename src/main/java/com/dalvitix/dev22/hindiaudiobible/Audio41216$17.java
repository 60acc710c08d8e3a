package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216$17 implements MetadataListener {
	
	/*synthetic*/ final Audio41216 this$0;
	/*synthetic*/ final AudioItem val$ai;

	Audio41216$17(/*synthetic*/Audio41216 this$0, /*synthetic*/AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		Audio41216.access$4500(this.this$0);
		this.this$0.trackTitle = this.val$ai.title;
		// If metadata is null, artist, album and genre become empty, so the info dialog still
		// shows the title and description.
		if (metadata != null) {
			this.this$0.trackArtist = metadata.artist;
			this.this$0.trackAlbum = metadata.album;
			this.this$0.trackGenre = metadata.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		// Title and description always come from the audio item, never from the metadata.
		this.this$0.trackDescription = this.val$ai.description;
		Audio41216.access$4300(this.this$0);
		this.this$0.trackInfoVisible = true;
		Audio41216.access$4700(this.this$0);
		this.this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
