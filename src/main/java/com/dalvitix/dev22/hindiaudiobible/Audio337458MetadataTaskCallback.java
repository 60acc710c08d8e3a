/*
 * Holds the activity and one item for a MetadataFetchTask. On success the callback forwards to
 * activity.showTrackInfo with that item, and errors may leave the URL in activity.lastBadHtmlUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes fetched stream metadata for this item to the activity.
 */
final class Audio337458MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337458 activity;
    /**
     * Item passed with the fetched result.
     */
    final AudioItem item;

    Audio337458MetadataTaskCallback(Audio337458 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastBadHtmlUrl; other codes are ignored.
        if ((code == -3) || (code == -1))
            this.activity.lastBadHtmlUrl = url;
    }
}
