package com.dalvitix.dev22.hindiaudiobible;

final class Audio337439$17
  implements MetadataListener
{
  final Audio337439 audio;
  final AudioItem item;

  Audio337439$17(Audio337439 paramAudio337439, AudioItem paramAudioItem)
  {
    this.audio = paramAudio337439;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Artist, album and year come from the fetched metadata and are blank when it is null; title
    // and description always come from the item.
    if (paramTrackMetadata != null)
    {
      this.audio.trackInfoArtist = paramTrackMetadata.artist;
      this.audio.trackInfoAlbum = paramTrackMetadata.album;
      this.audio.trackInfoYear = paramTrackMetadata.year;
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
    this.audio.populateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoViews();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
