/*
 * Callback for a MetadataFetchTask on Audio337439. Success passes the item and StreamMetadata to
 * loadTrackInfo, where the callbacks of the other Audio classes call showTrackInfo; failure can
 * only update lastInvalidInfoUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337439MetadataTaskCallback
  implements MetadataFetchTask.Listener
{
  final Audio337439 audio;
  final AudioItem item;

  Audio337439MetadataTaskCallback(Audio337439 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata metadata)
  {
    this.audio.loadTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String trackInfoUrl, int errorCode)
  {
    // Only these two codes store the URL in lastInvalidInfoUrl; any other error code is ignored
    // here.
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.audio.lastInvalidInfoUrl = trackInfoUrl;
      return;
    }
  }
}
