/*
 * Callback for one metadata fetch on Audio337449. Success passes the captured AudioItem and the
 * StreamMetadata to showTrackInfo, and an error may store its first argument in lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337449MetadataTaskCallback implements MetadataFetchTask.Listener {
	
	final AudioItem item;
	final Audio337449 audio;

	Audio337449MetadataTaskCallback(Audio337449 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata streammetadata) {
		audio.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String badHtml, int errorStatus) {
		// Only these two error statuses keep the returned HTML; all other errors are ignored.
		if (errorStatus == -3 ||
			errorStatus == -1) {
			audio.lastBadHtml = badHtml;
		}
	}

}
