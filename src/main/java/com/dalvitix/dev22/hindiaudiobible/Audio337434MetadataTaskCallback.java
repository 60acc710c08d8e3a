/*
 * Links a MetadataFetchTask for one AudioItem back to Audio337434. A successful StreamMetadata
 * goes with that item to showTrackInfo; an error shows nothing and can only change
 * lastInvalidTrackInfo.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337434MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337434 outer;
    final AudioItem ai;

    Audio337434MetadataTaskCallback(Audio337434 outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        outer.showTrackInfo(ai, metadata);
    }

    /**
     * Only codes -3 and -1 record the URL. Other codes leave lastInvalidTrackInfo
     * unchanged.
     */
    @Override
    public final void onError(String url, int code) {
        if ((code == -3
            || (code == -1))) {
            outer.lastInvalidTrackInfo = url;
        }
    }
}
