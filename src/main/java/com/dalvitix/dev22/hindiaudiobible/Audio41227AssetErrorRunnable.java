/*
 * Fallback for Audio41227 that shows the track info dialog from the AudioItem alone when metadata
 * could not be read. infoTask and pendingItem are cleared, title and description come from the
 * item, and every other field is blanked. Dialog 2 opens and an analytics event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Dismisses the track info spinner and shows the track info without metadata.
 */
final class Audio41227AssetErrorRunnable implements Runnable {

	final Audio41227 outer;
	final AudioItem item;
	
	Audio41227AssetErrorRunnable(Audio41227 audio41227,
			AudioItem item) {
			outer = audio41227;
			this.item = item;
		}

	@Override public final void run() {
        // Remove the spinner (dialog 3) and set the text.
        outer.removeDialog(3);
        // infoTask and pendingItem are both set to null before any field is written.
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        // These fields are cleared as when no metadata arrives, so nothing from a previous track
        // is shown.
        outer.trackArtist = ""; outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        
        outer.trackDescription = item.description;
        // The scroll offset restarts at 0 for every track shown.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // Show the track info dialog.
        outer.showDialog(2);
        // This label separates the error path from the "MediaMetadata" path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
