/*
 * Fallback for Audio41233 when metadata for an AudioItem cannot be read. It removes dialog 3,
 * clears trackInfoTask and pendingItem, and writes the track fields from the item with the rest
 * blank. It then opens dialog 2 and logs an analytics event labelled as the AssetFileDescriptor
 * error.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41233ErrorInfoRunnable implements Runnable {
	final Audio41233 audio;
	final AudioItem item;
	
	Audio41233ErrorInfoRunnable(Audio41233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Only the title and description are known here, so the other fields are blanked before
	 * updateTrackInfoViews shows them.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;							
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
