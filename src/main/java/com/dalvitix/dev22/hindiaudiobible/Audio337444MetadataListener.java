/*
 * Receives TrackMetadata for one AudioItem and turns it into the track-info state of Audio337444,
 * then opens dialog 2 and logs an analytics event labelled MediaMetadata. Title and description
 * come from the captured item, while artist, album and year come from the metadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337444MetadataListener implements MetadataListener {
    final Audio337444 outer;
    final AudioItem item;

    Audio337444MetadataListener(Audio337444 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // All track-info fields are set before trackInfoScrollY is reset and showDialog(2). Null
        // metadata blanks artist, album and year so the previous track's values are not shown.
        outer.removeDialog(3);
        // Drops the reference to the task that produced this result before any field is written.
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared only after every field is filled, later than on the
        // asset-error path.
        outer.pendingAudioItem = null;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
