/*
 * Callback for a MetadataFetchTask on Audio337436. Success passes the item and StreamMetadata to
 * showTrackInfo; failure touches only lastBadUrl and never the track info fields or the dialogs.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Listener tied to one AudioItem, which is passed with the metadata to the owner for display.
 */
final class Audio337436MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337436 owner;
    final AudioItem item;

    Audio337436MetadataTaskCallback(Audio337436 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        // The metadata is passed on with no null check here.
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only error codes -3 and -1 record the URL in lastBadUrl. Other codes are ignored.
        if(code == -3 || code == -1)
            owner.lastBadUrl = url;
    }

}
