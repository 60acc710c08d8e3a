package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback used when track details cannot be read. It closes dialog 3 and opens dialog 2 showing
 * only the title and description.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio41234 audio;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio41234 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio41234.resetTrackInfoState(audio);
        Audio41234.prepareTrackInfoDisplay(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio41234.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
