/*
 * Applies the tags read for one item to Audio337426's track-info fields, then swaps dialog 3 for
 * dialog 2 and logs the event as MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337426MetadataCallback implements MetadataListener {
	
	Audio337426MetadataCallback(Audio337426 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio337426 outer;
	final AudioItem item;
	
	@Override
	public final void onMetadata(TrackMetadata track) {
		outer.removeDialog(3);

		// trackInfoTask is dropped as soon as its result arrives.
		outer.trackInfoTask = null;

		// The title and description always come from the item. When track is null, artist, album
		// and year are blanked.
		outer.trackInfoTitle = item.title;

		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// The Shoutcast field is cleared on every call, so text from an earlier showing is not
		// carried into this dialog.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		// The fields are filled before dialog 2 is shown, so it opens with current data.
		outer.pendingTrackItem = null;
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
