package com.dalvitix.dev22.hindiaudiobible;

final class Audio337444$18 implements Runnable {
    final Audio337444 outer;
    final AudioItem item;

    Audio337444$18(Audio337444 audio337444, AudioItem audioitem) {
        outer = audio337444;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio337444.access$4500(outer);
        Audio337444.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio337444.access$4300(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
