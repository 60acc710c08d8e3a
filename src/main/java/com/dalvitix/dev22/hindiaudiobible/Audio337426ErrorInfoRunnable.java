/*
 * Shows fallback track info on Audio337426 when an item's file could not be read: dialog 3 goes,
 * the task and pending item are cleared, the fields are filled from the item and dialog 2 opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337426ErrorInfoRunnable implements Runnable {
	Audio337426ErrorInfoRunnable(Audio337426 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio337426 outer;
	final AudioItem item;
	
	@Override
	public final void run() {

		outer.removeDialog(3);

		outer.trackInfoTask = null;
		// Here the pending item is cleared before the fields are set, unlike the metadata path.
		outer.pendingTrackItem = null;

		outer.trackInfoTitle = item.title;
		// Blanked rather than left as they were, so an earlier track's values never show.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;

		outer.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
