/*
 * When metadata cannot be read, this still opens the track-info dialog for the item, using only
 * its title and description.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class ShowInfoRunnable
	implements Runnable
{
	final Audio337438 audio;
	final AudioItem item;
	
	ShowInfoRunnable(Audio337438 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.gettingTrackInfo = null;
		audio.trackInfoTitle = item.title;
		// The artist, album, year and Shoutcast fields are cleared, so values from an earlier
		// track do not show.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
