package com.dalvitix.dev22.hindiaudiobible;

final class ShowInfoCallback implements MetadataTask.Callback
{

	final private AudioItem mItem;
	final private Audio337435 mOwner;
	
	ShowInfoCallback(final Audio337435 owner, final AudioItem item)
	{
		mOwner = owner;
		mItem = item;
	}
	
	@Override
	public void onMetadata(final StreamMetadata metadata)
	{
		mOwner.showTrackInfo(mItem, metadata);
	}
	
	@Override
	public void onError(final String error, final int code)
	{
		// Only codes -3 and -1 store the error text in lastInvalidUrl; any other code has no
		// effect.
		if (code == -3 ||
		    code == -1)
		{
			mOwner.lastInvalidUrl = error;
		}
	}
}
