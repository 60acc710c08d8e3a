package com.dalvitix.dev22.hindiaudiobible;

/**
 * This is the fallback when metadata cannot be read: dialog 2 shows only the title and
 * description.
 */
final class Audio337440$18 implements Runnable {
	final Audio337440 audio;
	final AudioItem item;
	
	Audio337440$18(final Audio337440 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoStrings();
		// Here updatePrefs runs before showingTrackInfo is set, unlike in the metadata path.
		audio.updatePrefs();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.truncateTrackDescription();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
