/*
 * Fallback for Audio337441 that shows dialog 2 from one AudioItem without metadata. It removes
 * dialog 3, clears metadataTask and pendingItem, fills the track info fields, resets the scroll,
 * sets showingTrackInfo and then shows the dialog, logging an event labelled as the
 * AssetFileDescriptor error path.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441AssetErrorRunnable implements Runnable {
  final Audio337441 audio;
  /**
   * Only the title and description are read from it.
   */
  final AudioItem item;

  Audio337441AssetErrorRunnable(Audio337441 audio, AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    // This fallback shows only the item's title and description. Every other field is cleared so
    // an earlier track's values do not remain.
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    // Here pendingItem is cleared before the fields are set; in the metadata path it is cleared
    // after.
    this.audio.pendingItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
