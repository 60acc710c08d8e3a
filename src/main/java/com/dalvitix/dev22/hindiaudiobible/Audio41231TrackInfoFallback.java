/*
 * Fallback for Audio41231 when metadata for playlistItem cannot be read. It removes the loading
 * dialog, clears trackInfoLoader and pendingTrackInfoItem, and fills title and description from
 * playlistItem with the other fields blank. It then opens the track info dialog and logs an
 * analytics event labelled as the AssetFileDescriptor error.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41231TrackInfoFallback implements Runnable {

    Audio41231TrackInfoFallback(com.dalvitix.dev22.hindiaudiobible.Audio41231 audio, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.audio = audio;
        this.playlistItem = playlistItem;
    }

    /**
     * Shows the track info dialog with only title and description. Artist, album, year and
     * shoutcast are cleared to empty strings.
     */
    public final void run() {
        // 3: loading dialog
        audio.removeDialog(3);
        // Both references are cleared before any field is written, so they are already null when
        // dialog 2 opens.
        audio.trackInfoLoader = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = playlistItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = playlistItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // 2: track info dialog
        audio.showDialog(2);

        com.dalvitix.dev22.hindiaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 audio;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
