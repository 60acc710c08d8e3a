package com.dalvitix.dev22.hindiaudiobible;

final class Audio337424$16 implements MetadataFetchTask.Listener {
    final Audio337424 audio;
    final AudioItem item;
    Audio337424$16(final Audio337424 audio_, final AudioItem item_) {
        this.audio = audio_;
        this.item = item_;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio337424.access$2900(audio, item, streamMetadata);
    }
    
    @Override
    public final void onError(final String htmlUrl, final int n) {
        // Only codes -3 and -1 record the page URL. Other error codes leave lastHtmlUrl unchanged.
        if (n == -3 || n == -1) {
            audio.lastHtmlUrl = htmlUrl;
        }
    }
}
