/*
 * Receives a stream metadata fetch result for one item on Audio337425: success shows it via
 * showTrackInfo together with the item, and a failure can only touch lastInvalidInfoUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337425TrackInfoListener implements MetadataFetchTask.Listener {
	final Audio337425 audio;
	final AudioItem item;

	Audio337425TrackInfoListener(Audio337425 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 record the URL in lastInvalidInfoUrl; every other code is ignored.
		switch (errorCode) {
		case -1:
		case -3:
			// Remember the URL that failed
			audio.lastInvalidInfoUrl = url;
			break;
		default:
			break;
		}
	}
}
