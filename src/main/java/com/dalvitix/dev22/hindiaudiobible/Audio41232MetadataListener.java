/*
 * Shows Audio41232's track info dialog once TrackMetadata arrives for one AudioItem. Title and
 * description always come from the item, and artist, album and year from the metadata when
 * present. metadataTask is released at once and pendingItem only just before dialog 2 opens, after
 * which an analytics event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41232MetadataListener implements MetadataListener {
   final AudioItem item;
   final Audio41232 outer;

   Audio41232MetadataListener(Audio41232 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.outer.removeDialog(3);
      this.outer.metadataTask = null;
      this.outer.trackInfoTitle = this.item.title;
      // Missing metadata gives empty strings, not null, for artist, album and year.
      if (metadata != null) {
         this.outer.trackInfoArtist = metadata.artist;
         this.outer.trackInfoAlbum = metadata.album;
         this.outer.trackInfoYear = metadata.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The shoutcast field is always blank on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The scroll offset restarts at 0 for every track shown.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingItem = null;
      this.outer.showDialog(2);
      // This label separates this path from the AssetFileDescriptor error path in analytics.
      Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
