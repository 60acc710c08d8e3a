/*
 * Receives the metadata of one item for an Audio41239 activity and shows it. Dialog 3 closes,
 * pendingTask and pendingItem are cleared, and the item and metadata fill the track-info fields.
 * Dialog 2 then opens with a MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41239TrackMetadataListener implements MetadataListener
{
   final Audio41239 audio;
   final AudioItem item;

   Audio41239TrackMetadataListener(final Audio41239 activity, final AudioItem item)
   {
      audio = activity;
      this.item = item;
   }

   /**
    * Artist, album and year are blanked when no metadata came. Info is saved before the flag is
    * set and dialog 2 is shown.
    */
   @Override
   public final void onMetadata(final TrackMetadata metadata)
   {
      audio.removeDialog(3);
      // Cleared first, since the task has delivered its result.
      audio.pendingTask = null;
      audio.trackInfoTitle = item.title;
      if (metadata != null)
      {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoYear = metadata.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // This path never has shoutcast text.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.pendingItem = null;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
