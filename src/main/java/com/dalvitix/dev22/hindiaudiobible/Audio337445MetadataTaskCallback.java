/*
 * Callback for one metadata fetch on Audio337445. Success hands the captured AudioItem and the
 * StreamMetadata to showTrackInfo, and an error may store its url in lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445MetadataTaskCallback implements MetadataFetchTask.Listener {
    Audio337445MetadataTaskCallback(Audio337445 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two status codes carry a message worth keeping.
        if (code == -3 || code == -1) {
            // A later matching error overwrites this value; for example, -3 followed by -1 leaves
            // the second url.
            outer.lastBadHtml = url;
            return;
        } else {
            return;
        }
    }
}
