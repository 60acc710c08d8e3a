/*
 * Turns the TrackMetadata for one AudioItem into the track fields of Audio337445, opens dialog 2
 * and logs the MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445MetadataListener implements MetadataListener {
    Audio337445MetadataListener(Audio337445 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // All track info fields are set before showDialog, so the dialog never shows values from
        // the previous track.
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackTitle = item.title;
        // Null metadata sets artist, album and year to empty strings; title and description still
        // come from the item.
        if (trackmetadata != null) {
            outer.trackArtist = trackmetadata.artist;
            outer.trackAlbum = trackmetadata.album;
            outer.trackYear = trackmetadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // Scroll position restarts at 0 for each track shown.
        outer.trackScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared after the fields are set, just before showDialog(2).
        outer.pendingItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
