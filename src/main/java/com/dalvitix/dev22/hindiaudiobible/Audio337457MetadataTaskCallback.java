/*
 * Listener bound to one item for a MetadataFetchTask: success forwards the StreamMetadata with
 * that item to outer.showTrackInfo, and onError may store the URL in outer.lastBadHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337457MetadataTaskCallback
  implements MetadataFetchTask.Listener
{
  final Audio337457 outer;
  final AudioItem item;

  Audio337457MetadataTaskCallback(Audio337457 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata metadata)
  {
    outer.showTrackInfo(item, metadata);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
    if ((code == -3) || (code == -1))
      outer.lastBadHtml = url;
  }
}
