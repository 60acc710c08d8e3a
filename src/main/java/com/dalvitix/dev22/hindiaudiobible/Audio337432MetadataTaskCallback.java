/*
 * MetadataFetchTask.Listener bound to one AudioItem for the Audio337432 activity: a fetched
 * StreamMetadata goes to showTrackInfo together with that item.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337432MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337432 activity;
    final AudioItem item;

    Audio337432MetadataTaskCallback(Audio337432 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streamMetadata) {
        // The result is passed as given, so a null StreamMetadata also reaches showTrackInfo.
        activity.showTrackInfo(item, streamMetadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 keep the URL in lastBadPageHtml; other codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadPageHtml = url;
    }
}
