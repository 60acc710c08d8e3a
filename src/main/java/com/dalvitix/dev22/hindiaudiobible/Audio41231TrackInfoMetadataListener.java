/*
 * Finishes a track info request on Audio41231 once TrackMetadata arrives for playlistItem. It
 * replaces the loading dialog with the track info dialog. Title and description come from
 * playlistItem, and artist, album and year from the metadata when it exists. It drops
 * trackInfoLoader at the start and logs an analytics event labelled MediaMetadata.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41231TrackInfoMetadataListener implements MetadataListener {

    Audio41231TrackInfoMetadataListener(com.dalvitix.dev22.hindiaudiobible.Audio41231 audio, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.audio = audio;
        this.playlistItem = playlistItem;
    }

    /**
     * Replaces the loading dialog with the track info dialog. Null metadata clears artist, album
     * and year to empty strings rather than null.
     */
    public final void onMetadata(com.dalvitix.dev22.hindiaudiobible.TrackMetadata metadata) {
        // 3: loading dialog
        audio.removeDialog(3);
        // trackInfoLoader is released right after the loading dialog is removed.
        audio.trackInfoLoader = null;
        audio.trackInfoTitle = playlistItem.title;

        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Shoutcast is blanked whether or not metadata is present.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = playlistItem.description;

        // The scroll offset restarts at 0 for every track shown.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every trackInfo field is set.
        audio.pendingTrackInfoItem = null;
        // 2: track info dialog
        audio.showDialog(2);
        com.dalvitix.dev22.hindiaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 audio;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
