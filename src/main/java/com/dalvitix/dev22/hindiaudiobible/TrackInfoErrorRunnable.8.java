package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
   final Audio41239 audio;
   final AudioItem item;
   
   TrackInfoErrorRunnable(final Audio41239 a, final AudioItem i)
   {
      audio = a;
      item = i;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.cancelGettingTrackInfo();
      audio.showTrackInfoAsDownloadedStream();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.saveTrackInfo();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
