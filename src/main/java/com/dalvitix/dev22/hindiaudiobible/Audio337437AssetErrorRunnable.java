package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows dialog 2 with only the item's title and description, and blanks artist, album, year and
 * shoutcast. The analytics label keeps this path apart from the metadata one.
 */
final class Audio337437AssetErrorRunnable
    implements Runnable
{
    final Audio337437 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio337437AssetErrorRunnable(Audio337437 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
