/*
 * Fills an Audio41215's track-info fields for one AudioItem when no metadata can be read: only the
 * item's title and description are used, and the other fields are set to empty strings.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41215InfoErrorRunnable implements Runnable
{
    final Audio41215 audio;
    final AudioItem item;

    Audio41215InfoErrorRunnable(Audio41215 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.stopTrackInfoLoading();
        // Fields are reset first, so the assignments below are what the refreshed views show.
        audio.resetTrackInfoFields();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        // The event label marks this as the AssetFileDescriptor error path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
