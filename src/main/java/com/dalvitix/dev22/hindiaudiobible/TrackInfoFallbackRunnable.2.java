package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoFallbackRunnable implements Runnable
{
	final Audio41221 audio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(Audio41221 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Like the metadata path, but every metadata field is blank; only the item's title and
		// description are shown.
		audio.removeDialog(3);
		audio.clearTrackInfoFields();
		audio.resetTrackInfoViews();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
