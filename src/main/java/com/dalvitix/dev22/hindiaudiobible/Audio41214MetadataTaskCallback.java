/*
 * Listener given to a MetadataFetchTask for one AudioItem: a successful fetch goes straight to
 * Audio41214.showTrackInfo with that item, and errors only ever update lastLoadedUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41214MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41214 audio;
    final AudioItem item;

    Audio41214MetadataTaskCallback(Audio41214 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        // The result is not checked here; showTrackInfo gets it as delivered.
        this.audio.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 record the path. Any other error leaves lastLoadedUrl unchanged.
     */
    @Override
    public final void onError(String path, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            this.audio.lastLoadedUrl = path;
        }
    }
}
