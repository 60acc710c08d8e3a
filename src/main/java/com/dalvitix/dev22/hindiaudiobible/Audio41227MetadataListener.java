/*
 * Completes a track info request on Audio41227 once TrackMetadata arrives for one AudioItem. It
 * removes dialog 3 and releases infoTask. It builds the displayed fields from the item's title and
 * description and, when present, the metadata's artist, album and year. Then it clears
 * pendingItem, opens dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Displays the track info, now that its data has been fetched.
 */
final class Audio41227MetadataListener implements MetadataListener {

	final Audio41227 outer;
    final AudioItem item;
	
	Audio41227MetadataListener(Audio41227 audio41227,
			AudioItem audioitem) {
			outer = audio41227;
			item = audioitem;
		}

	/** Shows the track info dialog, with the metadata if there is any. */
    @Override public final void onMetadata(TrackMetadata metadata) {
        // Remove the spinner (dialog 3) and set the text.
    	outer.removeDialog(3);
    	// infoTask is released right after dialog 3 goes, while pendingItem stays set until just
    	// before dialog 2 opens.
    	outer.infoTask = null;
        outer.trackTitle = item.title;
        // Without metadata the fields are set to empty strings, so values from a previously shown
        // track are not displayed.
        if (metadata != null) {
        	outer.trackArtist = metadata.artist;
        	outer.trackAlbum = metadata.album;
        	outer.trackYear = metadata.year;
        } else {
        	outer.trackArtist = ""; outer.trackAlbum = "";
        	outer.trackYear = "";
        }
        // The Shoutcast field is always cleared on this path, even when metadata is present.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        // The fields are filled before showingTrackInfo is set and dialog 2 is shown, so the
        // dialog shows this track's values.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        // Show the track info dialog.
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
