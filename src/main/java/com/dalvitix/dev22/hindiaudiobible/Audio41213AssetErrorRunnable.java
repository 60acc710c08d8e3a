/*
 * Fallback for one item when no metadata is available. run removes dialog 3, clears audio.infoTask
 * and pendingAudioItem, sets trackInfoTitle and trackInfoDescription from the item, resets
 * trackInfoScrollY and sets showingTrackInfo. It then opens dialog 2 and logs an analytics event
 * labelled Error (AssetFileDescriptor).
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows the track info dialog using only the item's title and description, without any metadata.
 */
final class Audio41213AssetErrorRunnable implements Runnable {
    final Audio41213 audio;
    final AudioItem item;

    Audio41213AssetErrorRunnable(Audio41213 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Remove this dialog if it currently exists
        audio.removeDialog(3);

        audio.infoTask = null;
        // Both pending references are cleared before the dialog opens.
        audio.pendingAudioItem = null;
        audio.trackInfoTitle = item.title;
        // Blank the remaining fields so values left from a previously shown track do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
