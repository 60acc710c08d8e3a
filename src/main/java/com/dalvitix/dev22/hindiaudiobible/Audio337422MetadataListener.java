/*
 * Receives the tags read for one item, turns them into the activity's track-info state, then opens
 * dialog 2 and logs the event as MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track-info fields from loaded metadata, then opens the track-info dialog.
 */
final class Audio337422MetadataListener implements MetadataListener {
    final Audio337422 audio;
    final AudioItem item;

    Audio337422MetadataListener(Audio337422 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata track) {
        // Dialog 3 and the pending task are cleared before dialog 2 opens.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        // Title and description always come from the item, never from the tags, so the dialog's
        // heading is the same whether or not metadata arrived.
        this.audio.trackInfoTitle = this.item.title;

        // A null track means the read failed; the three tag fields are blanked instead of keeping
        // an earlier track's values.
        if (track != null) {
            this.audio.trackInfoArtist = track.artist;
            this.audio.trackInfoAlbum = track.album;
            this.audio.trackInfoYear = track.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;

        // Fields must be set before showDialog so the dialog shows this item's
        // values.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;

        this.audio.pendingItem = null;
        this.audio.showDialog(2);  // track info dialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

}
