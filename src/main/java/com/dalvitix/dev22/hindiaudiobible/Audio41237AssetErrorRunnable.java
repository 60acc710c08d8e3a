/*
 * Runnable for an Audio41237 activity, posted with the item whose metadata could not be read. run
 * ends that request by clearing trackInfoTask and pendingTrackItem, then fills the fields and
 * opens dialog 2 with an error analytics label.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback used when metadata cannot be read: shows track info with only the title and
 * description, and every other field blanked.
 */
final class Audio41237AssetErrorRunnable implements Runnable
{

    Audio41237AssetErrorRunnable(Audio41237 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    /**
     * Both fields are set once in the constructor and read only by run.
     */
    final Audio41237 owner;
    final AudioItem item;
}
