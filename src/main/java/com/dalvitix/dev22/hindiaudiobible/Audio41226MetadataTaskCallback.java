/*
 * Holds one AudioItem, so whichever result MetadataFetchTask delivers is tied to that item.
 * Success reaches showTrackInfo with the item. Failure may only touch lastBadInfoUrl and never the
 * track fields or dialogs.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Routes stream metadata results for one item back to its Audio41226 owner.
 */
final class Audio41226MetadataTaskCallback implements MetadataFetchTask.Listener {

    final Audio41226 owner;
    final AudioItem item;

    Audio41226MetadataTaskCallback(Audio41226 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadInfoUrl unchanged.
        if (code == -3 || code == -1) {
            owner.lastBadInfoUrl = url;
        }
    }
}
