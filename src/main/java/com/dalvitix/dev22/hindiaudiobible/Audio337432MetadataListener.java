/*
 * Turns a TrackMetadata result into the Audio337432 activity's track-info fields and shows them in
 * dialog 2. It first dismisses dialog 3 and clears metadataTask, and it clears pendingItem only
 * just before the dialog is shown.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337432MetadataListener implements MetadataListener {
    final Audio337432 activity;
    final AudioItem item;

    Audio337432MetadataListener(Audio337432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        // Clearing metadataTask marks the fetch for this item as done.
        activity.metadataTask = null;
        activity.trackInfoTitle = item.title;
        // Without metadata, artist, album and year are cleared so values from an earlier item
        // never show; title and description always come from the item.
        if (trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared for every item, with or without metadata.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll position and showingTrackInfo are set before showDialog(2), so the dialog starts
        // at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
