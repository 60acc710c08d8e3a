/*
 * Passes a Downloader result for one AudioItem to its owner: a success goes to showTrackInfo, and
 * an error with code -3 or -1 stores its message in lastInvalidHtml.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoCallback implements Downloader.Callback {
  final Audio337423 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio337423 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    owner.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Errors with any other code are ignored.
    if (code == -3 || code == -1) {
      owner.lastInvalidHtml = message;
    }
  }
}
