/*
 * Maps a TrackMetadata result for one AudioItem onto the Audio337433 activity's track-info fields,
 * then opens dialog 2 after dismissing dialog 3. The track supplies title and description, and the
 * metadata supplies artist, album and year.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337433MetadataListener implements MetadataListener
{
	final Audio337433 activity;
	final AudioItem track;
	
	Audio337433MetadataListener(Audio337433 activity,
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
		
		// The fetch is over
		activity.infoTask = null;				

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
		// Emptied even when metadata is present, so no shoutcast text from an earlier track is
		// shown.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = track.description;				
		// Every field is assigned before the dialog is shown, scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		
		// Show the Track Info dialog
		activity.pendingAudioItem = null;
		activity.showDialog(2);
		Analytics.trackEvent("Audio",
					"Show Track Info",
					"MediaMetadata");
	}
}
