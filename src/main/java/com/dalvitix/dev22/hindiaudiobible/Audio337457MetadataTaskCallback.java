package com.dalvitix.dev22.hindiaudiobible;

final class Audio337457MetadataTaskCallback
  implements MetadataFetchTask.Listener
{
  final Audio337457 outer;
  final AudioItem item;

  Audio337457MetadataTaskCallback(Audio337457 paramAudio337457, AudioItem paramAudioItem)
  {
    outer = paramAudio337457;
    item = paramAudioItem;
  }

  @Override
  public final void onMetadataFetched(StreamMetadata paramStreamMetadata)
  {
    outer.showTrackInfo(item, paramStreamMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text in lastBadHtml. Other errors are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      outer.lastBadHtml = paramString;
  }
}
