/*
 * The callback keeps no state beyond its two final references, so looking up a different item
 * takes a new instance built with that item.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Receives metadata task results for one audio item and hands them to Audio41216.
 */
final class Audio41216MetadataTaskCallback implements MetadataFetchTask.Listener {

	final Audio41216 audio;
	final AudioItem item;

	Audio41216MetadataTaskCallback(final Audio41216 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata result) {
		// showTrackInfo receives the result with no null check here.
		this.audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 record the URL in lastBad7Html. Other codes are ignored.
		if (code == -3 || code == -1)
			this.audio.lastBad7Html = url;
	}
}
