/*
 * Callback for one metadata fetch on Audio337451. Success passes the captured AudioItem and the
 * StreamMetadata to showTrackInfo, and an error goes through the code check in onError.
 */
package com.dalvitix.dev22.hindiaudiobible;

/** Receives the result of the stream metadata request for a track. */
final class Audio337451MetadataTaskCallback implements MetadataFetchTask.Listener {

    final Audio337451 activity;

    final AudioItem item;

    Audio337451MetadataTaskCallback(Audio337451 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        // The item comes from construction, so each callback serves only the item it was built
        // for.
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the URL in lastBad7Html. Any other code is dropped and no
        // dialog is shown.
        if (code == -3 || code == -1) {
            activity.lastBad7Html = url;
        }
    }

}
