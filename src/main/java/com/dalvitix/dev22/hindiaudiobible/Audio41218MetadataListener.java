package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218MetadataListener implements MetadataListener {
	final Audio41218 this$0;
	final AudioItem val$item;

	Audio41218MetadataListener(Audio41218 audio41218, AudioItem audioitem) {
		this.this$0 = audio41218;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info dialog (2) is shown.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;

		// record the track title
		this.this$0.trackInfoTitle = this.val$item.title;

		// set the metadata info
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			// Without metadata, these fields are blanked so values from an earlier track are not
			// shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// This path never supplies a Shoutcast value, so it is always cleared.
		this.this$0.trackInfoShoutcast = "";

		// set the description
		this.this$0.trackInfoDescription = this.val$item.description;

		// the scroll position starts at the top
		this.this$0.trackInfoScrollY = 0;

		// now show the dialog
		this.this$0.showingTrackInfo = true;
		// The pending item is cleared before the dialog is shown.
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
		
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
