/*
 * Shows Audio41230's track info dialog once TrackMetadata for one AudioItem arrives. Title and
 * description come from the item, and artist, album and year from the metadata when present. Both
 * trackInfoTask and pendingTrackItem are cleared, and an analytics event is logged after dialog 2
 * opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41230MetadataListener implements MetadataListener {
    final Audio41230 outer;
    final AudioItem item;

    Audio41230MetadataListener(final Audio41230 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after the
		// scroll is reset and the pending item cleared.
		outer.removeDialog(3);

		// The finished task is dropped at once, while pendingTrackItem waits until just before
		// dialog 2.
		outer.trackInfoTask = null;

		outer.trackInfoTitle = item.title;

		// Null metadata leaves artist, album and year empty. The shoutcast field is always cleared.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;

		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
