/*
 * Listener that receives TrackMetadata for one AudioItem, fills Audio41218's trackInfo fields from
 * both, clears trackInfoTask and pendingItem, opens dialog 2 and logs the MediaMetadata label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218MetadataListener implements MetadataListener {
	final Audio41218 audio;
	final AudioItem item;

	Audio41218MetadataListener(Audio41218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the track info dialog (2) is shown.
		this.audio.removeDialog(3);
		// trackInfoTask is dropped right after dialog 3 goes, before any field is touched.
		this.audio.trackInfoTask = null;

		// record the track title
		this.audio.trackInfoTitle = this.item.title;

		// set the metadata info
		if (metadata != null) {
			// Fields are copied as given; a non-null metadata whose artist is null leaves
			// trackInfoArtist null rather than empty.
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			// Without metadata, these fields are blanked so values from an earlier track are not
			// shown.
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// This path never supplies a Shoutcast value, so it is always cleared.
		this.audio.trackInfoShoutcast = "";

		// set the description
		this.audio.trackInfoDescription = this.item.description;

		// the scroll position starts at the top
		this.audio.trackInfoScrollY = 0;

		// now show the dialog
		this.audio.showingTrackInfo = true;
		// The pending item is cleared before the dialog is shown.
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
		
		// The MediaMetadata label is sent even when metadata was null and the fields were blanked.
		Analytics.trackEvent(
				"Audio",
				"Show Track Info",
				"MediaMetadata");
	}
}
