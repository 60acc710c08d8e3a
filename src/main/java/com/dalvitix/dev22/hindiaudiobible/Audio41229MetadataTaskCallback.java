/*
 * Ties a MetadataFetchTask result to the AudioItem given at construction. Success calls
 * Audio41229.showTrackInfo with that item. Failure only ever writes the reported url argument into
 * lastBadHtml and leaves the dialogs alone.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes fetched stream metadata to the track info display for one item.
 */
final class Audio41229MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41229 outer;
    final AudioItem item;

    Audio41229MetadataTaskCallback(Audio41229 audio41229, AudioItem audioitem) {
        this.outer = audio41229;
        this.item = audioitem;
    }


    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata) {
        outer.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 keep the text in lastBadHtml. Other codes are dropped.
        if (code == -3 || code == -1)
            outer.lastBadHtml = url;
    }
}
