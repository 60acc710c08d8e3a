/*
 * Receives TrackMetadata for one AudioItem, fills Audio337435's track fields, then shows dialog 2
 * and logs a MediaMetadata event. trackInfoTask is cleared at the start and trackInfoItem just
 * before the dialog opens, after showingTrackInfo is set.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337435MetadataListener implements MetadataListener
{
	final private AudioItem mItem;
	final private Audio337435 mOwner;

	Audio337435MetadataListener(final Audio337435 owner, final AudioItem item)
	{
		mOwner = owner;
		mItem = item;
	}

	@Override
	public void onMetadata(final TrackMetadata metadata)
	{
		mOwner.removeDialog(3);
		mOwner.trackInfoTask = null;
		mOwner.trackTitle = mItem.title;

		// Null metadata still shows the panel, with artist, album and year blank.
		if (metadata != null)
		{
			// Copied as is, so null fields inside a non-null metadata stay null.
			mOwner.trackArtist = metadata.artist;
			mOwner.trackAlbum = metadata.album;
			mOwner.trackYear = metadata.year;
		}
		else
		{
			mOwner.trackArtist = "";
			mOwner.trackAlbum = "";
			mOwner.trackYear = "";
		}

		// Always cleared on this path. The description comes from the item, not from the fetched
		// metadata.
		mOwner.trackShoutcast = "";
		mOwner.trackDescription = mItem.description;

		// Each newly shown track starts at scroll position 0.
		mOwner.trackInfoScrollY = 0;
		mOwner.showingTrackInfo = true;
		mOwner.trackInfoItem = null;

		mOwner.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
