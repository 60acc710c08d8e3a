/*
 * Runnable that shows Audio41223's track info dialog using only one AudioItem: it removes dialog
 * 3, clears trackInfoTask and trackInfoItem, blanks the metadata fields and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41223AssetErrorRunnable implements Runnable {
    final Audio41223 audio;
    final AudioItem item;

    Audio41223AssetErrorRunnable(Audio41223 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Here the item is cleared before the fields are filled and before showingTrackInfo is
        // set, which is the reverse of the metadata path.
        this.audio.trackInfoTask = null;
        this.audio.trackInfoItem = null;
        // Example: for an item titled T with description D, the activity holds T, D, four empty
        // strings and scroll offset 0.
        this.audio.trackInfoTitle = this.item.title;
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
