/*
 * When track metadata arrives, closes dialog 3 and the progress indicator, fills the activity's
 * track info fields from the item and the metadata, pauses updates and shows dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337460$17 implements MetadataListener {
    final Audio337460 activity;
    final AudioItem item;

    Audio337460$17(Audio337460 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        Audio337460.stopProgress(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null metadata sets artist, album and year to empty strings, so values left from an
        // earlier track are overwritten.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio337460.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio337460.pauseUpdates(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
