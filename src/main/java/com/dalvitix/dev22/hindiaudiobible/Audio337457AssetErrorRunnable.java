/*
 * Runnable for one item that still shows dialog 2 when only the item itself is available. It
 * removes dialog 3, clears outer.metadataTask and pendingItem, resets trackInfoScrollY and sets
 * showingTrackInfo before showDialog(2).
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337457AssetErrorRunnable
  implements Runnable
{
  final Audio337457 outer;
  /**
   * Item whose title and description are the only values shown.
   */
  final AudioItem item;

  Audio337457AssetErrorRunnable(Audio337457 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback used when metadata could not be read: only the title and description
    // are filled, and the other fields are cleared.
    outer.removeDialog(3);
    outer.metadataTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
    // The label records the error path, so it can be told apart from the metadata path in
    // analytics.
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
