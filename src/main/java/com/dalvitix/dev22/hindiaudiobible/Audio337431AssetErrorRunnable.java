/*
 * Fills the Audio337431 activity's track-info fields from the item alone and then opens dialog 2,
 * after dismissing dialog 3. No metadata is involved, so artist, album, year and shoutcast are
 * always set to empty strings.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audio337431AssetErrorRunnable implements Runnable {
	final Audio337431 outer;

	final AudioItem item;

	Audio337431AssetErrorRunnable(Audio337431 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Clearing trackInfoTask and pendingItem marks the fetch for this item as finished before
		// the dialog is shown.
		this.outer.trackInfoTask = null;
		this.outer.pendingItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// Dialog 2 opens only after the views are filled and showingTrackInfo is set.
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
