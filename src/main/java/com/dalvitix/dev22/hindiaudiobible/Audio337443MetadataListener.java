/*
 * Applies a TrackMetadata result for one AudioItem to Audio337443's track fields and shows dialog
 * 2. trackInfoTask is cleared at the start, and pendingTrackItem just before showDialog, after
 * showingTrackInfo is set. trackShoutcast is always blanked, and a MediaMetadata event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443MetadataListener implements MetadataListener {
    final Audio337443 audio;
    final AudioItem item;

    Audio337443MetadataListener(Audio337443 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so only one of them is open.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackTitle = item.title;
        // With no metadata, artist, album and year are cleared so values from an earlier track are
        // not shown.
        if (trackmetadata != null) {
            // Copied without per-field null checks, so a null field in a non-null metadata is kept
            // as null.
            audio.trackArtist = trackmetadata.artist;
            audio.trackAlbum = trackmetadata.album;
            audio.trackYear = trackmetadata.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        // The scroll position is reset only after every track field is set.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
