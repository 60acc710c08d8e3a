/*
 * Fallback for an Audio41235 activity when a track's metadata cannot be read: it fills the
 * activity's track-info fields from the item alone and opens dialog 2, as the metadata listener
 * does when no tags came back.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41235AssetErrorRunnable implements Runnable {
    final Audio41235 audio;

    final AudioItem item;

    Audio41235AssetErrorRunnable(Audio41235 context, AudioItem item) {
        audio = context;
        this.item = item;
    }

	@Override
    public final void run() {
    	audio.removeDialog(3);
    	audio.trackInfoTask = null;
    	audio.pendingTrackItem = null;
    	audio.trackInfoTitle = item.title;
    	// Artist, album, year and shoutcast get empty strings, not null.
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
