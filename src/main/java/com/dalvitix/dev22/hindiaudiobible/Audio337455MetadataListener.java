/*
 * Turns one item's TrackMetadata into outer's trackInfo fields, opens dialog 2 and logs a
 * MediaMetadata analytics event. trackInfoTask is cleared first and trackInfoItem just before
 * showDialog(2); title and description always come from the item.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337455MetadataListener implements MetadataListener {
    final Audio337455 outer;

    Audio337455MetadataListener(final Audio337455 outer, final AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
	// Dialog 3 is removed before dialog 2 is shown.
	this.outer.removeDialog(3);
	this.outer.trackInfoTask = null;
	this.outer.trackInfoTitle = this.item.title;
	// Null metadata blanks artist, album and year instead of leaving an earlier track's values.
	if (trackMetadata != null) {
	    this.outer.trackInfoArtist = trackMetadata.artist;
	    this.outer.trackInfoAlbum = trackMetadata.album;
	    this.outer.trackInfoYear = trackMetadata.year;
	} else {
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoYear = "";
	}
	this.outer.trackInfoShoutcast = "";
	this.outer.trackInfoDescription = this.item.description;
	this.outer.trackInfoScrollY = 0;
	// The flag is set before the pending item is cleared and the dialog shown.
	this.outer.showingTrackInfo = true;
	this.outer.trackInfoItem = null;
	this.outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    /**
     * Item whose title and description are shown.
     */
    private final AudioItem item;
}
