/*
 * Handles one item's TrackMetadata on owner: it removes dialog 3, clears owner.infoTask, sets
 * title and description from the item and clears shoutcast. It resets scroll, sets
 * showingTrackInfo, clears pendingItem and opens dialog 2, then logs a MediaMetadata analytics
 * event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the owner's track info fields from the metadata for item and shows the track info dialog.
 */
final class Audio337462MetadataListener implements MetadataListener {
	final Audio337462 owner;
	final AudioItem item;

	Audio337462MetadataListener(final Audio337462 audioActivity, final AudioItem audioItem) {
		super();
		owner = audioActivity;
		item = audioItem;
	}

	@Override
    public final void onMetadata(TrackMetadata tm) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (tm != null) {
            owner.trackInfoArtist = tm.artist;
            owner.trackInfoAlbum = tm.album;
            owner.trackInfoYear = tm.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is blanked on every call, with or without metadata.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        /* track analytics */
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
