/*
 * Error-path runnable for one item. run removes dialog 3, clears activity.metadataTask and
 * pendingItem, writes the item's title and description into the trackInfo fields and blanks
 * artist, album, year and shoutcast. It resets trackInfoScrollY and sets showingTrackInfo, and
 * only then calls showDialog(2).
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback that still shows dialog 2 with only title and description; every other field is blank.
 */
final class Audio337458AssetErrorRunnable implements Runnable {
    final Audio337458 activity;
    /**
     * Item whose title and description are shown; nothing else is read from it.
     */
    final AudioItem item;

    Audio337458AssetErrorRunnable(Audio337458 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The label differs from the metadata path, so analytics can tell the two apart.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
