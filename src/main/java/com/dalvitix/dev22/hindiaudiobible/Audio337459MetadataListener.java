/*
 * Handles the TrackMetadata result for one item on audio: dialog 3 is removed and trackInfoTask
 * cleared first, then the trackInfo fields are filled. gettingTrackInfoItem is cleared after
 * showingTrackInfo is set, and dialog 2 is opened before a MediaMetadata analytics event is
 * logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills in the track-info fields for one item and shows dialog 2 once the metadata is available.
 */
final class Audio337459MetadataListener implements MetadataListener {
    final Audio337459 audio;
    final AudioItem item;

    Audio337459MetadataListener(Audio337459 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Title and description always come from the item, not from the metadata.
        audio.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so an earlier track's values are not shown.
        if(trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
