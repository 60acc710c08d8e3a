/*
 * Receives a TrackMetadata result for one captured AudioItem and copies it into outer_'s trackInfo
 * fields, then shows dialog 2 and logs a MediaMetadata analytics event. Title and description
 * always come from the item, while artist, album and year come from the metadata. It also clears
 * outer_.pendingTask at the start and outer_.pendingItem after showingTrackInfo is set.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337453MetadataListener implements MetadataListener {
    final Audio337453 outer_;
    /**
     * The item the metadata was requested for; its title and description are used even when
     * metadata is null.
     */
    final AudioItem item;

    Audio337453MetadataListener(
            final Audio337453 audio,
            AudioItem item)
    {
        outer_ = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        outer_.removeDialog(3);
        outer_.pendingTask = null;
        outer_.trackInfoTitle = item.title;
        if(metadata != null)
        {
            outer_.trackInfoArtist = metadata.artist;
            outer_.trackInfoAlbum = metadata.album;
            outer_.trackInfoYear = metadata.year;
        } else
        {
            // With no metadata these fields become empty strings, never null, before the track
            // info dialog is shown.
            outer_.trackInfoArtist = "";
            outer_.trackInfoAlbum = "";
            outer_.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        outer_.trackInfoShoutcast = "";
        outer_.trackInfoDescription = item.description;
        outer_.trackInfoScrollY = 0;
        outer_.showingTrackInfo = true;
        outer_.pendingItem = null;
        // Dialog 3 was removed at the start, so only dialog 2 is shown at the end.
        outer_.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
