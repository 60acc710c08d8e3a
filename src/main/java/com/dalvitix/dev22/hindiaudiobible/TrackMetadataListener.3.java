/*
 * Fills the activity's track-info fields for one item when metadata arrives and shows the info
 * dialog. Title and description always come from the item; artist, album and year come from the
 * metadata, or are blank when it is null, and the shoutcast field is always cleared. Dialog 3 is
 * removed and the fields cleared before filling, and cleanUpTrackInfo runs on the filled fields
 * before dialog 2 is shown, with "MediaMetadata" as the analytics label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41238MetadataListener implements MetadataListener
{
    final AudioItem item;
    final Audio41238 activity;

    Audio41238MetadataListener(Audio41238 audio41238, AudioItem audioitem)
    {
        this.activity = audio41238;
        item = audioitem;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if (metadata != null)
        {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.cleanUpTrackInfo();
        activity.showingTrackInfo = true;
        activity.adjustSpeedControlButton();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
