/*
 * Fallback track-info display for Audio337430 when an item's file can't be read: it removes dialog
 * 3, drops loadTask and pendingItem, fills the fields from the item alone and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337430AssetErrorRunnable implements Runnable
{
    final Audio337430 audio;
    final AudioItem   item;

    Audio337430AssetErrorRunnable(final Audio337430 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.loadTask = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        // The tag and Shoutcast fields are blanked so nothing from an earlier item shows.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
