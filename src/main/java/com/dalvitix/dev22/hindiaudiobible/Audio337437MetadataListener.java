/*
 * Handles a metadata result for Audio337437. It removes dialog 3, clears infoTask, takes the title
 * and description from its AudioItem and artist, album and year from the TrackMetadata, blanks the
 * shoutcast field and resets the scroll. It then sets showingTrackInfo and clears pendingInfoItem
 * before showing dialog 2 and logging a MediaMetadata event.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fills the track info fields for its item from the loaded metadata, then shows dialog 2.
 */
final class Audio337437MetadataListener implements MetadataListener
{
    final Audio337437 audio;
    final AudioItem item;

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are blanked so values from an earlier track are
        // not shown.
        if (trackmetadata != null)
        {
            // Values are copied unchecked, so a null field in a non-null metadata stays null.
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path, whatever the metadata holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingInfoItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio337437MetadataListener(Audio337437 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
