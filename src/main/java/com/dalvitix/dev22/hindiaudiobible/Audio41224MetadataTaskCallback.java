/*
 * Forwards the outcome of a MetadataFetchTask for one AudioItem to its Audio41224. Fetched stream
 * metadata goes to showTrackInfo with that item, and some failures leave their URL in
 * lastCheckedUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Holds the AudioItem it was created for, so metadata is shown against that item.
 */
final class Audio41224MetadataTaskCallback implements MetadataFetchTask.Listener {

    final Audio41224 outer;

    private final AudioItem item;

    Audio41224MetadataTaskCallback(Audio41224 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadataFetched(StreamMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    /**
     * Any code besides -3 and -1 is ignored, so lastCheckedUrl keeps its earlier value.
     */
    @Override
    public void onError(String url, int errorCode) {
        // Remember the URL for these error codes
        if (errorCode == -3 ||
            errorCode == -1) {
            this.outer.lastCheckedUrl = url;
        }
    }

}
