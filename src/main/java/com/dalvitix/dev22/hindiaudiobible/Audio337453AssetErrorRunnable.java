/*
 * Fallback Runnable on Audio337453 for an AudioItem whose metadata could not be read. It removes
 * dialog 3, clears pendingTask and pendingItem, fills the track fields from the item with the rest
 * blank, and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337453AssetErrorRunnable
        implements Runnable
{

    final Audio337453 outer_;
    final AudioItem item;

    Audio337453AssetErrorRunnable(
            final Audio337453 audio,
            AudioItem item)
    {
        outer_ = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer_.removeDialog(3);
        // The task reference is dropped before any field is written.
        outer_.pendingTask = null;
        // Here the pending item is cleared before the fields are set, unlike the metadata path.
        outer_.pendingItem = null;
        outer_.trackInfoTitle = item.title;
        // Only title and description come from the item; the other fields are emptied.
        outer_.trackInfoArtist = "";
        outer_.trackInfoAlbum = "";
        outer_.trackInfoYear = "";
        outer_.trackInfoShoutcast = "";
        outer_.trackInfoDescription = item.description;
        // Scroll position restarts at 0 for this display.
        outer_.trackInfoScrollY = 0;
        outer_.showingTrackInfo = true;
        outer_.showDialog(2);
        // The event label marks this as the failure path of the same track info dialog.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
