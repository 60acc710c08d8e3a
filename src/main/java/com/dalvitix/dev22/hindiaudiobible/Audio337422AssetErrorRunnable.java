/*
 * Shows track info for an item whose file could not be read: it dismisses dialog 3, drops the
 * pending task and item, fills the activity's track fields from the item alone and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when the file can't be read: the dialog shows only title and description.
 */
final class Audio337422AssetErrorRunnable implements Runnable {
    final Audio337422 audio;
    final AudioItem item;

    Audio337422AssetErrorRunnable(Audio337422 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the metadata path.
        this.audio.pendingItem = null;

        this.audio.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast are blanked, so values left by an earlier item never
        // appear in the dialog.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);  // track info dialog
        // Logged with a distinct label so this path can be told apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
