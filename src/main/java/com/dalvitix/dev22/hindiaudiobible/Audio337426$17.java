package com.dalvitix.dev22.hindiaudiobible;

final class Audio337426MetadataCallback implements MetadataListener {
	
	Audio337426MetadataCallback(Audio337426 Audio337426, AudioItem item) {
		this.outer = Audio337426;
		this.item = item;
	}
	
	final Audio337426 outer;
	final AudioItem item;
	
	@Override
	public final void onMetadataLoaded(TrackMetadata track) {
		outer.removeDialog(3);

		outer.resetTrackInfo();

		// The title and description always come from the item. When track is null, artist, album
		// and year are blanked.
		outer.trackTitle = item.title;

		if (track != null) {
			outer.trackArtist = track.artist;
			outer.trackAlbum = track.album;
			outer.trackYear = track.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}

		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		// The fields and views are filled before dialog 2 is shown, so it opens with current data.
		outer.refreshPlayerView();
		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
