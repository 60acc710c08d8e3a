/*
 * Runnable that opens Audio41217's track info dialog from one AudioItem without any metadata, and
 * logs it under the AssetFileDescriptor error label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41217TrackInfoFallbackRunnable implements Runnable {
	final Audio41217 owner;
	final AudioItem track;

	Audio41217TrackInfoFallbackRunnable(Audio41217 self, AudioItem track) {
		owner = self;
		this.track = track;
	}

	@Override
	public final void run()
	{
		// Shows only title and description; other fields are cleared so values from an earlier
		// track are not shown.
		owner.removeDialog(3);
		// trackInfoTask and pendingItem are both cleared before any field is written, unlike the
		// metadata callback, which clears pendingItem last.
		owner.trackInfoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		// This label separates this path from the metadata path in analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
