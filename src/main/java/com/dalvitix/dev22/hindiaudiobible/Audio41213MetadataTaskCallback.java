/*
 * MetadataFetchTask listener bound to one item on audio: a successful fetch calls
 * audio.showTrackInfo with that item and the StreamMetadata, and onError may keep the URL in
 * audio.lastInvalidInfoUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41213MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41213 audio;
    /**
     * Item passed along with the fetched result.
     */
    final AudioItem item;

    Audio41213MetadataTaskCallback(Audio41213 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastInvalidInfoUrl; all other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1)
            audio.lastInvalidInfoUrl = url;
    }
}
