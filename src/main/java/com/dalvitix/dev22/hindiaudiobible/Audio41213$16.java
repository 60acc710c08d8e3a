package com.dalvitix.dev22.hindiaudiobible;

final class Audio41213$16 implements MetadataFetchTask.Listener {
    final Audio41213 audio;
    final AudioItem item;

    Audio41213$16(Audio41213 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        Audio41213.access$2900(audio, item, streammetadata);
    }

    @Override
    public final void onStatus(String url, int statusCode) {
        // Only status codes -3 and -1 record the URL in lastInvalidInfoUrl; all other codes are
        // ignored.
        if (statusCode == -3 || statusCode == -1)
            audio.lastInvalidInfoUrl = url;
    }
}
