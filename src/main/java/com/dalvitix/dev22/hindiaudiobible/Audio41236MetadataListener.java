/*
 * Receives the metadata of one item for an Audio41236 activity and turns it into the track-info
 * dialog. Dialog 3 goes and the task reference is cleared. The fields the dialog reads are filled
 * from the item and the metadata, and then dialog 2 opens. Each call also logs a MediaMetadata
 * analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41236MetadataListener implements MetadataListener {
    final Audio41236 audio;
    final AudioItem item;

    Audio41236MetadataListener(Audio41236 audio41236, AudioItem audioitem) {
        audio = audio41236;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // The artist, album and year are blanked when no metadata came back, so values from an
        // earlier track never remain.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // This source never supplies shoutcast text, so that field is always blanked.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog, alongside the fields the dialog shows.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
