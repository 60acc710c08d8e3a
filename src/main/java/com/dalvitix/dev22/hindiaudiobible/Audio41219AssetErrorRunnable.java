/*
 * Runnable that opens Audio41219's track info dialog from one AudioItem alone, after removing
 * dialog 3 and clearing infoTask and pendingItem, and logs the AssetFileDescriptor error label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219AssetErrorRunnable
    implements Runnable
{

    /**
     * Fallback when the metadata could not be read: only title and description are known, and the
     * other fields are blanked.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // Example: an item titled T with description D leaves title T, description D, four empty
        // strings and scroll offset 0.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219AssetErrorRunnable(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
