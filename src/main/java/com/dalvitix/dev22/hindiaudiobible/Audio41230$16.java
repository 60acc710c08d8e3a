package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows stream metadata for the item. On error, only codes -3 and -1 record the URL, and all other
 * codes are ignored.
 */
final class Audio41230$16 implements MetadataFetchTask.Listener {
	final Audio41230 outer;
	final AudioItem item;

    Audio41230$16(final Audio41230 context, final AudioItem aiFragment) {
        outer = context;
        item = aiFragment;
    }

	@Override
	public final void onStreamMetadata(StreamMetadata track) {
		Audio41230.showTrackInfo(outer, item, track);
	}

	@Override
	public final void onError(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			outer.lastBadHtmlUrl = url;
		}
	}
}
