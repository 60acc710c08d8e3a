package com.dalvitix.dev22.hindiaudiobible;

/**
 * Forwards fetched stream metadata for this item to the activity.
 */
final class Audio337422MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337422 this$0;
    final AudioItem val$item;

    Audio337422MetadataTaskCallback(Audio337422 audio, AudioItem ai) {
        super();
        this.this$0 = audio;
        this.val$item = ai;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata track) {
        this.this$0.showTrackInfo(this.val$item, track);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBadHtml. All others are dropped.
        switch (code) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = url;
                break;
        }
    }

}
