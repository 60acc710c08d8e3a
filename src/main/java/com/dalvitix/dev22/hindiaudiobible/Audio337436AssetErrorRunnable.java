/*
 * Fallback for Audio337436 when metadata is unavailable. It removes dialog 3, clears metadataTask
 * and pendingItem, fills trackInfoTitle and trackInfoDescription from the item and blanks the
 * rest, then sets showingTrackInfo and shows dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337436AssetErrorRunnable implements Runnable {

    final Audio337436 owner;
    final AudioItem item;

    Audio337436AssetErrorRunnable(Audio337436 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Fallback path with no metadata: the title and description come from the AudioItem and the
     * other fields are blanked. The event label marks that this path was taken.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset to 0 for each newly shown track, as on the metadata path.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
