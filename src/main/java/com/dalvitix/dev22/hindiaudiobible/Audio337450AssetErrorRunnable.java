/*
 * Runnable on Audio337450 that removes dialog 3 and clears trackInfoTask and pendingItem. It sets
 * the track fields from the AudioItem, leaving the rest blank, and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when metadata cannot be read. It shows track info with only the item's title and
 * description.
 */
final class Audio337450AssetErrorRunnable
  implements Runnable
{
  final Audio337450 activity;
  final AudioItem item;

  Audio337450AssetErrorRunnable(Audio337450 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    // pendingItem is cleared here before the fields are set, but last on the metadata path.
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // These fields are blanked rather than left as they were, so nothing from an earlier track is
    // shown.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    // This label keeps this path apart from the MediaMetadata one in analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
