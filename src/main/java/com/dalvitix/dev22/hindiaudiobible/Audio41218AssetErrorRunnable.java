package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218AssetErrorRunnable implements Runnable {
	final Audio41218 this$0;
	final AudioItem val$item;

	Audio41218AssetErrorRunnable(Audio41218 audio41218, AudioItem audioitem) {
		this.this$0 = audio41218;
		this.val$item = audioitem;
	}

	@Override
	public final void run() {
		// This path shows the track info dialog with only the item's title and description.
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.pendingItem = null;

		// record the track title
		this.this$0.trackInfoTitle = this.val$item.title;

		// All metadata fields are blanked because none is available on this path.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";

		// set the description
		this.this$0.trackInfoDescription = this.val$item.description;

		// the scroll position starts at the top
		this.this$0.trackInfoScrollY = 0;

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
