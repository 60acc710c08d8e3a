/*
 * Runnable an Audio41236 activity runs when reading a track's metadata fails; it uses only the
 * activity and item given to the constructor. run removes dialog 3 and ends the request by
 * clearing metadataTask and pendingItem. It blanks artist, album, year and shoutcast before
 * showDialog(2).
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Used when the metadata could not be read. It shows the same track-info dialog with only the
 * item's title and description, and logs its own analytics label.
 */
final class Audio41236AssetErrorRunnable implements Runnable {
    final Audio41236 audio;
    final AudioItem item;

    Audio41236AssetErrorRunnable(Audio41236 audio41236, AudioItem audioitem) {
        audio = audio41236;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // trackInfoScrollY starts at 0 for each dialog opened this way.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
