package com.dalvitix.dev22.hindiaudiobible;

final class AudioActivity$18 implements Runnable {
    final AudioActivity outer;
    final AudioItem ai;

    AudioActivity$18(AudioActivity outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    /**
     * Shows the track info dialog with only the item's title and description. Artist, album, year
     * and the shoutcast field are blank.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are set, unlike the metadata path.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = ai.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = ai.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
