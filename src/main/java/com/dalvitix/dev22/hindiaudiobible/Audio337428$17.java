package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428$17 implements MetadataListener {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428$17(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    /**
     * A null metadata blanks artist, album and genre so values from an earlier track are not
     * shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        Audio337428.access$4500(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        if(metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackGenre = metadata.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        // Notes are always cleared, and the title and description always come from the audio item.
        this.outer.trackNotes = "";
        this.outer.trackDescription = this.audioItem.description;
        Audio337428.access$4300(this.outer);
        // Every track field is assigned before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        Audio337428.access$4700(this.outer);
        this.outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
