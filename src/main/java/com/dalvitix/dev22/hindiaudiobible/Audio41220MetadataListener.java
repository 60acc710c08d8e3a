/*
 * Receives metadata for one item and closes dialog 3. It fills audio's track info fields from the
 * item's title and description plus the metadata's artist, album and year, clears the pending
 * fetch state, shows dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41220MetadataListener implements MetadataListener
{
    Audio41220MetadataListener(Audio41220 inst, AudioItem item)
    {
        audio = inst;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before the scroll reset so the info view shows this track only.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2); // TrackInfoDialog
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    private final Audio41220 audio;
    private final AudioItem item;
}
