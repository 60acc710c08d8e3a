/*
 * Applies the tags read for one item to Audio337429's track-info fields, then replaces dialog 3
 * with dialog 2 and logs a MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337429MetadataListener implements MetadataListener {
final Audio337429 outer;
final AudioItem item;

Audio337429MetadataListener(final Audio337429 activity, final AudioItem audioItem) {
    outer = activity;
    item = audioItem;
}

@Override
public final void onMetadata(TrackMetadata metadata) {
    outer.removeDialog(3);
    // pendingTask is released first; pendingItem is cleared only after every field is set, just
    // before the dialog opens.
    outer.pendingTask = null;
    outer.trackInfoTitle = item.title;
    // Null metadata blanks these fields so the dialog does not keep the previous track's artist,
    // album or year.
    if (metadata != null) {
        outer.trackInfoArtist = metadata.artist;
        outer.trackInfoAlbum = metadata.album;
        outer.trackInfoYear = metadata.year;
    } else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    // Always blank on this path.
    outer.trackInfoShoutcast = "";
    // The description, like the title, comes from the item in both branches.
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.trackInfoShowing = true;
    outer.pendingItem = null;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
}
}
