package com.dalvitix.dev22.hindiaudiobible;

/**
 * Fallback when the file can't be read: the dialog shows only title and description.
 */
final class Audio337422AssetErrorRunnable implements Runnable {
    final Audio337422 this$0;
    final AudioItem val$item;

    Audio337422AssetErrorRunnable(Audio337422 audio, AudioItem ai) {
        super();
        this.this$0 = audio;
        this.val$item = ai;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        // Here the pending item is cleared before the fields are filled, unlike the metadata path.
        this.this$0.pendingItem = null;

        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;

        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);  // track info dialog
        // Logged with a distinct label so this path can be told apart from the metadata path.
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
