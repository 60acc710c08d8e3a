/*
 * Completion listener for one item's TrackMetadata on audio. It removes dialog 3, clears
 * audio.infoTask, and copies title and description from the item and artist, album and year from
 * the metadata into the trackInfo fields. It sets showingTrackInfo, clears pendingAudioItem and
 * opens dialog 2, then logs a MediaMetadata analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41213MetadataListener implements MetadataListener {
    final Audio41213 audio;
    /**
     * The item the metadata belongs to; its title and description are used even when metadata is
     * null.
     */
    final AudioItem item;

    Audio41213MetadataListener(Audio41213 activity, AudioItem audioitem) {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Remove this dialog if it currently exists
        audio.removeDialog(3);

        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog. Artist, album and year are blanked so values from
        // a previously shown track do not remain.
        if (trackmetadata != null)
        {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Every trackInfo field is assigned before showDialog(2), and the Shoutcast field is
        // always cleared on this path.
        audio.showingTrackInfo = true;
        audio.pendingAudioItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
