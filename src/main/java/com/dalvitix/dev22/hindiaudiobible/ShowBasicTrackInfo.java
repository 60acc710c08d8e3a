package com.dalvitix.dev22.hindiaudiobible;

final class ShowBasicTrackInfo implements Runnable {
	final Audio337425 audio;
	final AudioItem item;

	ShowBasicTrackInfo(Audio337425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingTask = null;
		// Here the pending item is cleared before the fields are assigned. Only title and
		// description come from the item; the other fields are blanked.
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
