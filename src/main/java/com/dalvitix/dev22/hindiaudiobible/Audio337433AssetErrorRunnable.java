/*
 * Shows track info for the Audio337433 activity when no metadata can be read. It dismisses dialog
 * 3, ends the fetch, fills the fields from the track with blank artist, album, year and shoutcast,
 * and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337433AssetErrorRunnable implements Runnable
{
	final Audio337433 activity;
	final AudioItem track;
	
	Audio337433AssetErrorRunnable(Audio337433 activity,
							   AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void run()
	{
		// Dismiss the progress dialog
		activity.removeDialog(3);				
		// The fetch and its pending track are cleared first. The fields are then filled with the
		// track's own title and description, with no metadata.
		activity.infoTask = null;				
		activity.pendingAudioItem = null;				
		
		// Fill in the track info without metadata
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		// Reset to 0 so the dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
				
		// Show the Track Info dialog
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
	}
}
