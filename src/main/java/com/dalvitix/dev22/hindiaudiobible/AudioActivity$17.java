package com.dalvitix.dev22.hindiaudiobible;

final class AudioActivity$17 implements MetadataListener {
    final AudioActivity outer;
    final AudioItem ai;

    AudioActivity$17(AudioActivity outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    /**
     * Title and description always come from the item. A null metadata gives empty artist, album
     * and year instead of nulls.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        outer.trackInfoTitle = ai.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = ai.description;
        // Fields are filled before the views update, and showingTrackInfo is set before the dialog
        // is shown.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
