/*
 * Shows the track info dialog from the item alone: dialog 3 is removed, title and description come
 * from the item, the other fields are blanked, dialog 2 is shown and an error analytics event is
 * logged.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio337446 activity;
    final AudioItem item;

    TrackInfoErrorRunnable(Audio337446 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        // These fields are set after prepareTrackInfoDialog and before updateTrackInfoViews, so
        // the views show these values.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
