/*
 * Hands a stream metadata fetch result for one item to Audio337426.showTrackInfo; on failure it
 * can only change lastBadHtml, keeping the latest matching URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Listener for a metadata fetch of one item; shows the info when ready.
 */
final class Audio337426MetadataFetchListener implements MetadataFetchTask.Listener {
	Audio337426MetadataFetchListener(Audio337426 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio337426 outer;
	final AudioItem item;

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String trackUrl, int errorCode) {
		// Only error codes -3 and -1 record the URL in lastBadHtml; other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			// A later matching error overwrites the earlier URL.
			outer.lastBadHtml = trackUrl;
		}
	}
}
