/*
 * Listener given to a MetadataFetchTask for Audio41223 and one AudioItem: a fetched result goes
 * straight to showTrackInfo with that item, and errors can only update lastInvalidPage.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41223MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41223 audio;
    final AudioItem item;

    Audio41223MetadataTaskCallback(Audio41223 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        // No null check is made on the result here.
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only codes -3 and -1 record the url in lastInvalidPage. All other error codes are
        // ignored.
        if ((errorType == -3) || (errorType == -1))
            this.audio.lastInvalidPage = url;
    }
}
