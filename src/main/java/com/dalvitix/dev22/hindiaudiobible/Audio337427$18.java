/*
 * Fallback that shows track-info dialog 2 for an item with no metadata. It removes dialog 3, then
 * clears and prepares the track info before setting fields. Only the item's title and url are
 * filled, with the other fields empty, and an analytics event is logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337427$18
  implements Runnable
{
  final Audio337427 outer;
  final AudioItem item;

  Audio337427$18(Audio337427 paramAudio337427, AudioItem paramAudioItem)
  {
    outer = paramAudio337427;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio337427.clearTrackInfo(outer);
    Audio337427.prepareTrackInfoDialog(outer);
    outer.trackTitle = item.title;
    outer.artist = "";
    outer.album = "";
    outer.genre = "";
    outer.comment = "";
    outer.url = item.url;
    Audio337427.updateTrackInfoView(outer);
    outer.trackInfoShown = true;
    outer.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
