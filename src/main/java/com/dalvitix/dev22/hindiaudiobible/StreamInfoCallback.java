package com.dalvitix.dev22.hindiaudiobible;

final class StreamInfoCallback
	implements MetadataFetchTask.Listener
{
	final Audio337438 audio;
	final AudioItem item;
	
	StreamInfoCallback(Audio337438 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataFetched(StreamMetadata metadata)
	{
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String html, int httpGetStatus)
	{
		// Only httpGetStatus values -3 and -1 keep the returned HTML in lastBad7Html; other errors
		// are ignored.
		if(httpGetStatus == -3
				|| httpGetStatus == -1)
		{
			audio.lastBad7Html = html;
		}
	}
}
