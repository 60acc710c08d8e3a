package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoFallbackTask implements Runnable {
  final Audio41222 activity;
  final AudioItem item;
  TrackInfoFallbackTask(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Audio41222.access$4500(activity);
    // Same dialog as the metadata path, but with only the title and description from the item.
    // Here access$4700 runs before the fields are set.
    Audio41222.access$4700(activity);

    // Get standard info from the AudioItem.
    activity.infoTitle = item.title;

    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;

    Audio41222.access$4300(activity);
    activity.trackInfoShown = true;
    activity.showDialog(2);

    // Report this event.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
