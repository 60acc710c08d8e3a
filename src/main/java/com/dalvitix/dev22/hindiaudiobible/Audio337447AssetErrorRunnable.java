/*
 * Fallback for Audio337447 that removes dialog 3 and clears trackInfoTask and trackInfoItem. It
 * then fills the track fields from the AudioItem and opens dialog 2, logging an error-labelled
 * analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows track info from the item alone, with every metadata field blank.
 */
final class Audio337447AssetErrorRunnable implements Runnable
{
	final Audio337447 audio;
	final AudioItem item;

	Audio337447AssetErrorRunnable( Audio337447 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( 3 );
		audio.trackInfoTask = null;
		// Runs before the fields are set here; refreshTrackInfoViews below picks up the new
		// values.
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// The chained assignment sets all four fields to the same empty string.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear =
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog( 2 );
		Analytics.trackEvent( "Audio", "Show Track Info", "Error (AssetFileDescriptor)" );
	}
}
