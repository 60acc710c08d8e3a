/*
 * Fallback that opens dialog 2 for one item without any metadata. run removes dialog 3, clears
 * owner.trackInfoTask and pendingTrackItem, fills the trackInfo fields and logs an Error
 * (AssetFileDescriptor) analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337456AssetErrorRunnable implements Runnable {

	final Audio337456 owner;

	final AudioItem item;

	Audio337456AssetErrorRunnable(Audio337456 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album and year are always blank on this path. Only title and description come
		// from the item, and are set before showDialog(2).
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Scroll is reset and showingTrackInfo is set before the dialog is shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
					"Error (AssetFileDescriptor)");
	}
}
