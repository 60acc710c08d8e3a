/*
 * Bridges one metadata fetch for an AudioItem back to Audio337443. A successful fetch passes the
 * captured item and the StreamMetadata to onTrackInfoLoaded. A failure may store its url argument
 * in lastBadHtml, depending on the code check below.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337443 audio;
    final AudioItem item;

    Audio337443MetadataTaskCallback(Audio337443 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        audio.onTrackInfoLoaded(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failure text; other failure codes are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
