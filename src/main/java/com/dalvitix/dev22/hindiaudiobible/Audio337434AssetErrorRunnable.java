/*
 * Fills the owning Audio337434's track info fields from one AudioItem alone and then opens dialog
 * 2, for use when no metadata is available. Dialog 3 is removed first. The pending task and item
 * are cleared, so both references on the owner are null when the dialog opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337434AssetErrorRunnable implements Runnable {
    final Audio337434 outer;
    /**
     * Only its title and description are read. It is fixed at construction.
     */
    final AudioItem ai;

    Audio337434AssetErrorRunnable(Audio337434 outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    /**
     * Shows the track info dialog with only the item's title and description. Artist, album, year
     * and the shoutcast field are blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        // Here the pending item is cleared before the fields are set, unlike the metadata path.
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = ai.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = ai.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
