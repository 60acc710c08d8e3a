/*
 * Handles the result of a metadata fetch for one audio item: on success it passes the item and
 * metadata to showTrackInfo, and on error types -3 or -1 it keeps the error detail in
 * lastInvalidHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41228$16
        implements MetadataFetchTask.Listener {

    final Audio41228 outer;
    final AudioItem audioItem;

    Audio41228$16(Audio41228 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onSuccess(StreamMetadata streamMetadata) {
        Audio41228.showTrackInfo(outer, audioItem, streamMetadata);
    }

    @Override
    public final void onError(String errorDetail, int errorType) {
        // Other error types are ignored and leave lastInvalidHtml unchanged.
        if ((errorType == -3) || (errorType == -1))
            outer.lastInvalidHtml = errorDetail;
    }
}
