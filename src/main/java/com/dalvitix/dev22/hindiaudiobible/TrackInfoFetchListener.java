package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoFetchListener implements MetadataFetchTask.Listener
{
	final Audio337433 activity;
	final AudioItem track;
	
	TrackInfoFetchListener(Audio337433 activity, AudioItem track)
	{
		this.activity = activity;
		this.track = track;
	}
	
	@Override
	public final void onResult(StreamMetadata result)
	{
		Audio337433.showTrackInfo(activity,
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
