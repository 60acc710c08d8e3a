package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoListener implements MetadataFetchTask.Listener
{
	final Audio41221 audio;
	final AudioItem item;
	
	TrackInfoListener(Audio41221 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) { audio.showTrackInfo(item, result); }
	
	@Override
	public final void onError(String path, int status)
	{
		// Only statuses -3 and -1 record the path in lastInvalidPage; other errors are ignored.
		if (status == -3 || status == -1)
			audio.lastInvalidPage = path;
	}	
}
