package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445$17 implements MetadataListener {
    Audio337445$17(Audio337445 audio337445, AudioItem audioitem) {
        outer = audio337445;
        item = audioitem;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void onMetadataRetrieved(TrackMetadata trackmetadata) {
        // All track info fields are set before showDialog, so the dialog never shows values from
        // the previous track.
        outer.removeDialog(3);
        Audio337445.access$4500(outer);
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoGenre = trackmetadata.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio337445.access$4300(outer);
        outer.trackInfoVisible = true;
        Audio337445.access$4700(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
