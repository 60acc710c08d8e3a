/*
 * Fetch listener bound to one item: success passes the StreamMetadata with that item to
 * activity.showTrackInfo, and errors go through onError.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337454MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337454 activity;
	final AudioItem item;
	
	Audio337454MetadataTaskCallback(Audio337454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		// The captured item is passed so the result is paired with the item it was fetched for.
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String dataUrl, int errorCode) {
		// Only codes -3 and -1 record dataUrl in lastCheckedHtml. Every other error code is
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			activity.lastCheckedHtml = dataUrl;
		}
	}
}
