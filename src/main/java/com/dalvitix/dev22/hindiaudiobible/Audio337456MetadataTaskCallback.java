/*
 * Fetch listener for one item: a successful fetch calls owner.showTrackInfo with the item and the
 * StreamMetadata, and onError can record the URL in owner.lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337456MetadataTaskCallback implements MetadataFetchTask.Listener {

	final Audio337456 owner;

	final AudioItem item;

	Audio337456MetadataTaskCallback(Audio337456 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata streammetadata) {
		owner.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if (code == -3 || code == -1) {
			owner.lastBadHtml = url;
		}
	}
}
