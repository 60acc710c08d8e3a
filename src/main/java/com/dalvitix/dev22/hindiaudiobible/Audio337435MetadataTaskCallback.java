/*
 * Listener tied to one AudioItem for a MetadataFetchTask on Audio337435. A fetched StreamMetadata
 * is handed with that item to showTrackInfo, and errors can only update lastInvalidUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337435MetadataTaskCallback implements MetadataFetchTask.Listener
{

	final private AudioItem mItem;
	final private Audio337435 mOwner;
	
	Audio337435MetadataTaskCallback(final Audio337435 owner, final AudioItem item)
	{
		mOwner = owner;
		mItem = item;
	}
	
	@Override
	public void onMetadataFetched(final StreamMetadata metadata)
	{
		mOwner.showTrackInfo(mItem, metadata);
	}
	
	@Override
	public void onError(final String url, final int code)
	{
		// Only codes -3 and -1 store the URL in lastInvalidUrl; any other code has no
		// effect.
		if (code == -3 ||
		    code == -1)
		{
			mOwner.lastInvalidUrl = url;
		}
	}
}
