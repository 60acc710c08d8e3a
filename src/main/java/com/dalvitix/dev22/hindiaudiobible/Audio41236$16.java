package com.dalvitix.dev22.hindiaudiobible;

/**
 * Bound to one item. Fetched metadata is passed back to the activity together with that item.
 */
final class Audio41236$16 implements MetadataFetchTask.Listener {
    final Audio41236 audio;
    final AudioItem item;

    Audio41236$16(Audio41236 audio41236, AudioItem audioitem) {
        audio = audio41236;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        Audio41236.access$2900(audio, item, streammetadata);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only these two codes record the URL. Other codes are ignored.
        if (code == -3 || code == -1)
            audio.lastCheckedUrl = url;
    }
}
