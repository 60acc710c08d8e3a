/*
 * Listener bound to Audio41218 and one AudioItem: a successful fetch is forwarded to
 * showTrackInfo, and errors only update lastBad7Html on the activity.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41218MetadataTaskCallback implements MetadataFetchTask.Listener {
	final com.dalvitix.dev22.hindiaudiobible.Audio41218 audio;
	final AudioItem item;

	Audio41218MetadataTaskCallback(Audio41218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		// The result is passed on with no check here.
		this.audio.showTrackInfo(this.item, metadata);
					
	}

	/**
	 * Only error types -1 and -3 record url as the last invalid page; every other
	 * error type is ignored.
	 */
	@Override
	public final void onError(String url, int errorType) {

		// we got an error
		if (errorType == -3 || errorType == -1) {

			// record the last invalid page
			this.audio.lastBad7Html = url;
					
		}
	}

}
