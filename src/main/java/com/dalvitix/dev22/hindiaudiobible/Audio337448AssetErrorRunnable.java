/*
 * Runnable that replaces dialog 3 with track-info dialog 2 for one AudioItem on Audio337448 when
 * no metadata could be read.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337448AssetErrorRunnable implements Runnable {
    final Audio337448 audio;
    final AudioItem item;

    Audio337448AssetErrorRunnable(Audio337448 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Used when no metadata is available: shows the item's title and description with every
        // other field empty. The event is logged under an error label.
        this.audio.removeDialog(3);
        // The task and the pending item are both cleared here before the fields are filled,
        // whereas the metadata listener clears the pending item last.
        this.audio.pendingInfoTask = null;
        this.audio.pendingAudioItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Each new display starts with the scroll position at 0.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
