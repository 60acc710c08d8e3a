/*
 * Fills and shows track-info dialog 2 for one item after removing dialog 3. Artist, album and
 * genre come from the metadata, or are empty strings when it is null. Title and url always come
 * from the item, and comment is always empty. An analytics event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337427$17
  implements MetadataListener
{
  final Audio337427 outer;
  final AudioItem item;

  Audio337427$17(Audio337427 paramAudio337427, AudioItem paramAudioItem)
  {
    outer = paramAudio337427;
    item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    outer.removeDialog(3);
    Audio337427.clearTrackInfo(outer);
    outer.trackTitle = item.title;
    if (paramTrackMetadata != null)
    {
      outer.artist = paramTrackMetadata.artist;
      outer.album = paramTrackMetadata.album;
      outer.genre = paramTrackMetadata.genre;
    }
    else
    {
      outer.artist = "";
      outer.album = "";
      outer.genre = "";
    }
    outer.comment = "";
    outer.url = item.url;
    Audio337427.updateTrackInfoView(outer);
    outer.trackInfoShown = true;
    // Here the dialog is prepared after the fields and view are updated.
    Audio337427.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
