/*
 * Routes the outcome of a stream metadata fetch for one item: success calls showTrackInfoDialog on
 * Audio337424, and failure may record the URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337424MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337424 audio;
    final AudioItem item;
    Audio337424MetadataTaskCallback(final Audio337424 audio_, final AudioItem item_) {
        this.audio = audio_;
        this.item = item_;
    }
    
    @Override
    public final void onMetadataFetched(final StreamMetadata streamMetadata) {
        // The item captured at construction is passed along, so the dialog describes the item the
        // fetch was started for.
        audio.showTrackInfoDialog(item, streamMetadata);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the page URL. Other error codes leave lastHtmlUrl unchanged.
        if (code == -3 || code == -1) {
            audio.lastHtmlUrl = url;
        }
    }
}
