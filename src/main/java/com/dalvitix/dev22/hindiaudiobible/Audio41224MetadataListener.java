/*
 * Listener that writes one AudioItem's title and description plus the received TrackMetadata into
 * Audio41224's trackInfo fields, clears trackInfoTask and trackInfoItem, opens dialog 2 and logs
 * the MediaMetadata label.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Opens the track info dialog once metadata loads. A null result still opens it, with only the
 * item's title and description filled.
 */
final class Audio41224MetadataListener implements MetadataListener {

    private final AudioItem item;

    final Audio41224 outer;

    Audio41224MetadataListener(Audio41224 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Suppresses deprecation warnings from the Activity dialog methods removeDialog and
     * showDialog.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onMetadata(TrackMetadata metadata) {
        // Dialog 3: loading track info, dialog 2: track info
        this.outer.removeDialog(3);
        // trackInfoTask is cleared before the fields change; trackInfoItem only near the end.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        if (metadata != null) {
            // Present metadata is copied by reference, so a null field inside it stays null.
            this.outer.trackInfoArtist = metadata.artist;
            this.outer.trackInfoAlbum = metadata.album;
            this.outer.trackInfoYear = metadata.year;
        } else {
            // Blank strings are used so null metadata does not leave values from an earlier track.
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // All fields are assigned before the item is cleared and showDialog runs, so the dialog
        // shows them.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
        // The MediaMetadata label is logged even when metadata was null.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
