/*
 * Shows the track info dialog without metadata, using only the item's title and description. Here
 * refreshTrackInfoState runs before the fields are filled and before showingTrackInfo is set,
 * which is the reverse of the order in the metadata listener.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41228$18
        implements Runnable {

    final Audio41228 outer;
    final AudioItem audioItem;

    Audio41228$18(Audio41228 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio41228.resetTrackInfo(outer);
        Audio41228.refreshTrackInfoState(outer);
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio41228.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        // The event label tells this path apart from the one that had metadata.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
