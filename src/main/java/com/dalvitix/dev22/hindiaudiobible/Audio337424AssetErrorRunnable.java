/*
 * Fallback track-info display for one item of Audio337424, run when its file could not be read; it
 * clears trackInfoTask and pendingItem before filling the fields, then opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337424AssetErrorRunnable implements Runnable {
    final Audio337424 audio;
    final AudioItem item;
    Audio337424AssetErrorRunnable(final Audio337424 audio_, final AudioItem item_) {
        this.audio = audio_;
        this.item = item_;
    }
    
    /**
     * Fallback for when metadata could not be read. Only title and description come from the item,
     * and every other field is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // All fields are written before dialog 2 opens, and the event label marks this as the
        // error path.
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
