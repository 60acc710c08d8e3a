package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445$18 implements Runnable {
    Audio337445$18(Audio337445 audio337445, AudioItem audioitem) {
        outer = audio337445;
        item = audioitem;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void run() {
        // Fills the same fields as the metadata path, with every metadata field blank.
        outer.removeDialog(3);
        Audio337445.access$4500(outer);
        Audio337445.access$4700(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoDescription = item.description;
        Audio337445.access$4300(outer);
        outer.trackInfoVisible = true;
        outer.showDialog(2);
        // The event label separates this error path from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
