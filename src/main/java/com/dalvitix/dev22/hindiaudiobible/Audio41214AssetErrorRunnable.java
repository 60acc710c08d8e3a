/*
 * Runnable that, given the Audio41214 activity and one AudioItem, fills the activity's shared
 * trackInfo fields from the item alone, then removes dialog 3 and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41214AssetErrorRunnable implements Runnable {
    final Audio41214 audio;
    final AudioItem item;

    Audio41214AssetErrorRunnable(Audio41214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fallback when no metadata is available: only the item's title and description are shown.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        // infoLoadTask and pendingItem are both cleared before any field is written, whereas the
        // metadata listener clears pendingItem only after showingTrackInfo is set.
        audio.infoLoadTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // This analytics label separates the fallback path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
