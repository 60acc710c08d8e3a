/*
 * Copies a TrackMetadata result for one AudioItem into Audio337436's track info fields, shows
 * dialog 2 and logs a MediaMetadata event. The item supplies the title and description, the
 * metadata supplies artist, album and year, and shoutcast is always blanked. metadataTask is
 * cleared first and pendingItem just before showDialog, so neither remains set once the dialog is
 * up.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337436MetadataListener implements MetadataListener {

    final Audio337436 owner;
    final AudioItem item;

    Audio337436MetadataListener(Audio337436 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before the fields are filled and dialog 2 shown. showingTrackInfo is set
     * before showDialog is called.
     */
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from a previously shown track are
        // not displayed.
        if(trackmetadata != null) {
            // There is no per-field null check, so a null field in a non-null metadata is copied
            // as null.
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
