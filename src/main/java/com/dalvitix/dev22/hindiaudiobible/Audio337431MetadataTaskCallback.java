/*
 * Adapts MetadataFetchTask.Listener to one AudioItem. A fetched StreamMetadata is handed, together
 * with that item, to the activity's showTrackInfo, while an error can at most record the failing
 * URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Metadata callback tied to one item; a result is passed to showTrackInfo.
 */
final class Audio337431MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337431 outer;

	final AudioItem item;

	Audio337431MetadataTaskCallback(Audio337431 audio, AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata result) {
		// The result is passed on as given, so a null result reaches showTrackInfo too.
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL in lastInvalidUrl; other errors leave it as it
		// was.
		if ((code == -3) || (code == -1))
			this.outer.lastInvalidUrl = url;
	}
}
