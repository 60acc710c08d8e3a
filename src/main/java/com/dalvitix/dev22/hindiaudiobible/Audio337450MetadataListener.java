/*
 * Listener holding one AudioItem. When TrackMetadata arrives, it removes dialog 3, drops
 * trackInfoTask, writes every trackInfo field of Audio337450, clears pendingItem and opens dialog
 * 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track info fields from loaded metadata and then shows dialog 2.
 */
final class Audio337450MetadataListener
  implements MetadataListener
{
  final Audio337450 activity;
  final AudioItem item;

  Audio337450MetadataListener(Audio337450 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    // The finished task is released before any field changes.
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With null metadata the fields are set to empty strings, so no values from an earlier track
    // remain.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared on this path. Title and description always come from the item, not the
    // metadata.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Scroll position restarts at 0 for every track shown.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingItem is cleared after showingTrackInfo is set and before showDialog(2), later than on
    // the asset-error path.
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
    // The MediaMetadata label separates this path from the asset-error one in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
