package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218$18 implements Runnable {
	final Audio41218 this$0;
	final AudioItem val$item;

	Audio41218$18(Audio41218 audio41218, AudioItem audioitem) {
		this.this$0 = audio41218;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// This path shows the track info dialog with only the item's title and description.
		this.this$0.removeDialog(3);
		Audio41218.clearTrackInfoViews(this.this$0);
		Audio41218.prepareTrackInfoDialog(this.this$0);

		// record the track title
		this.this$0.trackTitle = this.val$item.title;

		// All metadata fields are blanked because none is available on this path.
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";

		// set the description
		this.this$0.trackDescription = this.val$item.description;

		// update the views
		Audio41218.updateTrackInfoView(this.this$0);

		// now show the dialog
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The label tells this error path apart from the MediaMetadata path.
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
