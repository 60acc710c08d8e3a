package com.dalvitix.dev22.hindiaudiobible;

final class Audio41232$18 implements Runnable {
   final AudioItem item;
   final Audio41232 outer;

   Audio41232$18(Audio41232 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      // This is the same dialog flow as the metadata listener, but only the item's own title and
      // description are shown.
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.refreshTrackInfoDisplay();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
      // The label records that track info came from the error path.
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
