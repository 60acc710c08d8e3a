/*
 * Passes a stream metadata fetch back to the activity: metadata is shown as track info for the
 * item, and the HTML of responses with code -3 or -1 is kept in lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackDownloadListener implements StreamMetadataFetcher.Listener
{
    final Audio337446 activity;
    final AudioItem item;

    TrackDownloadListener(Audio337446 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamMetadata(StreamMetadata data)
    {
        activity.showStreamTrackInfo(item, data);
    }

    @Override
    public final void onResponse(String html, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
            activity.lastBadHtml = html;
    }
}
