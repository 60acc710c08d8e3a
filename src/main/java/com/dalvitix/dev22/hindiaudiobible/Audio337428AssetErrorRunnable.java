/*
 * Fallback track-info display for Audio337428 when an item's file can't be read: it removes dialog
 * 3, drops metadataTask and pendingItem, fills the fields from the item alone and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428AssetErrorRunnable implements Runnable {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428AssetErrorRunnable(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    /**
     * Same track fields as the metadata path, with artist, album, year and stream section all
     * blank. Here the pending item is cleared before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.audioItem.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.audioItem.description;
        // trackInfoScrollY and showingTrackInfo are set exactly as on the metadata path, so both
        // paths leave the activity in the same state apart from the tag fields.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The event label keeps this path apart from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
