package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216AssetErrorRunnable implements Runnable {

	/* synthetic */ final Audio41216 this$0;
	/* synthetic */ final AudioItem val$ai;

	Audio41216AssetErrorRunnable(final /* synthetic */ Audio41216 this$0,
			final /* synthetic */ AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.trackInfoTask = null;
		this.this$0.gettingTrackInfo = null;
		this.this$0.trackInfoTitle = this.val$ai.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$ai.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The event label separates this path from the MediaMetadata one.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
