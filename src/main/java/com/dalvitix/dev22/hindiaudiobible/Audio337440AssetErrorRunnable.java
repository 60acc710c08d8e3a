/*
 * Runnable for Audio337440 that removes dialog 3, clears pendingTask and pendingItem, and writes
 * the item's title and description with the other track info fields blank. It then sets
 * showingTrackInfo, shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * This is the fallback when metadata cannot be read: dialog 2 shows only the title and
 * description.
 */
final class Audio337440AssetErrorRunnable implements Runnable {
	final Audio337440 audio;
	final AudioItem item;
	
	Audio337440AssetErrorRunnable(final Audio337440 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Here pendingItem is cleared before showingTrackInfo is set, unlike in the metadata path.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Reset to 0 on every path that shows dialog 2.
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
