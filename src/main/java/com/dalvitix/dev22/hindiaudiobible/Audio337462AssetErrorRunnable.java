/*
 * Fallback for one item. run removes dialog 3, clears owner.infoTask and pendingItem, and fills
 * trackInfoTitle and trackInfoDescription from the item. It resets trackInfoScrollY to 0 and sets
 * showingTrackInfo before showDialog(2).
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows the track info dialog with only item's title and description and leaves every other field
 * blank. The analytics label marks this as the error path.
 */
final class Audio337462AssetErrorRunnable implements Runnable {
	final Audio337462 owner;
	/**
	 * The only source of the shown title and description.
	 */
	final AudioItem item;

	Audio337462AssetErrorRunnable(final Audio337462 audioActivity, final AudioItem audioItem) {
		super();
		owner = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        /* track analytics */
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
