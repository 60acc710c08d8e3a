package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio41221 audio;
	final AudioItem item;
	
	TrackInfoMetadataListener(Audio41221 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata md)
	{
		// Fields are cleared before filling. With null metadata, artist, album and year become
		// empty strings rather than null, and Shoutcast is always blank here.
		audio.removeDialog(3);
		audio.clearTrackInfoFields();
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
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.resetTrackInfoViews();
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
