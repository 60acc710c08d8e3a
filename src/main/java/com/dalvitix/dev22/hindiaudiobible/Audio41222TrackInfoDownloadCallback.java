/*
 * MetadataFetchTask listener tied to Audio41222 and one AudioItem; success hands the item and
 * result to showTrackInfo with no check of the result, and both fields are final, so one instance
 * serves one item.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41222TrackInfoDownloadCallback implements MetadataFetchTask.Listener {
  final Audio41222 activity;
  final AudioItem item;
  Audio41222TrackInfoDownloadCallback(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata downloadResult) {
    activity.showTrackInfo(item, downloadResult);
  }

  @Override
  public final void onError(String url, int code) {
    // Only codes -3 and -1 are kept. Each overwrites any earlier lastBadHtml, and all other
    // messages are dropped.
    if (code == -3 || code == -1)
      activity.lastBadHtml = url;
  }
}
