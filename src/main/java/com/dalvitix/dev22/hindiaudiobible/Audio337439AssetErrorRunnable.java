/*
 * Fallback runnable for Audio337439. It removes dialog 3, nulls trackInfoTask and
 * pendingAudioItem, and fills the track info fields with the item's title and description and
 * blank strings. It then shows dialog 2 and logs an AssetFileDescriptor error event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when the track could not be read: opens the same dialog id as Audio337439MetadataListener, filled
 * only from the item's title and description.
 */
final class Audio337439AssetErrorRunnable implements Runnable {
  @Override
  public final void run() {
	this.audio.removeDialog(3);
	this.audio.trackInfoTask = null;
    this.audio.pendingAudioItem = null;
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
  
Audio337439AssetErrorRunnable(Audio337439 audio, AudioItem item) {
	this.audio = audio;
	this.item = item;
	
}
  /**
   * Both fields are set once by the constructor and read only in run.
   */
  final Audio337439 audio;
final AudioItem item;
}
