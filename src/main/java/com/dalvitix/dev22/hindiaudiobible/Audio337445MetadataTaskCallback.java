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
    public final void onError(String s, int i) {
        // Only these two status codes carry a message worth keeping.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
            return;
        } else {
            return;
        }
    }
}
