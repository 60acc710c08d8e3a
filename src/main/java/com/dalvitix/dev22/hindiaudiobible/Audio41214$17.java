package com.dalvitix.dev22.hindiaudiobible;

final class Audio41214$17 implements MetadataListener {
    final Audio41214 audio;
    final AudioItem item;

    Audio41214$17(Audio41214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Fields are reset first so that values from a previous track never show. When metadata is
     * null, artist, album and year are shown empty.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // populateTrackInfo runs only after every trackInfo field is set.
        audio.populateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
