package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442$17 implements MetadataListener {
    final Audio337442 audio;
    final AudioItem item;

    Audio337442$17(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills track info from the item. Artist, album and year come from the
     * metadata when present and are blanked when it is null. Then dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        Audio337442.access$4500(audio);
        audio.trackInfoTitle = item.title;
        if (null != metadata) {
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
        Audio337442.access$4300(audio);
        audio.showingTrackInfo = true;
        Audio337442.access$4700(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
