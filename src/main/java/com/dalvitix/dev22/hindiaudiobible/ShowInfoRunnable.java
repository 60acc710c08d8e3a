package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows track info with only the item's title and description. The other fields are cleared so
 * that no earlier track's values remain.
 */
final class ShowInfoRunnable
	implements Runnable
{
	final Audio337438 this$0;
	final AudioItem val$a;
	
	ShowInfoRunnable(Audio337438 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$a = audioitem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.gettingTrackInfo = null;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
