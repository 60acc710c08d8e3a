package com.dalvitix.dev22.hindiaudiobible;

// Receives the result of fetching metadata for a track
final class Audio337430MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337430 this$0;
	final AudioItem val$item;

	Audio337430MetadataTaskCallback(final Audio337430 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadataFetched(final StreamMetadata streamMetadata) {
		this$0.showTrackInfo(val$item, streamMetadata);
	}

	@Override
	public final void onError(final String url, final int code) {
		// Only failure codes -3 and -1 record the URL in lastInvalidInfoUrl. Any other code leaves
		// the field unchanged.
		if (code == -3 || code == -1) {
			this$0.lastInvalidInfoUrl = url;
		}
	}
}
