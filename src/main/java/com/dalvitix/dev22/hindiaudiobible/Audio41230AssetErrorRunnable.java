/*
 * Handles the case where metadata for one AudioItem cannot be read for Audio41230. It removes
 * dialog 3, clears trackInfoTask and pendingTrackItem, and writes the track fields from the item
 * with the rest blank. It then opens dialog 2 and logs an analytics event labelled as the
 * AssetFileDescriptor error.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41230AssetErrorRunnable implements Runnable {
    final Audio41230 outer;
    final AudioItem item;

    Audio41230AssetErrorRunnable(final Audio41230 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when metadata cannot be read. The dialog shows only the item's title and
        // description, with artist, album, year and shoutcast left empty.
        outer.removeDialog(3);

        outer.trackInfoTask = null;
        // Here the pending item is cleared right after the task, before the fields are filled.
        outer.pendingTrackItem = null;

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll position restarts at 0 for each track shown.
        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
