package com.dalvitix.dev22.hindiaudiobible;

final class ErrorInfoRunnable implements Runnable {
	final Audio41233 audio;
	final AudioItem item;
	
	ErrorInfoRunnable(Audio41233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * Only the title and description are known here, so the other fields are blanked before
	 * updateTrackInfoViews shows them.
	 */
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfoDialog();
		audio.hidePlaybackControls();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;							
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
