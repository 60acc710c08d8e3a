/*
 * Callback tying a MetadataFetchTask to one AudioItem on Audio337440. Success calls showTrackInfo
 * with that item and the StreamMetadata; failure shows nothing and can only change lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337440MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337440 audio;
	final AudioItem item;
	
	Audio337440MetadataTaskCallback(final Audio337440 audioArg, final AudioItem itemArg) {
		audio = audioArg;
		item = itemArg;
	}
	
	@Override
	public final void onMetadataFetched(final StreamMetadata md) {
		audio.showTrackInfo(item, md);
	}
	
	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadHtml. Other errors are dropped.
		if (errorCode == -3 ||
			errorCode == -1) {
			
			audio.lastBadHtml = url;
		}
	}
}
