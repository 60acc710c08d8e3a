/*
 * Listener that turns one TrackMetadata result into Audio41217's track info: title and description
 * come from the bound track, artist, album and year from the metadata, and dialog 2 replaces
 * dialog 3.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41217TrackInfoMetadataCallback implements MetadataListener {
	final Audio41217 owner;
	final AudioItem track;

	Audio41217TrackInfoMetadataCallback(Audio41217 self, AudioItem track) {
		owner = self;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata info)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = track.title;
		// Without metadata, artist, album and year are blanked so values from a previously shown
		// track do not remain.
		if (info != null)
		{
			// Values are copied by reference; a null field inside a non-null info is stored as
			// null, not as an empty string.
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;				
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";				
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// Here the pending item is cleared after the scroll reset and after showingTrackInfo is set.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
