package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428$18 implements Runnable {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428$18(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    /**
     * Same track fields as the metadata path, with artist, album, genre and notes all blank. Here
     * access$4700 runs before the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio337428.access$4500(this.outer);
        Audio337428.access$4700(this.outer);
        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackNotes = "";
        this.outer.trackDescription = this.audioItem.description;
        Audio337428.access$4300(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
        // The event label keeps this path apart from the metadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
