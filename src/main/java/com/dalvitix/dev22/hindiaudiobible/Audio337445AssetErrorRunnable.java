/*
 * Fallback Runnable for Audio337445 that shows track-info dialog 2 for a single AudioItem when its
 * metadata could not be read, removing dialog 3 first.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445AssetErrorRunnable implements Runnable {
    Audio337445AssetErrorRunnable(Audio337445 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void run() {
        // Fills the same fields as the metadata path, with every metadata field blank.
        outer.removeDialog(3);
        // Both the task and the pending item are cleared before any field is set, so neither
        // reference survives this path.
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label separates this error path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
