/*
 * Routes a stream metadata fetch for one item back to Audio337428: a result goes to showTrackInfo
 * with that item, and a matching failure stores its URL in lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428MetadataTaskCallback(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.audioItem, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record the URL in lastBadHtml. Any other error code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            // Only the latest matching URL is kept.
            this.outer.lastBadHtml = url;
        }

    }
}
