/*
 * Fallback for one item that still opens dialog 2 without metadata. run removes dialog 3, clears
 * outer.trackInfoTask and trackInfoItem, resets trackInfoScrollY to 0 and sets showingTrackInfo
 * before showDialog(2), then logs the Error (AssetFileDescriptor) analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337455AssetErrorRunnable implements Runnable {
    final Audio337455 outer;

    Audio337455AssetErrorRunnable(final Audio337455 outer, final AudioItem item) {
	this.outer = outer;
	this.item = item;
    }

    /**
     * This shows only the item's title and description, with every metadata field blank. The
     * analytics label records the error path.
     */
    @Override
    public final void run() {
	outer.removeDialog(3);
	outer.trackInfoTask = null;
	outer.trackInfoItem = null;
	outer.trackInfoTitle = this.item.title;
	outer.trackInfoArtist = "";
	outer.trackInfoAlbum = "";
	outer.trackInfoYear = "";
	outer.trackInfoShoutcast = "";
	outer.trackInfoDescription = this.item.description;
	outer.trackInfoScrollY = 0;
	outer.showingTrackInfo = true;
	outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    private final AudioItem item;
}
