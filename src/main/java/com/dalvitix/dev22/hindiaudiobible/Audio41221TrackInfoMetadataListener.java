/*
 * Listener that copies TrackMetadata for one AudioItem into Audio41221's trackInfo fields, clears
 * infoTask and pendingItem, and opens dialog 2 with a MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41221TrackInfoMetadataListener implements MetadataListener
{
	final Audio41221 audio;
	final AudioItem item;
	
	Audio41221TrackInfoMetadataListener(Audio41221 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata md)
	{
		// Fields are cleared before filling. With null metadata, artist, album and year become
		// empty strings rather than null, and Shoutcast is always blank here.
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		if (md != null)
		{
			audio.trackInfoArtist = md.artist;
			audio.trackInfoAlbum = md.album;
			audio.trackInfoYear = md.year;
		}
		else audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// pendingItem is cleared after showingTrackInfo is set, whereas the fallback runnable
		// clears it before writing any field.
		audio.pendingItem = null;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
