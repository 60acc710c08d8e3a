/*
 * Listener for one item's TrackMetadata that fills owner's trackInfo fields and opens dialog 2. It
 * removes dialog 3 and clears owner.trackInfoTask first, and takes title and description from the
 * item. It clears pendingTrackItem only after showingTrackInfo is set, and then logs a
 * MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337456MetadataListener implements MetadataListener {

	final Audio337456 owner;

	/**
	 * The item whose title and description are displayed.
	 */
	final AudioItem item;

	Audio337456MetadataListener(Audio337456 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackmetadata) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		
		owner.trackInfoTitle = item.title;
		// With null metadata the fields are blanked, so values from an earlier track never appear.
		if (trackmetadata != null) {
			owner.trackInfoArtist = trackmetadata.artist; 
			owner.trackInfoAlbum = trackmetadata.album;
			owner.trackInfoYear = trackmetadata.year;
		} else {
			owner.trackInfoArtist = ""; 
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		// Shoutcast info is always cleared here. All fields are set before showDialog(2) so the
		// dialog shows them.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
