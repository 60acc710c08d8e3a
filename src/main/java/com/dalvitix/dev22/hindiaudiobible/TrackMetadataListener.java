/*
 * Shows received track metadata for an item in the track info dialog, taking title and description
 * from the item and artist, album and year from the metadata, then logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackMetadataListener implements MetadataCallback
{
    final Audio337446 activity;
    final AudioItem item;

    TrackMetadataListener(Audio337446 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata data)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // With null metadata the three fields are blanked, leaving title and description as the
        // only filled fields.
        if (data != null)
        {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
