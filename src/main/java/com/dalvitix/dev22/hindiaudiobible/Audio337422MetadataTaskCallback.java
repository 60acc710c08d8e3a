/*
 * Bridges a stream metadata fetch for one item back to the activity: a result goes to
 * showTrackInfo with the item, and a failure only records its URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Forwards fetched stream metadata for this item to the activity.
 */
final class Audio337422MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337422 audio;
    final AudioItem item;

    Audio337422MetadataTaskCallback(Audio337422 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata track) {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. All others are dropped.
        switch (code) {
            case -3:
            case -1:
                // Each matching error overwrites lastBadHtml, so it holds only the most recent
                // such URL.
                this.audio.lastBadHtml = url;
                break;
        }
    }

}
