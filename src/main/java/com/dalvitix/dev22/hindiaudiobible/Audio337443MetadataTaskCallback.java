package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337443 this$0;
    final AudioItem val$item;

    Audio337443MetadataTaskCallback(Audio337443 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        this$0.onTrackInfoLoaded(val$item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the failure text; other failure codes are ignored.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = url;
        }
    }
}
