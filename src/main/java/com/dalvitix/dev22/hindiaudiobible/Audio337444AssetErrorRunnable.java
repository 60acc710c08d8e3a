/*
 * Runnable that opens track-info dialog 2 for one AudioItem when no metadata is available. Before
 * filling the fields it removes dialog 3 and drops the task and pending item held by Audio337444.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337444AssetErrorRunnable implements Runnable {
    final Audio337444 outer;
    final AudioItem item;

    Audio337444AssetErrorRunnable(Audio337444 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.pendingAudioItem = null;
        outer.trackInfoTitle = item.title;
        // These four fields are blanked rather than left as they were, so no value from an earlier
        // track reaches dialog 2.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
