package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218$17 implements MetadataListener {
	final Audio41218 this$0;
	final AudioItem val$item;

	Audio41218$17(Audio41218 audio41218, AudioItem audioitem) {
		this.this$0 = audio41218;
		this.val$item = audioitem;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info dialog (2) is shown.
		this.this$0.removeDialog(3);
		Audio41218.clearTrackInfoViews(this.this$0);

		// record the track title
		this.this$0.trackTitle = this.val$item.title;

		// set the metadata info
		if (metadata != null) {
			this.this$0.trackArtist = metadata.artist;
			this.this$0.trackAlbum = metadata.album;
			this.this$0.trackYear = metadata.year;
		} else {
			// Without metadata, these fields are blanked so values from an earlier track are not
			// shown.
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// This path never supplies a Shoutcast value, so it is always cleared.
		this.this$0.trackShoutcast = "";

		// set the description
		this.this$0.trackDescription = this.val$item.description;

		// update the views
		Audio41218.updateTrackInfoView(this.this$0);

		// now show the dialog
		this.this$0.showingTrackInfo = true;
		// The views are updated before the dialog is prepared and shown.
		Audio41218.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
		
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
