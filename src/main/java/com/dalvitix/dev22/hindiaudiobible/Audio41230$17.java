package com.dalvitix.dev22.hindiaudiobible;

final class Audio41230$17 implements MetadataListener {
    final Audio41230 outer;
    final AudioItem item;

    Audio41230$17(final Audio41230 context, final AudioItem aiFragment) {
        outer = context;
        item = aiFragment;
    }

	@Override
	public final void onMetadata(TrackMetadata track) {
		// Dialog 3 is removed before the fields are filled, and dialog 2 is shown only after the
		// views are refreshed.
		outer.removeDialog(3);

		Audio41230.clearTrackInfoFields(outer);

		outer.trackInfoTitle = item.title;

		// A null track leaves artist, album and year empty. The shoutcast field is always cleared.
		if (track != null) {
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Audio41230.refreshTrackInfoViews(outer);

		outer.showingTrackInfo = true;
		Audio41230.updateTrackInfoLayout(outer);
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
