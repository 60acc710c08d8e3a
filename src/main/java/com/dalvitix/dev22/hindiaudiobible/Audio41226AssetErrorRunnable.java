/*
 * Shows the track info dialog for one AudioItem when no metadata was read. It removes dialog 3,
 * clears the pending task and item on Audio41226, fills the track fields from the item alone and
 * opens dialog 2, then logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when reading metadata fails. It shows only the item's own title and description, with
 * the other fields blanked.
 */
final class Audio41226AssetErrorRunnable implements Runnable {

    final Audio41226 owner;
    final AudioItem item;

    Audio41226AssetErrorRunnable(Audio41226 audio, AudioItem audioitem) {

        this.owner = audio;
        this.item = audioitem;
    }

    @Override
    public final void run() {

        // Closes dialog 3 before dialog 2 opens below.
        this.owner.removeDialog(3);
        // Both the task and the pending item are set to null before the dialog opens, so neither
        // reference outlives this run.
        this.owner.metadataTask = null;
        this.owner.pendingItem = null;
        this.owner.trackTitleText = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        // trackInfoScrollY is reset to 0 for each newly shown track.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        // The label distinguishes this path from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
