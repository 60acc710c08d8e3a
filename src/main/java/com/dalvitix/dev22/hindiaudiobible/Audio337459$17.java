package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills in the track-info fields for one item and shows dialog 2 once the metadata is available.
 */
final class Audio337459$17 implements MetadataListener {
    final Audio337459 audio;
    final AudioItem item;

    Audio337459$17(Audio337459 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataReady(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        Audio337459.access$4500(audio);
        // Title and description always come from the item, not from the metadata.
        audio.trackInfoTitle = item.title;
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
        Audio337459.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio337459.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
