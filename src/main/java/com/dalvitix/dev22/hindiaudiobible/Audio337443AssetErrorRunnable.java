package com.dalvitix.dev22.hindiaudiobible;

final class Audio337443AssetErrorRunnable implements Runnable {
    final Audio337443 this$0;
    final AudioItem val$item;

    Audio337443AssetErrorRunnable(Audio337443 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // No metadata is read on this path, so only the title and description come from the item;
        // all other fields are cleared.
        this$0.trackInfoTask = null;
        this$0.pendingTrackItem = null;
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The label tells this path apart from the MediaMetadata path in analytics.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
