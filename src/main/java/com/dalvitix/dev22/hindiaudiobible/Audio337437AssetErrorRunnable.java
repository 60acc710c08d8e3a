/*
 * Runnable for Audio337437 that removes dialog 3 and clears infoTask and pendingInfoItem. It then
 * fills the track info fields from one AudioItem, shows dialog 2 and logs the AssetFileDescriptor
 * error event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows dialog 2 with only the item's title and description, and blanks artist, album, year and
 * shoutcast. The analytics label keeps this path apart from the metadata one.
 */
final class Audio337437AssetErrorRunnable
    implements Runnable
{
    final Audio337437 audio;
    /**
     * Only its title and description are read.
     */
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingInfoItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for every track shown, matching
        // Audio337437MetadataListener.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio337437AssetErrorRunnable(Audio337437 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
