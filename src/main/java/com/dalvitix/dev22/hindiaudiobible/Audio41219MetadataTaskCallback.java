/*
 * Listener holding Audio41219 and one AudioItem for a MetadataFetchTask; the success callback
 * forwards the item and result to showTrackInfo, and the error callback updates only lastBad7Html.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219MetadataTaskCallback implements MetadataFetchTask.Listener
{

    @Override
    public final void onMetadataFetched(StreamMetadata metadata)
    {
        outer.showTrackInfo(audioItem, metadata);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the address for the activity; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            // A later qualifying error overwrites the URL stored by an earlier one.
            outer.lastBad7Html = url;
        }
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219MetadataTaskCallback(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
