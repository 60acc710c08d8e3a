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
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the stream URL in lastBad7Html; other errors are ignored.
		if(code == -3
				|| code == -1)
		{
			audio.lastBad7Html = url;
		}
	}
}
