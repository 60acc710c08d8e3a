package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219$18
    implements Runnable
{

    /**
     * Fallback when the metadata could not be read: only title and description are known, and the
     * other fields are blanked.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio41219.access$4500(outer);
        Audio41219.access$4700(outer);
        outer.infoTitle = audioItem.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audio41219.access$4300(outer);
        outer.trackInfoShown = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219$18(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
