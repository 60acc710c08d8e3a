package com.dalvitix.dev22.hindiaudiobible;

final class StreamInfoCallback
	implements MetadataFetchTask.Listener
{
	final Audio337438 this$0;
	final AudioItem val$a;
	
	StreamInfoCallback(Audio337438 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}
	
	@Override
	public final void onMetadataFetched(StreamMetadata metadata)
	{
		this$0.showTrackInfo(val$a, metadata);
	}

	@Override
	public final void onError(String html, int httpGetStatus)
	{
		// Only httpGetStatus values -3 and -1 keep the returned HTML in lastBad7Html; other errors
		// are ignored.
		if(httpGetStatus == -3
				|| httpGetStatus == -1)
		{
			this$0.lastBad7Html = html;
		}
	}
}
