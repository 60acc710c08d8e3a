package com.dalvitix.dev22.hindiaudiobible;

/**
 * Receives metadata task results for one audio item and hands them to Audio41216.
 */
final class Audio41216$16 implements MetadataTask.Callback {

	/* synthetic */ final Audio41216 this$0;
	/* synthetic */ final AudioItem val$ai;

	Audio41216$16(final /* synthetic */ Audio41216 this$0,
			final /* synthetic */ AudioItem val$ai) {
		this.this$0 = this$0;
		this.val$ai = val$ai;
	}

	@Override
	public final void onResult(DownloadResult result) {
		Audio41216.access$2900(this.this$0, this.val$ai, result);
	}

	@Override
	public final void onStatus(String url, int code) {
		// Only codes -3 and -1 record the URL in failedTrackUrl. Other codes are ignored.
		if (code == -3 || code == -1)
			this.this$0.failedTrackUrl = url;
	}
}
