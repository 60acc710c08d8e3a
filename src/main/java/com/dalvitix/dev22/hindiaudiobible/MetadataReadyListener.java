/*
 * Handles fetched metadata for one item: it closes dialog 3, fills the activity's track-info
 * fields, and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track-info fields for the item from the fetched metadata and then shows dialog 2.
 */
final class MetadataReadyListener
	implements MetadataListener
{
	final Audio337438 audio;
	final AudioItem item;
	
	MetadataReadyListener(Audio337438 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, with artist, album and year left empty.
		if(metadata != null)
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.gettingTrackInfo = null;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
