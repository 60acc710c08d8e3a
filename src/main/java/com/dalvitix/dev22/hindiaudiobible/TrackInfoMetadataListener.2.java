package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoMetadataListener implements MetadataListener
{
	final Audio337433 activity;
	final AudioItem track;
	
	TrackInfoMetadataListener(Audio337433 activity,
							  AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Dismiss the progress dialog
		activity.removeDialog(3);
		
		// Fill in all text views
		Audio337433.resetTrackInfoViews(activity);				

		activity.trackInfoTitle = track.title;
		// Null metadata leaves artist, album and year empty rather than null.
		if(metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;				
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;				
		// Every field is assigned before this call, so the views show the new values. The dialog
		// is shown only after the views are filled.
		Audio337433.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		
		// Show the Track Info dialog
		Audio337433.prepareTrackInfo(activity);
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
					"Show Track Info",
					"MediaMetadata");
	}
}
