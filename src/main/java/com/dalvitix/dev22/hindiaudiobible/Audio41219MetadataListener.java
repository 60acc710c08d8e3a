/*
 * Listener that takes TrackMetadata for the bound AudioItem, writes Audio41219's trackInfo fields
 * from the item and the metadata, clears infoTask and pendingItem, and opens dialog 2.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219MetadataListener implements MetadataListener
{

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        // infoTask is cleared right after dialog 3 is removed, before any trackInfo field changes.
        outer.infoTask = null;
        outer.trackInfoTitle = audioItem.title;
        // Blank the fields when there is no metadata, so values from an earlier track never carry
        // over.
        if (trackmetadata != null)
        {
            // Non-null metadata is copied field by field as is, so any null inside it reaches the
            // activity unchanged.
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        // Every info field and showingTrackInfo are set before dialog 2 is shown.
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219MetadataListener(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
