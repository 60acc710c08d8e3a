/*
 * Callback for a MetadataFetchTask on Audio337442. Success forwards the item and StreamMetadata to
 * showTrackInfo; failure shows nothing and at most updates lastBadUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337442 audio;
    /**
     * This item is passed to showTrackInfo along with every fetched result.
     */
    final AudioItem item;

    Audio337442MetadataTaskCallback(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata sm) {
        audio.showTrackInfo(item, sm);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL as lastBadUrl; other codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadUrl = url;
        }
    }
}
