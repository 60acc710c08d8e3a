/*
 * Passes a stream metadata fetch result for one item to Audio337429.showTrackInfo; failures can
 * only update lastInvalidUrl, keeping the latest matching URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337429MetadataTaskCallback implements MetadataFetchTask.Listener {
final Audio337429 outer;
final AudioItem item;

Audio337429MetadataTaskCallback(final Audio337429 activity, final AudioItem audioItem) {
    outer = activity;
    item = audioItem;
}

@Override
public final void onMetadataFetched(StreamMetadata result) {
    outer.showTrackInfo(item, result);
}

@Override
public final void onError(String url, int errorCode) {
    // Only codes -3 and -1 record the url as lastInvalidUrl; every other error code is ignored
    // here.
    if (errorCode == -3 || errorCode == -1) {
        outer.lastInvalidUrl = url;
    }
}
}
