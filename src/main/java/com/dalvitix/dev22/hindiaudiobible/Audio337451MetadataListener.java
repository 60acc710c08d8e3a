/*
 * Listener holding one AudioItem. On TrackMetadata it removes dialog 3, clears metadataTask, fills
 * the trackInfo fields of Audio337451 from the item and the metadata, clears pendingItem and opens
 * dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Replaces dialog 3 with track info dialog 2. Null metadata still shows the dialog, with title and
 * description only.
 */
final class Audio337451MetadataListener implements MetadataListener {

    final Audio337451 activity;

    final AudioItem item;

    Audio337451MetadataListener(Audio337451 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        // The finished task is dropped first; every field below is set, so nothing from an
        // earlier track stays.
        activity.metadataTask = null;
        // Title and description come from the item whether or not metadata arrived.
        activity.trackInfoTitle = item.title;
        // For null metadata, artist, album and year become empty strings rather than null.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blank on this path in every case.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        // Set before the pending item is cleared, as on the error path.
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
        // Labelled MediaMetadata, unlike the asset-error path.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
