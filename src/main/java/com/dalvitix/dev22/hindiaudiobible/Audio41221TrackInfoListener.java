/*
 * MetadataFetchTask listener for Audio41221 and one AudioItem: a fetched StreamMetadata goes with
 * the item to showTrackInfo, and an error may only set lastInvalidUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41221TrackInfoListener implements MetadataFetchTask.Listener
{
	final Audio41221 audio;
	final AudioItem item;
	
	Audio41221TrackInfoListener(Audio41221 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata result) { audio.showTrackInfo(item, result); }
	
	@Override
	public final void onError(String path, int status)
	{
		// Only statuses -3 and -1 record the path in lastInvalidUrl; other errors are ignored.
		if (status == -3 || status == -1)
			audio.lastInvalidUrl = path;
	}	
}
