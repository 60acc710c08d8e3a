package com.dalvitix.dev22.hindiaudiobible;

/**
 * Replaces dialog 3 with track info dialog 2. Null metadata still shows the dialog, with title and
 * description only.
 */
final class Audio337451$17 implements MetadataListener {

    final Audio337451 activity;

    final AudioItem val$item;

    Audio337451$17(Audio337451 audio337451, AudioItem audioitem) {
        activity = audio337451;
        val$item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        // Reset comes first, so nothing from an earlier track stays when fields are blank.
        Audio337451.resetTrackInfo(activity);
        activity.trackInfoTitle = val$item.title;
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio337451.bindTrackInfo(activity);
        // Set before the refresh, so the view is drawn in its track info state.
        activity.showingTrackInfo = true;
        Audio337451.refreshTrackInfoView(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
