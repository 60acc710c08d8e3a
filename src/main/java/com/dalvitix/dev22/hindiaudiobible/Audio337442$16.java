package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442$16 implements MetadataFetchTask.Listener {
    final Audio337442 audio;
    final AudioItem item;

    Audio337442$16(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata sm) {
        Audio337442.access$2900(audio, item, sm);
    }

    @Override
    public final void onError(String url, int warning) {
        // Only warning codes -3 and -1 record the URL as lastBadUrl; other warnings are ignored.
        if (warning == -3 || warning == -1) {
            audio.lastBadUrl = url;
        }
    }
}
