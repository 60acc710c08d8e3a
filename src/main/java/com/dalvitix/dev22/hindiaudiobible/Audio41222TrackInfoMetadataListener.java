/*
 * Listener that receives TrackMetadata for one AudioItem and writes it into Audio41222's trackInfo
 * fields, taking title and description from the item and artist, album and year from the metadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41222TrackInfoMetadataListener implements MetadataListener {
  final Audio41222 activity;
  final AudioItem item;
  Audio41222TrackInfoMetadataListener(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void onMetadata(TrackMetadata mediaMetadata) {
    // Dialog 3 is removed first. Dialog 2 is shown only after every info field and showingTrackInfo
    // are set.
    activity.removeDialog(3);
    // infoTask is cleared before the fields are filled; pendingItem is cleared only after
    // showingTrackInfo is set.
    activity.infoTask = null;

    // Get standard info from the AudioItem.
    activity.trackInfoTitle = item.title;

    // Get the advanced info from the metadata.
    if (mediaMetadata != null) {
      // Present metadata is copied by reference, so a null field inside it is stored as null.
      activity.trackInfoArtist = mediaMetadata.artist;
      activity.trackInfoAlbum = mediaMetadata.album;
      activity.trackInfoYear = mediaMetadata.year;
    }
    else {
      // Empty strings rather than null, so values from an earlier track are cleared when metadata
      // is missing.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }

    // Shoutcast is always blank on this path, whether metadata is present or not.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.pendingItem = null;
    activity.showDialog(2);

    // Report this event.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
