/*
 * Runnable on Audio337451 that swaps dialog 3 for track-info dialog 2 when no metadata is
 * available. It clears metadataTask and pendingItem and logs an error-labelled analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blank.
 */
final class Audio337451AssetErrorRunnable implements Runnable {

    final Audio337451 activity;
	final AudioItem item;

    Audio337451AssetErrorRunnable(Audio337451 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        // pendingItem is cleared here before the fields are set, whereas the metadata listener
        // clears it after them.
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position restarts at 0.
        activity.trackInfoScrollY = 0;
        // Set before dialog 2 is shown, matching the metadata path.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
