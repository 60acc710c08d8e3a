/*
 * Routes a stream metadata fetch for one item back to Audio337430: success calls showTrackInfo
 * with the item, and failure may record its URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

// Receives the result of fetching metadata for a track
final class Audio337430MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337430 audio;
	final AudioItem item;

	Audio337430MetadataTaskCallback(final Audio337430 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(final StreamMetadata streamMetadata) {
		// The item passed is the one fixed when this callback was created.
		audio.showTrackInfo(item, streamMetadata);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only failure codes -3 and -1 record the URL in lastInvalidInfoUrl. Any other code leaves
		// the field unchanged.
		if (code == -3 || code == -1) {
			audio.lastInvalidInfoUrl = url;
		}
	}
}
