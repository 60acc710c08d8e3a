/*
 * Binds one AudioItem to a MetadataFetchTask for Audio41232. Success calls showTrackInfo with that
 * item. Failure can only store the reported url argument in lastBadHtml and never touches the
 * dialogs or the track fields.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41232MetadataTaskCallback implements MetadataFetchTask.Listener {
   final AudioItem item;
   final Audio41232 outer;

   Audio41232MetadataTaskCallback(Audio41232 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadataFetched(StreamMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String url, int httpStatusCode) {
      // Only codes -3 and -1 keep the page text. Other errors leave lastBadHtml unchanged and show
      // nothing.
      if(httpStatusCode == -3 || httpStatusCode == -1) {
         this.outer.lastBadHtml = url;
      }

   }
}
