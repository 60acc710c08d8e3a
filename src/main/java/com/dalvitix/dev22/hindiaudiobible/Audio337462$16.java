package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes the stream metadata fetched for item to the owner's fetchTrackInfo.
 */
final class Audio337462$16 implements MetadataFetchTask.Listener {
	final Audio337462 owner;
	final AudioItem item;

	Audio337462$16(final Audio337462 audioActivity, final AudioItem audioItem) {
		super();
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onSuccess(StreamMetadata md) {
		owner.fetchTrackInfo(item, md);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBad7Html. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBad7Html = html;
		}
	}
}
