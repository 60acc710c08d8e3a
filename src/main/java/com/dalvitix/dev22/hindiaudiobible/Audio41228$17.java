/*
 * Fills the track info dialog from a metadata callback. It closes dialog 3, resets the fields,
 * takes title and description from the item, and takes artist, album and year from the metadata.
 * It then refreshes the views and the state, shows dialog 2 and logs the event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41228$17
        implements MetadataListener {

    final Audio41228 outer;
    final AudioItem audioItem;

    Audio41228$17(Audio41228 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        Audio41228.resetTrackInfo(outer);
        outer.trackInfoTitle = audioItem.title;
        // With no metadata these three fields are blanked, so the dialog still opens with the
        // title and description.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        Audio41228.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio41228.refreshTrackInfoState(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
