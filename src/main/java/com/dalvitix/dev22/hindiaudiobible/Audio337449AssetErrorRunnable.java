package com.dalvitix.dev22.hindiaudiobible;

final class Audio337449AssetErrorRunnable implements Runnable {
	
	final AudioItem item;
	final Audio337449 this$0;

	Audio337449AssetErrorRunnable(Audio337449 audio, AudioItem item) {
		this$0 = audio;
		this.item = item;
	}

	/**
	 * Shows track info with only the item's title and description; all other fields are empty.
	 */
	public final void run() {
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.pendingTrackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// This analytics label distinguishes this fallback from the metadata path.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
