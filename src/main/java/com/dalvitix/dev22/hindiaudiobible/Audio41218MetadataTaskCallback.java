package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218MetadataTaskCallback implements MetadataFetchTask.Listener {
	final com.dalvitix.dev22.hindiaudiobible.Audio41218 this$0;
	final AudioItem val$item;

	Audio41218MetadataTaskCallback(Audio41218 audio41218, AudioItem audioitem) {
		this.this$0 = audio41218;
		this.val$item = audioitem;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		this.this$0.showTrackInfo(this.val$item, metadata);
					
	}

	/**
	 * Only error types -1 and -3 record contentDirectory as the last invalid page; every other
	 * error type is ignored.
	 */
	@Override
	public final void onError(String contentDirectory, int errorType) {

		// we got an error
		if (errorType == -3 || errorType == -1) {

			// record the last invalid page
			this.this$0.lastBad7Html = contentDirectory;
					
		}
	}

}
