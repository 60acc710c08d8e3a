/*
 * On the no-metadata path for Audio41229, both pending references are cleared first. Every track
 * info field is then written, blank except title and description, before showDialog(2), so the
 * dialog never shows a previous track's artist, album, year or shoutcast.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when track metadata cannot be read. It shows the dialog with only the item's own title
 * and description.
 */
final class Audio41229AssetErrorRunnable implements Runnable {
    final Audio41229 outer;
    final AudioItem item;

    Audio41229AssetErrorRunnable(Audio41229 audio41229, AudioItem audioitem) {
        this.outer = audio41229;
        this.item = audioitem;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        // Both pending references are cleared before any field is written.
        outer.pendingInfoTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The label marks this as the error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
