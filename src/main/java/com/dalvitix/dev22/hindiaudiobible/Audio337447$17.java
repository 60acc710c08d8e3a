package com.dalvitix.dev22.hindiaudiobible;

/**
 * Title and description come from the item; artist, album and year come from the metadata.
 */
final class Audio337447$17 implements MetadataListener
{
	final Audio337447 audio;
	final AudioItem item;

	Audio337447$17( Audio337447 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded( final TrackMetadata metadata )
	{
		audio.removeDialog( 3 );
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata still opens the panel, with those three fields blank instead of null.
		if( metadata != null )
		{
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		}
		else
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear =
			"";
		// Always blank on this path.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.updateTrackInfoPanel();
		audio.showDialog( 2 );
		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
		return;
	}
}
