package com.dalvitix.dev22.hindiaudiobible;

/**
 * Hands stream metadata fetched for playlistItem to Audio41231.showTrackInfo.
 */
final class Audio41231TrackInfoFetchListener implements com.dalvitix.dev22.hindiaudiobible.MetadataFetchTask.Listener {

    Audio41231TrackInfoFetchListener(com.dalvitix.dev22.hindiaudiobible.Audio41231 $this, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.$this = $this;
        this.playlistItem = playlistItem;
    }

    @Override
    public final void onMetadataFetched(com.dalvitix.dev22.hindiaudiobible.StreamMetadata metadata) {
        $this.showTrackInfo(playlistItem, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the stream's URL in $this.lastInvalidHtml. All other
        // errors are dropped here.
        if (errorType == -3 || errorType == -1) {
            $this.lastInvalidHtml = html;
        }
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 $this;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
