/*
 * Fills an Audio41215's track-info fields when metadata arrives for one AudioItem, then shows
 * dialog 2. Title and description always come from the item; artist, album and year come from the
 * metadata, or are empty strings when it is null.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41215MetadataListener implements MetadataListener
{
    final Audio41215 audio;
    final AudioItem item;

    Audio41215MetadataListener(Audio41215 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.stopTrackInfoLoading();
        audio.trackInfoTitle = item.title;
        if (metadata != null)
        {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here resetTrackInfoFields runs after the fields are assigned and the views are
        // refreshed, the opposite order from Audio41215InfoErrorRunnable.
        audio.resetTrackInfoFields();
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
