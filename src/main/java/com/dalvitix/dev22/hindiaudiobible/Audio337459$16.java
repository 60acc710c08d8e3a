package com.dalvitix.dev22.hindiaudiobible;

/**
 * Metadata fetch listener bound to one audio item.
 */
final class Audio337459$16 implements MetadataFetchTask.Listener {
    final Audio337459 audio;
    final AudioItem item;

    Audio337459$16(Audio337459 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onSuccess(StreamMetadata streammetadata) {
        Audio337459.access$2900(audio, item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the URL in lastBadHtmlUrl; other codes are ignored.
        if(i == -3 || i == -1) {
            audio.lastBadHtmlUrl = s;
            return;
        } else {
            return;
        }
    }
}
