/*
 * Fallback run for Audio41234. It clears trackInfoTask and trackInfoItem, writes the title and
 * description from the AudioItem, and blanks artist, album, year and shoutcast before opening
 * dialog 2. It then logs an analytics event labelled as the AssetFileDescriptor error.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback used when track details cannot be read. It closes dialog 3 and opens dialog 2 showing
 * only the title and description.
 */
final class Audio41234TrackInfoErrorRunnable implements Runnable {
    final Audio41234 audio;
    final AudioItem item;

    Audio41234TrackInfoErrorRunnable(final Audio41234 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset restarts at 0 for each track shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
