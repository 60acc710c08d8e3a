/*
 * Fallback for Audio337442 used without metadata. It removes dialog 3, clears loadTask and
 * pendingItem, sets the title and description from the item and blanks artist, album, year and
 * shoutcast. It then resets the scroll, sets showingTrackInfo and shows dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442AssetErrorRunnable implements Runnable {
    final Audio337442 audio;
    final AudioItem item;

    Audio337442AssetErrorRunnable(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the error path: it shows the same track info dialog with only the item's title and
     * description, and the analytics label records the error.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset to 0 on both paths that show dialog 2.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
