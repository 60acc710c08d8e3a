/*
 * Fallback that shows dialog 2 for one item with no metadata at all. It removes dialog 3, clears
 * activity.metadataTask and pendingAudioItem, fills the trackInfo fields from the item alone and
 * logs the analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337454AssetErrorRunnable implements Runnable {
	final Audio337454 activity;
	/**
	 * Source of the title and description that are shown.
	 */
	final AudioItem item;
	
	Audio337454AssetErrorRunnable(Audio337454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// This path runs without metadata. Title and description come from the item, the other
		// fields are blanked, and the analytics label marks this path.
		activity.removeDialog(3);
		activity.metadataTask = null;
		activity.pendingAudioItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
