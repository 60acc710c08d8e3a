package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoMetadataListener implements MetadataListener {
  final Audio41222 activity;
  final AudioItem item;
  TrackInfoMetadataListener(Audio41222 activity_, AudioItem item_) {
    activity = activity_;
    item = item_;
  }

  @Override
  public final void onMetadata(TrackMetadata mediaMetadata) {
    // Dialog 3 is removed first. Dialog 2 is shown only after every info field and trackInfoShown
    // are set.
    activity.removeDialog(3);
    Audio41222.access$4500(activity);

    // Get standard info from the AudioItem.
    activity.infoTitle = item.title;

    // Get the advanced info from the metadata.
    if (mediaMetadata != null) {
      activity.infoArtist = mediaMetadata.artist;
      activity.infoAlbum = mediaMetadata.album;
      activity.infoGenre = mediaMetadata.genre;
    }
    else {
      // Empty strings rather than null, so values from an earlier track are cleared when metadata
      // is missing.
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }

    activity.infoComment = "";
    activity.infoDescription = item.description;

    Audio41222.access$4300(activity);
    activity.trackInfoShown = true;
    Audio41222.access$4700(activity);
    activity.showDialog(2);

    // Report this event.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
