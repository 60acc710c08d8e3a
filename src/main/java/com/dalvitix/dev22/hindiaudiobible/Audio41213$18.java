package com.dalvitix.dev22.hindiaudiobible;

/**
 * Shows the track info dialog using only the item's title and description, without any metadata.
 */
final class Audio41213$18 implements Runnable {
    final Audio41213 audio;
    final AudioItem item;

    Audio41213$18(Audio41213 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Remove this dialog if it currently exists
        audio.removeDialog(3);

        Audio41213.access$4500(audio);
        Audio41213.access$4700(audio);
        audio.trackInfoTitle = item.title;
        // Blank the remaining fields so values left from a previously shown track do not appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio41213.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        EventTracker.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
