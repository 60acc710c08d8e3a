/*
 * Callback for a MetadataFetchTask on Audio337441. A fetched StreamMetadata is passed with the
 * bound item to showTrackInfo, and an error can change only lastInvalidInfoUrl, showing no dialog
 * or toast.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337441MetadataTaskCallback implements MetadataFetchTask.Listener {
  final Audio337441 audio;
  final AudioItem item;

  Audio337441MetadataTaskCallback(Audio337441 audio, AudioItem item) {
    super();
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String url, int code) {
    // Only error codes -3 and -1 record the URL in lastInvalidInfoUrl. Any other code leaves it
    // unchanged.
    if (code == -3 || code == -1) {
      this.audio.lastInvalidInfoUrl = url;
    }
  }

  @Override
  public final void onMetadataFetched(StreamMetadata streammetadata) {
    this.audio.showTrackInfo(this.item, streammetadata);
  }
}
