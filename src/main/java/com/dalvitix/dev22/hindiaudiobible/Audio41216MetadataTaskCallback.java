package com.dalvitix.dev22.hindiaudiobible;

/**
 * Receives metadata task results for one audio item and hands them to Audio41216.
 */
final class Audio41216MetadataTaskCallback implements MetadataFetchTask.Listener {

	/* synthetic */ final Audio41216 this$0;
	/* synthetic */ final AudioItem val$ai;

	Audio41216MetadataTaskCallback(final /* synthetic */ Audio41216 this$0,
			final /* synthetic */ AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata result) {
		this.this$0.showTrackInfo(this.val$ai, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBad7Html. Other codes are ignored.
		if (code == -3 || code == -1)
			this.this$0.lastBad7Html = url;
	}
}
