/*
 * Connects a MetadataFetchTask to audio for one item: a successful fetch calls audio.showTrackInfo
 * with that item and the StreamMetadata, and onError may store the URL in audio.lastBad7Html.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Metadata fetch listener bound to one audio item.
 */
final class Audio337459MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337459 audio;
    /**
     * Item passed to showTrackInfo with the fetched data.
     */
    final AudioItem item;

    Audio337459MetadataTaskCallback(Audio337459 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the URL in lastBad7Html; other codes are ignored.
        if(code == -3 || code == -1) {
            audio.lastBad7Html = url;
            return;
        } else {
            return;
        }
    }
}
