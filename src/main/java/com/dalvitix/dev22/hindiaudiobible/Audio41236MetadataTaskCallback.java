/*
 * Listener of an Audio41236 activity's MetadataFetchTask. On success it calls showTrackInfo; on an
 * error it may store the url in lastCheckedUrl and does nothing else.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Bound to one item. Fetched metadata is passed back to the activity together with that item.
 */
final class Audio41236MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41236 audio;
    final AudioItem item;

    Audio41236MetadataTaskCallback(Audio41236 audio41236, AudioItem audioitem) {
        audio = audio41236;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        // The item bound at construction is passed, whatever the activity has selected since.
        audio.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL. Other codes are ignored.
        if (code == -3 || code == -1)
            audio.lastCheckedUrl = url;
    }
}
