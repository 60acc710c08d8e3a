/*
 * Fallback run for one item. It removes dialog 3, clears audio.trackInfoTask and
 * gettingTrackInfoItem, fills trackInfoTitle and trackInfoDescription from the item and blanks
 * artist, album, year and shoutcast. It resets trackInfoScrollY and sets showingTrackInfo before
 * showDialog(2).
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Runnable that shows track info using only the item's title and description; every metadata field
 * is left blank.
 */
final class Audio337459AssetErrorRunnable implements Runnable {
    final Audio337459 audio;
    final AudioItem item;

    Audio337459AssetErrorRunnable(Audio337459 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Unlike the metadata listener, gettingTrackInfoItem is cleared here before the fields are
        // set rather than after showingTrackInfo.
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label separates this path from the MediaMetadata one in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
