package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441AssetErrorRunnable implements Runnable {
  final Audio337441 this$0;
  final AudioItem val$item;

  Audio337441AssetErrorRunnable(Audio337441 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // This fallback shows only the item's title and description. Every other field is cleared so
    // an earlier track's values do not remain.
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    // Here pendingItem is cleared before the fields are set; in the metadata path it is cleared
    // after.
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
