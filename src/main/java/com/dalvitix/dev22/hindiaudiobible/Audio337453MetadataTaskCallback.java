/*
 * Listener for a MetadataFetchTask bound to one item: a successful fetch hands the StreamMetadata
 * and that item to outer_.showTrackInfo, and an error may record the failing URL in
 * outer_.lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337453MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337453 outer_;
    /**
     * Item passed along with the fetched result.
     */
    final AudioItem item;

    Audio337453MetadataTaskCallback(
            final Audio337453 audio,
            AudioItem item)
    {
        outer_ = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata data)
    {
        outer_.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 keep the URL; other codes are dropped with no
        // further action.
        if(errorCode == -3 || errorCode == -1)
            outer_.lastBadHtml = url;
    }
}
