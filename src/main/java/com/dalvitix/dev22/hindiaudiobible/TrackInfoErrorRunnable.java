package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
	final AudioItem mItem;
	final Audio337435 mOwner;
	
	TrackInfoErrorRunnable(final Audio337435 owner, final AudioItem item)
	{
		mOwner = owner;
		mItem = item;
	}

	@Override
	public void run()
	{
		mOwner.removeDialog(3);
		mOwner.resetTrackInfo();
		// Unlike MetadataFetchedListener, the panel is refreshed before the fields are filled.
		mOwner.refreshTrackInfoPanel();
		
		// Only the item's own title and description are shown; the metadata fields stay blank.
		mOwner.trackTitle = mItem.title;
		mOwner.trackArtist = "";
		mOwner.trackAlbum = "";
		mOwner.trackYear = "";
		mOwner.trackShoutcast = "";
		mOwner.trackDescription = mItem.description;

		mOwner.updateTrackInfoViews();
	
		mOwner.showingTrackInfo = true;
		mOwner.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
