package com.dalvitix.dev22.hindiaudiobible;

/**
 * Holds the AudioItem it was created for, so metadata is shown against that item.
 */
final class Audio41224$16 implements MetadataFetchTask.Listener {

    final Audio41224 outer;

    private final AudioItem item;

    Audio41224$16(Audio41224 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onStreamMetadata(StreamMetadata metadata) {
        this.outer.updateMetadataDisplay(this.item, metadata);
    }

    @Override
    public void onError(String url, int errorCode) {
        // Remember the URL for these error codes
        if (errorCode == -3 ||
            errorCode == -1) {
            this.outer.lastCheckedUrl = url;
        }
    }

}
