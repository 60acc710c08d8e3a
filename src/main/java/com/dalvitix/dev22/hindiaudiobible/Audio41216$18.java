package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216$18 implements Runnable {

	/* synthetic */ final Audio41216 this$0;
	/* synthetic */ final AudioItem val$ai;

	Audio41216$18(final /* synthetic */ Audio41216 this$0,
			final /* synthetic */ AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio41216.access$4500(this.this$0);
		Audio41216.access$4700(this.this$0);
		this.this$0.trackTitle = this.val$ai.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackDescription = this.val$ai.description;
		Audio41216.access$4300(this.this$0);
		this.this$0.trackInfoVisible = true;
		this.this$0.showDialog(2);
		// The event label separates this path from the MediaMetadata one.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
