package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio337431$18 implements Runnable {
	final Audio337431 outer;

	final AudioItem item;

	Audio337431$18(Audio337431 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio337431.resetTrackInfo(this.outer);
		Audio337431.updateTrackInfoButtons(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio337431.updateTrackInfoViews(this.outer);
		this.outer.showingTrackInfo = true;
		// Dialog 2 opens only after the views are filled and showingTrackInfo is set.
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
