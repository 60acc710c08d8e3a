/*
 * Passes a metadata fetch result for one item to the activity's fetchTrackInfo; on error it keeps
 * the message as the activity's track info error only when the code is -3 or -1.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337460$16 implements MetadataFetchTask.Listener {
    final Audio337460 activity;
    final AudioItem item;

    Audio337460$16(Audio337460 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata) {
        this.activity.fetchTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.trackInfoError = message;
        }

    }
}
