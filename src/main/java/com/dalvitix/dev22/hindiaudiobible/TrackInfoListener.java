/*
 * Fills the owner's track info for one AudioItem from received TrackMetadata and opens dialog 2.
 * Title and description always come from the item, while artist, album and year come from the
 * metadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoListener implements MetadataListener {
  final Audio337423 owner;
  final AudioItem item;
  
  TrackInfoListener(Audio337423 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata info) {
    owner.removeDialog(3);
    owner.hideTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    // Null metadata blanks those three fields just as the fallback does, but the analytics label
    // below still reads MediaMetadata.
    if (info != null) {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.refreshTrackInfoLayout();
    owner.showingTrackInfo = true;
    owner.updateTrackInfoVisibility();
    owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
