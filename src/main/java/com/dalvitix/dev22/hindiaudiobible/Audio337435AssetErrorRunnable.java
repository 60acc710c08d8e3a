/*
 * Fallback for Audio337435 that shows dialog 2 using only an AudioItem's title and description,
 * with artist, album, year and shoutcast blanked. It removes dialog 3 and clears trackInfoTask and
 * trackInfoItem before the dialog opens, then logs an event labelled as the AssetFileDescriptor
 * error path.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337435AssetErrorRunnable implements Runnable
{
	final AudioItem mItem;
	final Audio337435 mOwner;
	
	Audio337435AssetErrorRunnable(final Audio337435 owner, final AudioItem item)
	{
		mOwner = owner;
		mItem = item;
	}

	@Override
	public void run()
	{
		mOwner.removeDialog(3);
		mOwner.trackInfoTask = null;
		// Unlike Audio337435MetadataListener, the pending item is cleared before the fields are filled.
		mOwner.trackInfoItem = null;
		
		// Only the item's own title and description are shown; the metadata fields stay blank.
		mOwner.trackTitle = mItem.title;
		mOwner.trackArtist = "";
		mOwner.trackAlbum = "";
		mOwner.trackYear = "";
		mOwner.trackShoutcast = "";
		mOwner.trackDescription = mItem.description;

		mOwner.trackInfoScrollY = 0;
	
		mOwner.showingTrackInfo = true;
		mOwner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
