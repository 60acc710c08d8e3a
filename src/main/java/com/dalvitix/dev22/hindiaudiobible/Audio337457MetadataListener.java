/*
 * Handles one item's TrackMetadata result. It clears outer.metadataTask and writes title and
 * description from the item into outer's trackInfo fields. Artist, album and year come from the
 * metadata. It then sets showingTrackInfo, clears pendingItem and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337457MetadataListener
  implements MetadataListener
{
  final Audio337457 outer;
  /**
   * Captured item; used even when metadata is null.
   */
  final AudioItem item;

  Audio337457MetadataListener(Audio337457 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the collected track info.
    outer.removeDialog(3);
    outer.metadataTask = null;
    outer.trackInfoTitle = item.title;
    // When there is no metadata, the artist, album and year fields are set to empty strings
    // instead of keeping values from an earlier track.
    if (metadata != null)
    {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The shoutcast field is blanked whether or not metadata arrived.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingItem = null;
    outer.showDialog(2);
    // The last label records that this info came from media metadata.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
