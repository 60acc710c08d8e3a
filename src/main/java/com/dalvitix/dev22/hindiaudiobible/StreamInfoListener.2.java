/*
 * Callback for a metadata fetch on one audio item: on success the activity plays the item's stream
 * with the fetched metadata; on an error with code -3 or -1 the URL is recorded as the activity's
 * lastInvalidUrl, and other codes are ignored.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class StreamInfoListener implements MetadataFetchTask.Listener
{
    final AudioItem item;
    final Audio41238 activity;

    StreamInfoListener(Audio41238 audio41238, AudioItem audioitem)
    {
        this.activity = audio41238;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata metadata)
    {
        activity.playStream(item, metadata);
    }

    @Override
    public final void onError(final String url, final int responseCode)
    {
        if (responseCode == -3 || responseCode == -1) {
            activity.lastInvalidUrl = url;
        }
    }
}
