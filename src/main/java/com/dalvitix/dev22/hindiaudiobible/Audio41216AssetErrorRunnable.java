/*
 * Runnable for Audio41216 that builds track info from one AudioItem alone: it removes dialog 3,
 * clears trackInfoTask and gettingTrackInfo, blanks the metadata fields and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41216AssetErrorRunnable implements Runnable {

	final Audio41216 audio;
	final AudioItem item;

	Audio41216AssetErrorRunnable(final Audio41216 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.gettingTrackInfo = null;
		// Title and description are the only values taken from item; the four metadata fields
		// become empty strings rather than null.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		// The event label separates this path from the MediaMetadata one.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
