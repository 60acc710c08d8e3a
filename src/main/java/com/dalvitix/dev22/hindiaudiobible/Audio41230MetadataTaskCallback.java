/*
 * Binds one AudioItem to a MetadataFetchTask for Audio41230, so a successful fetch calls
 * showTrackInfo for that same item. A failure never touches the dialogs or track fields, only
 * lastBadHtmlUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows stream metadata for the item. On error, only codes -3 and -1 record the URL, and all other
 * codes are ignored.
 */
final class Audio41230MetadataTaskCallback implements MetadataFetchTask.Listener {
	final Audio41230 outer;
	final AudioItem item;

    Audio41230MetadataTaskCallback(final Audio41230 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

	@Override
	public final void onMetadataFetched(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtmlUrl = url;
		}
	}
}
