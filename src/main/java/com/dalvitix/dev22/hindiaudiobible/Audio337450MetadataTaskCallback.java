/*
 * Callback for one metadata fetch on Audio337450. Success goes to showTrackInfo with the captured
 * item. An error with code -3 or -1 stores its first argument in lastInvalidHtml, overwriting any
 * earlier value.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Hands fetched stream metadata for the item captured at creation to the activity.
 */
final class Audio337450MetadataTaskCallback
  implements MetadataFetchTask.Listener
{
  final Audio337450 activity;
  final AudioItem item;

  Audio337450MetadataTaskCallback(Audio337450 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // only these error codes keep the received text
    if ((code == -3) || (code == -1))
      this.activity.lastInvalidHtml = url;
  }
}
