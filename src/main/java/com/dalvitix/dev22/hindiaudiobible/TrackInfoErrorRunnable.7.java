package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows the track info with only the item's title and description; the analytics label tells this
 * path apart from Audio41238MetadataListener.
 */
final class Audio41238InfoErrorRunnable implements Runnable
{
    final Audio41238 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.adjustSpeedControlButton();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.cleanUpTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio41238InfoErrorRunnable(Audio41238 audio41238, AudioItem audioitem)
    {
        this.activity = audio41238;
        item = audioitem;
    }
}
