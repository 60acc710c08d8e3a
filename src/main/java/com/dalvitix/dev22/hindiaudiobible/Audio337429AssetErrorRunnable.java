/*
 * Shows fallback track info on Audio337429 when an item's file can't be read: dialog 3 is removed,
 * pendingTask and pendingItem are cleared, the fields come from the item and dialog 2 opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337429AssetErrorRunnable implements Runnable {
final Audio337429 outer;
final AudioItem item;

Audio337429AssetErrorRunnable(final Audio337429 activity, final AudioItem audioItem) {
    outer = activity;
    item = audioItem;
}

@Override
public final void run() {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    // This path has no metadata: only the title and description come from the item, and the other
    // fields are blanked so earlier values do not show.
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    // This activity's flag is trackInfoShowing, not showingTrackInfo as on the other screens.
    outer.trackInfoShowing = true;
    outer.showDialog(2);
    // The label keeps this path apart from the MediaMetadata one.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
}
}
