/*
 * Fallback for Audio41232 when metadata for an AudioItem cannot be read. It removes dialog 3 and
 * clears metadataTask and pendingItem. It fills the track info fields from the item with artist,
 * album, year and shoutcast blank, resets the scroll and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41232AssetErrorRunnable implements Runnable {
   final AudioItem item;
   final Audio41232 outer;

   Audio41232AssetErrorRunnable(Audio41232 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same dialog flow as the metadata listener, but only the item's own title and
      // description are shown.
      this.outer.removeDialog(3);
      // Both references are cleared before dialog 2 opens.
      this.outer.metadataTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      // The label records that track info came from the error path.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
