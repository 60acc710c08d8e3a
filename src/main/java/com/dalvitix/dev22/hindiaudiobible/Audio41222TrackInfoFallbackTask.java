/*
 * Runnable that removes dialog 3, clears infoTask and pendingItem, fills Audio41222's trackInfo
 * fields from one AudioItem with empty metadata, then opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41222TrackInfoFallbackTask implements Runnable {
  final Audio41222 activity;
  final AudioItem item;
  Audio41222TrackInfoFallbackTask(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.infoTask = null;
    // Same dialog as the metadata path, but with only the title and description from the item.
    // Here pendingItem is cleared before the fields are set.
    activity.pendingItem = null;

    // Get standard info from the AudioItem.
    activity.trackInfoTitle = item.title;

    // Artist, album, year and Shoutcast become empty strings, not null, so nothing from an earlier
    // track is kept.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // Scroll offset 0 makes the info start at the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);

    // Report this event.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
