/*
 * Bridges one metadata fetch back to Audio337447. It keeps the AudioItem it was built with, so the
 * success path can pass that item to showTrackInfo along with the fetched StreamMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Success shows the track info for this item; an error only records returned text and shows
 * nothing.
 */
final class Audio337447MetadataTaskCallback implements MetadataFetchTask.Listener
{
	final Audio337447 audio;
	final AudioItem item;

	Audio337447MetadataTaskCallback( Audio337447 audio, AudioItem item )
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched( final StreamMetadata metadata )
	{
		// The item comes from construction, not from the metadata.
		audio.showTrackInfo( item, metadata );
		return;
	}

	@Override
	public final void onError( final String url, final int code )
	{
		// keep the returned text only for these two error codes
		if( code == -3 || code == -1 )
		{
			// Overwrites any earlier value; other codes leave it unchanged.
			audio.lastInvalidHtml = url;
		}
		return;
	}
}
