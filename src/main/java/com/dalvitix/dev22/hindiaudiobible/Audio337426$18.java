package com.dalvitix.dev22.hindiaudiobible;

final class Audio337426ErrorInfoRunnable implements Runnable {
	Audio337426ErrorInfoRunnable(Audio337426 Audio337426, AudioItem item) {
		this.outer = Audio337426;
		this.item = item;
	}
	
	final Audio337426 outer;
	final AudioItem item;
	
	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.resetTrackInfo();
		// Here the player view is refreshed before the fields are set, unlike the metadata path.
		outer.refreshPlayerView();

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
