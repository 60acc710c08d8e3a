/*
 * Fallback for Audio337443 that shows dialog 2 without metadata. It removes dialog 3, clears
 * trackInfoTask and pendingTrackItem, fills trackTitle and trackDescription from the item and
 * blanks the other track fields. It resets the scroll and sets showingTrackInfo before the dialog
 * opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443AssetErrorRunnable implements Runnable {
    final Audio337443 audio;
    /**
     * The source of the title and description.
     */
    final AudioItem item;

    Audio337443AssetErrorRunnable(Audio337443 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // No metadata is read on this path, so only the title and description come from the item;
        // all other fields are cleared.
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The label tells this path apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
