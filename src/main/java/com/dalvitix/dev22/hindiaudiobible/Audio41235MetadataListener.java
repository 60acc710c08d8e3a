/*
 * Receives the metadata read for one item of an Audio41235 activity. It copies that metadata, with
 * the item's title and description, into the activity's track-info fields and then opens dialog 2.
 * A null metadata blanks artist, album and year instead.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41235MetadataListener implements MetadataListener {
    final Audio41235 audio;

    final AudioItem item;

   Audio41235MetadataListener(Audio41235 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
    	audio.removeDialog(3);
    	// The task has delivered its result, so the activity no longer holds it.
    	audio.trackInfoTask = null;
    	audio.trackInfoTitle = item.title;
    	if (metadata != null) {
        	audio.trackInfoArtist = metadata.artist;
        	audio.trackInfoAlbum = metadata.album;
        	audio.trackInfoYear = metadata.year;
    	}
    	else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
    	audio.showingTrackInfo = true;
    	// The pending item is cleared once every field above is set.
    	audio.pendingTrackItem = null;
    	audio.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");			
	}
}
