/*
 * Shows Audio41234's track info dialog once TrackMetadata arrives for one AudioItem. Title and
 * description always come from the item. trackInfoTask is released right away, and trackInfoItem
 * is cleared only once every field is set, after which an analytics event labelled MediaMetadata
 * is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Closes dialog 3, then fills the track info fields and opens dialog 2. Null metadata still opens
 * the dialog, with blank artist, album and year.
 */
final class Audio41234TrackInfoReadyListener implements MetadataListener {
    final Audio41234 audio;
    final AudioItem item;

    Audio41234TrackInfoReadyListener(Audio41234 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        audio.removeDialog(3);
        // The finished task is released before any field is written.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here, even when metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each track shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
