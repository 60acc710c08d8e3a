package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219$17 implements MetadataListener
{

    @Override
    public final void onTrackInfoLoaded(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audio41219.access$4500(outer);
        outer.infoTitle = audioItem.title;
        // Blank the fields when there is no metadata, so values from an earlier track never carry
        // over.
        if (trackmetadata != null)
        {
            outer.infoArtist = trackmetadata.artist;
            outer.infoAlbum = trackmetadata.album;
            outer.infoGenre = trackmetadata.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = audioItem.description;
        Audio41219.access$4300(outer);
        outer.trackInfoShown = true;
        Audio41219.access$4700(outer);
        // Every info field and trackInfoShown are set before dialog 2 is shown.
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219$17(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
