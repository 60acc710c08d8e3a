/*
 * Turns a TrackMetadata result for one AudioItem into Audio337439's track info state, shows dialog
 * 2 and logs a MediaMetadata event. trackInfoTask is cleared at the start and pendingAudioItem
 * only after showingTrackInfo is set, so both are null when showDialog runs.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337439MetadataListener
  implements MetadataListener
{
  final Audio337439 audio;
  final AudioItem item;

  Audio337439MetadataListener(Audio337439 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album and year come from the fetched metadata and are blank when it is null; title
    // and description always come from the item.
    if (metadata != null)
    {
      // Copied without a per-field null check.
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always blank on this path.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Reset to 0 for each newly shown track.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.pendingAudioItem = null;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
