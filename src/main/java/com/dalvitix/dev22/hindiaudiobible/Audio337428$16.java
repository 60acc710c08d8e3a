package com.dalvitix.dev22.hindiaudiobible;

final class Audio337428$16 implements MetadataFetchTask.Listener {
    final Audio337428 outer;
    final AudioItem audioItem;

    Audio337428$16(Audio337428 outer, AudioItem item) {
        this.outer = outer;
        this.audioItem = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata metadata) {
        Audio337428.access$2900(this.outer, this.audioItem, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes record the html. Any other error code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            this.outer.errorHtml = html;
        }

    }
}
