package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442$18 implements Runnable {
    final Audio337442 audio;
    final AudioItem item;

    Audio337442$18(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * This is the error path: it shows the same track info dialog with only the item's title and
     * description, and the analytics label records the error.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio337442.access$4500(audio);
        Audio337442.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio337442.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
