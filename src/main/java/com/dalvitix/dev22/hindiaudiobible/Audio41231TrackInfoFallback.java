package com.dalvitix.dev22.hindiaudiobible;

final class Audio41231TrackInfoFallback implements Runnable {

    Audio41231TrackInfoFallback(com.dalvitix.dev22.hindiaudiobible.Audio41231 $this, com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem) {
        this.$this = $this;
        this.playlistItem = playlistItem;
    }

    /**
     * Shows the track info dialog with only title and description. Artist, album, year and
     * shoutcast are cleared to empty strings.
     */
    public final void run() {
        // 3: loading dialog
        $this.removeDialog(3);
        $this.trackInfoLoader = null;
        $this.pendingTrackInfoItem = null;
        $this.trackInfoTitle = playlistItem.title;
        $this.trackInfoArtist = "";
        $this.trackInfoAlbum = "";
        $this.trackInfoYear = "";
        $this.trackInfoShoutcast = "";
        $this.trackInfoDescription = playlistItem.description;
        $this.trackInfoScrollY = 0;
        $this.showingTrackInfo = true;
        // 2: track info dialog
        $this.showDialog(2);

        com.dalvitix.dev22.hindiaudiobible.Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final com.dalvitix.dev22.hindiaudiobible.Audio41231 $this;
    final com.dalvitix.dev22.hindiaudiobible.AudioItem playlistItem;

}
