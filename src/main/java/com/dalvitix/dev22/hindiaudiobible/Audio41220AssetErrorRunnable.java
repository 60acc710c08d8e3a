/*
 * Runnable for when reading through the asset file descriptor failed: it closes dialog 3 and fills
 * audio's track info fields from the item's own title and description. Artist, album, year and
 * shoutcast are left blank; it then shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41220AssetErrorRunnable implements Runnable
{
    Audio41220AssetErrorRunnable(Audio41220 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Clearing trackInfoTask and pendingItem marks the lookup as finished before dialog 2
        // opens.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2); // TrackInfoDialog
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }


    private final Audio41220 audio;
    private final AudioItem item;
};
