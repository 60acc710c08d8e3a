/*
 * Shows the owner's track info for one AudioItem using only the item's title and description, with
 * the artist, album, year and shoutcast fields blanked. It then opens dialog 2 and logs an
 * analytics event labelled as the error path.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoFallback implements Runnable {
  final Audio337423 owner;
  final AudioItem item;

  TrackInfoFallback(Audio337423 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    owner.hideTrackInfoProgress();
    owner.updateTrackInfoVisibility();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoLayout();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
