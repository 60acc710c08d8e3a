/*
 * Receives a TrackMetadata result for one AudioItem, copies it into the Audio337431 activity's
 * track-info fields and then opens dialog 2. Title and description always come from the item, and
 * artist, album and year come from the metadata when it is non-null.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337431MetadataListener implements MetadataListener {
	final Audio337431 outer;

	final AudioItem item;

	Audio337431MetadataListener(Audio337431 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is dismissed before dialog 2 shows the track info.
		this.outer.removeDialog(3);
		this.outer.trackInfoTask = null;
		this.outer.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.outer.trackInfoArtist = metadata.artist;
			this.outer.trackInfoAlbum = metadata.album;
			this.outer.trackInfoYear = metadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// Always cleared on this path, whatever the metadata holds.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		// pendingItem is cleared only after every field is set, just before showDialog(2).
		this.outer.pendingItem = null;
		this.outer.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
