/*
 * Dismisses dialog 3, clears metadataTask and pendingItem on the Audio337432 activity, fills its
 * track-info fields from the item with blank metadata and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337432AssetErrorRunnable implements Runnable {
    final Audio337432 activity;
    final AudioItem item;

    Audio337432AssetErrorRunnable(Audio337432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.pendingItem = null;
        // The same fields as the metadata path, but with all metadata blank; only the analytics
        // label shows that this came from the error path.
        activity.trackInfoTitle = item.title;
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Reset to 0 so that the dialog opens at the top rather than where an earlier item left
        // it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
