/*
 * Shows the track info dialog with only the item's title and description. It first closes dialog 3
 * and stops progress and updates, then clears artist, album, year and the shoutcast field. The
 * analytics label marks this as the AssetFileDescriptor error path.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337460$18 implements Runnable {
    final Audio337460 activity;
    final AudioItem item;

    Audio337460$18(Audio337460 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio337460.stopProgress(this.activity);
        Audio337460.pauseUpdates(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio337460.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
