package com.dalvitix.dev22.hindiaudiobible;

final class Audio41235$17 implements MetadataListener {
    final Audio41235 audio;

    final AudioItem item;

   Audio41235$17(Audio41235 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

	@Override
	public final void onTrackMetadata(final TrackMetadata t) {
    	audio.removeDialog(3);
    	audio.clearTitleBarBusy();
    	audio.trackInfoTitle = item.title;
    	if (t != null) {
        	audio.trackInfoArtist = t.artist;
        	audio.trackInfoAlbum = t.album;
        	audio.trackInfoYear = t.year;
    	}
    	else {
        	audio.trackInfoArtist = "";
        	audio.trackInfoAlbum = "";
        	audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
		audio.showTrackInfoSubmenu();
    	audio.showingTrackInfo = true;
    	// Removed first so showDialog(2) builds a new dialog with the fields set above instead of
    	// reusing the old one.
    	audio.removeTrackInfoDialog();
    	audio.showDialog(2);
    	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");			
	}
}
