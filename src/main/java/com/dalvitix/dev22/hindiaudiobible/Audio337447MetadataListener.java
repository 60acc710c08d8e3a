/*
 * Listener that takes TrackMetadata for the captured AudioItem and writes it into the trackInfo
 * fields of Audio337447. It clears the task and the pending item and then opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Title and description come from the item; artist, album and year come from the metadata.
 */
final class Audio337447MetadataListener implements MetadataListener
{
	final Audio337447 audio;
	final AudioItem item;

	Audio337447MetadataListener( Audio337447 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata( final TrackMetadata metadata )
	{
		audio.removeDialog( 3 );
		// The finished task is dropped before any field is written.
		audio.trackInfoTask = null;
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
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		// trackInfoItem is cleared after the fields are set, later than on the asset-error path.
		audio.trackInfoItem = null;
		audio.showDialog( 2 );
		// The MediaMetadata label tells this path apart from the asset-error path in analytics.
		Analytics.trackEvent( "Audio", "Show Track Info", "MediaMetadata" );
		return;
	}
}
