/*
 * Receives the metadata of one item for an Audio41237 activity and shows it. It clears
 * trackInfoTask and pendingTrackItem and copies title and description from the item. Artist, album
 * and year come from the metadata, trackInfoScrollY is set to 0, and dialog 2 opens.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41237MetadataListener implements MetadataListener
{

    Audio41237MetadataListener(Audio41237 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dismisses dialog 3 before filling the track info fields and showing dialog 2.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year, so values from a track shown earlier do not
        // remain.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Cleared only after every field and showingTrackInfo are set, just before dialog 2 opens.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41237 owner;
    final AudioItem item;
}
