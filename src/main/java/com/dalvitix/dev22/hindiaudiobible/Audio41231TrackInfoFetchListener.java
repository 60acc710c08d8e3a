/*
 * Tied to one playlistItem at construction, so whatever MetadataFetchTask reports is matched to
 * that item on Audio41231. A successful fetch goes straight to showTrackInfo. A failure never
 * opens or closes a dialog and can only overwrite lastInvalidHtml with the URL passed in.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Hands stream metadata fetched for playlistItem to Audio41231.showTrackInfo.
 */
final class Audio41231TrackInfoFetchListener implements com.dalvitix.dev22.hindiaudiobible.MetadataFetchTask.Listener {

    Audio41231TrackInfoFetchListener(com.dalvitix.dev22.hindiaudiobible.Audio41231 audio, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.audio = audio;
        this.playlistItem = playlistItem;
    }

    @Override
    public final void onMetadataFetched(com.dalvitix.dev22.hindiaudiobible.StreamMetadata metadata) {
        audio.showTrackInfo(playlistItem, metadata);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 keep the stream's URL in audio.lastInvalidHtml. All other
        // errors are dropped here.
        if (errorType == -3 || errorType == -1) {
            audio.lastInvalidHtml = url;
        }
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 audio;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
