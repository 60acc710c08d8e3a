package com.dalvitix.dev22.hindiaudiobible;

final class Audio337455$17 implements MetadataListener {
    final Audio337455 outer;

    Audio337455$17(final Audio337455 outer, final AudioItem paramAudioItem) {
	this.outer = outer;
	this.item = paramAudioItem;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
	// Dialog 3 is removed before dialog 2 is shown.
	this.outer.removeDialog(3);
	this.outer.clearTrackInfo();
	this.outer.trackInfoTitle = this.item.title;
	if (trackMetadata != null) {
	    this.outer.trackInfoArtist = trackMetadata.artist;
	    this.outer.trackInfoAlbum = trackMetadata.album;
	    this.outer.trackInfoGenre = trackMetadata.genre;
	} else {
	    this.outer.trackInfoArtist = "";
	    this.outer.trackInfoAlbum = "";
	    this.outer.trackInfoGenre = "";
	}
	this.outer.trackInfoComment = "";
	this.outer.trackInfoDescription = this.item.description;
	this.outer.refreshTrackInfo();
	// The flag is set before updateControls so that the controls reflect the available track info.
	this.outer.trackInfoAvailable = true;
	this.outer.updateControls();
	this.outer.showDialog(2);
	Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    private final AudioItem item;
}
