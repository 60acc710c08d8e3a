/*
 * MetadataFetchTask listener for one item on owner. Success hands the result to
 * owner.showTrackInfo, and onError may record the failing URL in owner.lastBadHtml, depending on
 * the code.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes the stream metadata fetched for item to the owner's showTrackInfo.
 */
final class Audio337462MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio337462 owner;
	/**
	 * Item paired with the fetched result.
	 */
	final AudioItem item;

	Audio337462MetadataTaskCallback(final Audio337462 audioActivity, final AudioItem audioItem) {
		super();
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata md) {
		owner.showTrackInfo(item, md);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only error codes -3 and -1 keep the URL in lastBadHtml. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
