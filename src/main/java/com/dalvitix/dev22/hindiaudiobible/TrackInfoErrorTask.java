package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoErrorTask implements Runnable
{
	final Audio337433 activity;
	final AudioItem track;
	
	TrackInfoErrorTask(Audio337433 activity,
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
		// Views are reset and prepared first. The fields are then filled with the track's own
		// title and description, with no metadata.
		Audio337433.resetTrackInfoViews(activity);				
		Audio337433.prepareTrackInfo(activity);				
		
		// Fill in the track info without metadata
		activity.trackInfoTitle = track.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;
		Audio337433.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
				
		// Show the Track Info dialog
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
					"Show Track Info",
					"Error (AssetFileDescriptor)");
	}
}
