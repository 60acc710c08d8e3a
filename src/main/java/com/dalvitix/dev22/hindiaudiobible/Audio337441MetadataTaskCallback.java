package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441MetadataTaskCallback implements MetadataFetchTask.Listener {
  final Audio337441 this$0;
  final AudioItem val$item;

  Audio337441MetadataTaskCallback(Audio337441 audio, AudioItem item) {
    super();
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onError(String url, int code) {
    // Only error codes -3 and -1 record the URL in lastInvalidInfoUrl. Any other code leaves it
    // unchanged.
    if (code == -3 || code == -1) {
      this.this$0.lastInvalidInfoUrl = url;
    }
  }

  @Override
  public final void onMetadataFetched(StreamMetadata streammetadata) {
    this.this$0.showTrackInfo(this.val$item, streammetadata);
  }
}
