/*
 * Shows Audio41233's track info dialog once TrackMetadata arrives for one AudioItem. Dialog 3 is
 * removed and trackInfoTask released. Title and description come from the item, and artist, album
 * and year from the metadata, or blank when it is null. pendingItem is cleared just before dialog
 * 2 opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41233MetadataInfoListener implements MetadataListener {
	final Audio41233 audio;
	final AudioItem item;
	
	Audio41233MetadataInfoListener(Audio41233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
