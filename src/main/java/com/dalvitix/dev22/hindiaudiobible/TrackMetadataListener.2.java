/*
 * Fills the Audio41225 activity's track-info fields once metadata loads, taking title and
 * description from the item and artist, album and year from the metadata, then shows dialog 2 and
 * logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41225MetadataListener implements MetadataListener {
	final Audio41225 audio;
	final AudioItem item;
	
	Audio41225MetadataListener(Audio41225 paramAudio, AudioItem paramAudioItem) {
		audio  =  paramAudio;
		item  =  paramAudioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		Audio41225.access$4500(audio);
		audio.trackInfoTitle  =  item.title;
		// Null metadata blanks artist, album and year so earlier values are not shown.
		if (trackMetadata != null) {
			audio.trackInfoArtist  =  trackMetadata.artist;
			audio.trackInfoAlbum  =  trackMetadata.album;
			audio.trackInfoYear  =  trackMetadata.year;
		} else {
			audio.trackInfoArtist  =  "";
			audio.trackInfoAlbum  =  "";
			audio.trackInfoYear  =  "";
		}
		audio.trackInfoShoutcast  =  "";
		audio.trackInfoDescription  =  item.description;
		Audio41225.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio41225.access$4700(audio);
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
