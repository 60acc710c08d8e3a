package com.dalvitix.dev22.hindiaudiobible;

final class Audio337448$18 implements Runnable {
    final Audio337448 audio;
    final AudioItem item;

    Audio337448$18(Audio337448 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Used when no metadata is available: shows the item's title and description with every
        // other field empty. The event is logged under an error label.
        this.audio.removeDialog(3);
        Audio337448.access$4500(this.audio);
        Audio337448.access$4700(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio337448.access$4300(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
