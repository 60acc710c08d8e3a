package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoDownloadCallback implements MetadataTask.Callback {
  final Audio41222 activity;
  final AudioItem item;
  TrackInfoDownloadCallback(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void onComplete(DownloadResult downloadResult) {
    Audio41222.access$2900(activity, item, downloadResult);
  }

  @Override
  public final void onMessage(String message, int messageCode) {
    // Only codes -3 and -1 are kept. Each overwrites any earlier metadataError, and all other
    // messages are dropped.
    if (messageCode == -3 || messageCode == -1)
      activity.metadataError = message;
  }
}
