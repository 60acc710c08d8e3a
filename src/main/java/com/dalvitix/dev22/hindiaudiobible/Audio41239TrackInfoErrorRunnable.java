/*
 * Fallback for an Audio41239 activity when a track's metadata cannot be read. run clears
 * pendingTask and pendingItem and shows dialog 2 with only the item's title and description,
 * blanking the other fields. It also logs an analytics error event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41239TrackInfoErrorRunnable implements Runnable
{
   final Audio41239 audio;
   final AudioItem item;
   
   Audio41239TrackInfoErrorRunnable(final Audio41239 activity, final AudioItem item)
   {
      audio = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.pendingTask = null;
      audio.pendingItem = null;
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
