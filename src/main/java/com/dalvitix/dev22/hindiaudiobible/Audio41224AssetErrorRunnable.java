/*
 * Runnable that writes Audio41224's track info state from one AudioItem: it removes dialog 3,
 * clears trackInfoTask and trackInfoItem, sets title and description, blanks the rest and opens
 * dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when metadata can't be read. It opens the same track info dialog with only the item's
 * title and description, and the analytics label marks the error case.
 */
final class Audio41224AssetErrorRunnable implements Runnable {

    final Audio41224 outer;

    private final AudioItem item;

    Audio41224AssetErrorRunnable(Audio41224 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * The suppression covers the deprecated Activity dialog calls removeDialog and showDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void run() {
        // Dialog 3: loading track info, dialog 2: track info
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        // trackInfoItem is cleared before any field is written, unlike the metadata listener,
        // which clears it just before showDialog.
        this.outer.trackInfoItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
