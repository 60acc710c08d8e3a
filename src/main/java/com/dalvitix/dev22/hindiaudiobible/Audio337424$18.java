package com.dalvitix.dev22.hindiaudiobible;

final class Audio337424$18 implements Runnable {
    final Audio337424 audio;
    final AudioItem item;
    Audio337424$18(final Audio337424 audio_, final AudioItem item_) {
        this.audio = audio_;
        this.item = item_;
    }
    
    /**
     * Fallback for when metadata could not be read. Only title and description come from the item,
     * and every other field is blank.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio337424.access$4500(audio);
        Audio337424.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio337424.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
