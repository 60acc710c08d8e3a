/*
 * Connects one metadata fetch for an AudioItem to Audio337444. Success forwards the
 * StreamMetadata, together with the item captured at construction, to showTrackInfo. An error goes
 * through the code check in onError.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337444MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337444 outer;
    final AudioItem item;

    Audio337444MetadataTaskCallback(Audio337444 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastInvalidHtml = url;
        }
    }
}
