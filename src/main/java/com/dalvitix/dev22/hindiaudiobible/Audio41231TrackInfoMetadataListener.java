package com.dalvitix.dev22.hindiaudiobible;

final class Audio41231TrackInfoMetadataListener implements MetadataListener {

    Audio41231TrackInfoMetadataListener(com.dalvitix.dev22.hindiaudiobible.Audio41231 $this, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.$this = $this;
        this.playlistItem = playlistItem;
    }

    /**
     * Replaces the loading dialog with the track info dialog. Null metadata clears artist, album
     * and year to empty strings rather than null.
     */
    public final void onMetadata(com.dalvitix.dev22.hindiaudiobible.TrackMetadata metadata) {
        // 3: loading dialog
        $this.removeDialog(3);
        $this.trackInfoLoader = null;
        $this.trackInfoTitle = playlistItem.title;

        if (metadata != null) {
            $this.trackInfoArtist = metadata.artist;
            $this.trackInfoAlbum = metadata.album;
            $this.trackInfoYear = metadata.year;
        } else {
            $this.trackInfoArtist = "";
            $this.trackInfoAlbum = "";
            $this.trackInfoYear = "";
        }

        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = playlistItem.description;

        $this.trackInfoScrollY = 0;
        $this.showingTrackInfo = true;
        // The pending item is cleared only after every trackInfo field is set.
        $this.pendingTrackInfoItem = null;
        // 2: track info dialog
        $this.showDialog(2);
        com.dalvitix.dev22.hindiaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 $this;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
