package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track-info fields for val$a from the fetched metadata and then shows dialog 2.
 */
final class MetadataReadyListener
	implements MetadataListener
{
	final Audio337438 this$0;
	final AudioItem val$a;
	
	MetadataReadyListener(Audio337438 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$a.title;
		// Without metadata, artist, album and year are cleared rather than keeping the previous
		// track's values.
		if(metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.gettingTrackInfo = null;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
