/*
 * Listener of an Audio41237 activity's MetadataFetchTask, made for one item: fetched stream
 * metadata is shown through showTrackInfo, while errors give the user no feedback from here.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Bound to one item, so the metadata is handed back to owner together with that item.
 */
final class Audio41237MetadataTaskCallback implements MetadataFetchTask.Listener {

    Audio41237MetadataTaskCallback(Audio41237 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streamMetadata)
    {
        // This receives StreamMetadata, not the TrackMetadata of MetadataListener; showTrackInfo
        // does the rest.
        owner.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only these two codes record the URL as the last invalid track; other errors are ignored.
        if(code == -3 || code == -1)
            owner.lastInvalidTrackUrl = url;
    }

    final Audio41237 owner;
    final AudioItem item;
}
