package com.dalvitix.dev22.hindiaudiobible;

/**
 * Hands stream metadata fetched for playlistItem to Audio41231.showTrackInfo.
 */
final class TrackInfoFetchListener implements com.dalvitix.dev22.hindiaudiobible.MetadataFetchTask.Listener {

    TrackInfoFetchListener(com.dalvitix.dev22.hindiaudiobible.Audio41231 $this, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.$this = $this;
        this.playlistItem = playlistItem;
    }

    @Override
    public final void onFetched(com.dalvitix.dev22.hindiaudiobible.StreamMetadata metadata) {
        com.dalvitix.dev22.hindiaudiobible.Audio41231.showTrackInfo($this, playlistItem, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the returned html in $this.mLastInvalidHtml. All other
        // errors are dropped here.
        if (errorType == -3 || errorType == -1) {
            $this.mLastInvalidHtml = html;
        }
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 $this;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
