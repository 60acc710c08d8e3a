/*
 * MetadataFetchTask.Listener bound to one AudioItem for the Audio337433 activity: a fetched
 * StreamMetadata, even a null one, is forwarded with that track to showTrackInfo, and an error may
 * store its URL in lastInfoUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337433MetadataTaskCallback implements MetadataFetchTask.Listener
{
	final Audio337433 activity;
	final AudioItem track;
	
	Audio337433MetadataTaskCallback(Audio337433 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onMetadataFetched(StreamMetadata result)
	{
		activity.showTrackInfo(
										 this.track,
										 result);
	}
	
	@Override
	public final void onError(String url,
							  int error)
	{
		// Only these two codes store the URL. All other error codes are ignored.
		if(error == -3 ||
		   error == -1
		  )
		{
			activity.lastInfoUrl = url; // Remember the URL of the failed request
		}
	}
}
