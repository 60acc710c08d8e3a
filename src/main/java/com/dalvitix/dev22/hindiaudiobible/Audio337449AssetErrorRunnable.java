/*
 * Fallback Runnable on Audio337449 that removes dialog 3, drops trackInfoTask and
 * pendingTrackInfoItem, and opens dialog 2 from the AudioItem alone.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337449AssetErrorRunnable implements Runnable {
	
	final AudioItem item;
	final Audio337449 audio;

	Audio337449AssetErrorRunnable(Audio337449 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows track info with only the item's title and description; all other fields are empty.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Cleared before the fields are filled, whereas the metadata listener clears it last.
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset to 0 for each display.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// This analytics label distinguishes this fallback from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
