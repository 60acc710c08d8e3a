package com.dalvitix.dev22.hindiaudiobible;

final class Audio41230$18 implements Runnable {
    final Audio41230 outer;
    final AudioItem item;

    Audio41230$18(final Audio41230 context, final AudioItem aiFragment) {
        outer = context;
        item = aiFragment;
    }

    @Override
    public final void run() {
        // Used when metadata cannot be read. The dialog shows only the item's title and
        // description, with artist, album, year and shoutcast left empty.
        outer.removeDialog(3);

        Audio41230.clearTrackInfoFields(outer);
        // Here the layout is updated right after clearing, before the fields are filled.
        Audio41230.updateTrackInfoLayout(outer);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Audio41230.refreshTrackInfoViews(outer);

        outer.showingTrackInfo = true;
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
