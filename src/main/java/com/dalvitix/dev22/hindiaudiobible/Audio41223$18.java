package com.dalvitix.dev22.hindiaudiobible;

final class Audio41223$18 implements Runnable {
    final Audio41223 this$0;
    final AudioItem val$item;

    Audio41223$18(Audio41223 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Here refreshTrackInfoState runs before the fields are filled and before showingTrackInfo
        // is set, which is the reverse of the metadata path.
        Audio41223.resetTrackInfoState(this.this$0);
        Audio41223.refreshTrackInfoState(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio41223.bindTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
