package com.dalvitix.dev22.hindiaudiobible;

final class StreamMetadataListener implements MetadataFetchTask.Listener
{
   final Audio41239 audio;
   final AudioItem item;

   StreamMetadataListener(final Audio41239 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onMetadataFetched(final StreamMetadata metadata)
   {
      audio.showTrackInfo(item, metadata);
   }
   
   /**
    * Only error codes -3 and -1 keep the stream URL. All other errors are ignored.
    */
   @Override
   public final void onError(final String url, final int code)
   {
      if ((code == -3) || (code == -1))
         audio.lastInvalidHtml = url;
   }
}
