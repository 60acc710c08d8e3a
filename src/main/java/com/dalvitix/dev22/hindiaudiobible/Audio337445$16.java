package com.dalvitix.dev22.hindiaudiobible;

final class Audio337445$16 implements MetadataFetchTask.Listener {
    Audio337445$16(Audio337445 audio337445, AudioItem audioitem) {
        outer = audio337445;
        item = audioitem;
    }

    final Audio337445 outer;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        Audio337445.access$2900(outer, item, streammetadata);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only these two status codes carry a message worth keeping.
        if (i == -3 || i == -1) {
            outer.streamStatusMessage = s;
            return;
        } else {
            return;
        }
    }
}
