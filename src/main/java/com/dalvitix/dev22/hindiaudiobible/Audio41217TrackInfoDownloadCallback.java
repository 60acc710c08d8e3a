/*
 * Listener for a MetadataFetchTask on behalf of Audio41217: a fetched StreamMetadata is handed
 * with the bound track to showTrackInfo, while an error can only set lastInvalidPage.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41217TrackInfoDownloadCallback implements MetadataFetchTask.Listener {
	final Audio41217 owner;
	final AudioItem track;
	Audio41217TrackInfoDownloadCallback(Audio41217 self, AudioItem track) {
		owner = self;
		this.track = track;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata result)
	{
		owner.showTrackInfo(track, result);
	}
	
	@Override
	public final void onError(String url, int response) {
		// Only responses -3 and -1 record the URL; other responses leave lastInvalidPage
		// unchanged.
		if (response == -3 || response == -1) {
			owner.lastInvalidPage = url;
		}
	}
}
