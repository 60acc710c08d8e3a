/*
 * Success forwards the item and StreamMetadata to Audio337437.showTrackInfo. Failure shows neither
 * a dialog nor a toast, and for the two listed codes the url argument itself is what goes into
 * lastInfoHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Hands a metadata fetch result for the one item it was built with back to Audio337437.
 */
final class Audio337437MetadataTaskCallback implements MetadataFetchTask.Listener
{
    final Audio337437 audio;
    final AudioItem item;

    @Override
    public final void onMetadataFetched(StreamMetadata streamMetadata)
    {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // keep the message only for codes -3 and -1
        if (code == -3 || code == -1)
        {
            // Any other code leaves the previous lastInfoHtml as it was.
            audio.lastInfoHtml = url;
        }
    }

    Audio337437MetadataTaskCallback(Audio337437 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
