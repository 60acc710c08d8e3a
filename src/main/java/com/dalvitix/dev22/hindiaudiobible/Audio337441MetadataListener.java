package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441MetadataListener implements MetadataListener {
  final Audio337441 this$0;
  final AudioItem val$item;

  Audio337441MetadataListener(Audio337441 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    // When no metadata is found, artist, album and year are cleared, so values from the previous
    // track never show.
    if (trackmetadata != null) {
      this.this$0.trackInfoArtist = trackmetadata.artist;
      this.this$0.trackInfoAlbum = trackmetadata.album;
      this.this$0.trackInfoYear = trackmetadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
