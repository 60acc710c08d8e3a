/*
 * Completion listener for one item's TrackMetadata. It copies the result into activity's trackInfo
 * fields, clears activity.metadataTask and pendingAudioItem, shows dialog 2 and logs a
 * MediaMetadata event. Title and description are taken from the item, never from the metadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337454MetadataListener implements MetadataListener {
	final Audio337454 activity;
	final AudioItem item;
	
	Audio337454MetadataListener(Audio337454 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. Null metadata blanks artist, album and
		// year so values from an earlier track do not remain.
		activity.removeDialog(3);
	    activity.metadataTask = null;
	    activity.trackInfoTitle = item.title;
	    if (metadata != null) {
	    	activity.trackInfoArtist = metadata.artist;
	    	activity.trackInfoAlbum = metadata.album;
	    	activity.trackInfoYear = metadata.year;
	    } else {
	    	activity.trackInfoArtist = "";
	    	activity.trackInfoAlbum = "";
	    	activity.trackInfoYear = "";
	    }
	    // Shoutcast text is cleared on every call, with or without metadata.
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = item.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.pendingAudioItem = null;
	    activity.showDialog(2);
	    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
