package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track info fields for its item from the loaded metadata, then shows dialog 2.
 */
final class Audio337437MetadataListener implements MetadataListener
{
    final Audio337437 this$0;
    final AudioItem val$item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // With no metadata, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the metadata holds.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingInfoItem = null;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio337437MetadataListener(Audio337437 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
