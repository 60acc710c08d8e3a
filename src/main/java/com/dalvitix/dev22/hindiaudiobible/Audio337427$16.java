/*
 * Listener for one item: it hands fetched stream metadata to applyStreamMetadata, and it stores
 * the error message on the outer object only for codes -3 and -1, ignoring other codes.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337427$16
  implements MetadataFetchTask.Listener
{
  final Audio337427 outer;
  final AudioItem item;

  Audio337427$16(Audio337427 paramAudio337427, AudioItem paramAudioItem)
  {
    outer = paramAudio337427;
    item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      outer.errorMessage = paramString;
  }
  
  @Override
  public final void onResult(StreamMetadata paramStreamMetadata)
  {
    Audio337427.applyStreamMetadata(outer, item, paramStreamMetadata);
  }
}
