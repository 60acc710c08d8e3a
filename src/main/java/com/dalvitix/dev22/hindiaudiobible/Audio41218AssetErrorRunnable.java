/*
 * Runnable that sets Audio41218's shared trackInfo fields from a single AudioItem, with no
 * metadata, then swaps dialog 3 for dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218AssetErrorRunnable implements Runnable {
	final Audio41218 audio;
	final AudioItem item;

	Audio41218AssetErrorRunnable(Audio41218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path shows the track info dialog with only the item's title and description.
		this.audio.removeDialog(3);
		// trackInfoTask and pendingItem are cleared here before the fields are written; the
		// metadata listener clears pendingItem only just before showDialog.
		this.audio.trackInfoTask = null;
		this.audio.pendingItem = null;

		// record the track title
		this.audio.trackInfoTitle = this.item.title;

		// All metadata fields are blanked because none is available on this path.
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";

		// set the description
		this.audio.trackInfoDescription = this.item.description;

		// the scroll position starts at the top
		this.audio.trackInfoScrollY = 0;

		// now show the dialog
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		// The label tells this error path apart from the MediaMetadata path.
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
