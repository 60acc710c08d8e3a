/*
 * Routes MetadataFetchTask results for one item back to outer: onMetadataFetched forwards to
 * outer.showTrackInfo with the captured item, and onError stores the URL in outer.lastBad7Html for
 * two specific codes.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Receives the stream metadata fetched for a track and records fetch errors.
 */
final class Audio337455MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337455 outer;

    /**
     * The item is captured here so that the metadata callback shows info for the track it was
     * fetched for.
     */
    Audio337455MetadataTaskCallback(final Audio337455 outer, final AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
	outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
	// Only codes -1 and -3 store the URL on outer.lastBad7Html. Any other code is ignored.
	switch (code) {
	case -1:
	case -3:
	    outer.lastBad7Html = url;
	    break;
	}
    }

    /**
     * Set once in the constructor and read only by onMetadataFetched.
     */
    private final AudioItem item;
}
