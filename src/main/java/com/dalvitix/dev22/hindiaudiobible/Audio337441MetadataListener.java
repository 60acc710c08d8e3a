/*
 * Handles a TrackMetadata result for one AudioItem on Audio337441. metadataTask is cleared at
 * once. The title and description come from the item, artist, album and year come from the
 * metadata, and shoutcast is blanked. Then the scroll is reset, showingTrackInfo is set and
 * pendingItem is cleared before dialog 2 opens and a MediaMetadata event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441MetadataListener implements MetadataListener {
  final Audio337441 audio;
  final AudioItem item;

  Audio337441MetadataListener(Audio337441 audio, AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // When no metadata is found, artist, album and year are cleared, so values from the previous
    // track never show.
    if (trackmetadata != null) {
      // Copied without per-field null checks.
      this.audio.trackInfoArtist = trackmetadata.artist;
      this.audio.trackInfoAlbum = trackmetadata.album;
      this.audio.trackInfoYear = trackmetadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingItem = null;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
