package com.dalvitix.dev22.hindiaudiobible;

final class Audio41236$17 implements MetadataListener {
    final Audio41236 audio;
    final AudioItem item;

    Audio41236$17(Audio41236 audio41236, AudioItem audioitem) {
        audio = audio41236;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        // The artist, album and year are blanked when no metadata came back, so values from an
        // earlier track never remain.
        audio.removeDialog(3);
        Audio41236.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio41236.access$4300(audio);
        // Set before showDialog, alongside the fields the dialog shows.
        audio.showingTrackInfo = true;
        Audio41236.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
