/*
 * Runnable that fills Audio41221's track info from one AudioItem without metadata, opens dialog 2,
 * and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41221TrackInfoFallbackRunnable implements Runnable
{
	final Audio41221 audio;
	final AudioItem item;
	
	Audio41221TrackInfoFallbackRunnable(Audio41221 audio, AudioItem item)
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
		audio.infoTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// The chained assignment evaluates right to left, so all four fields end up referring to
		// the same empty string.
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
