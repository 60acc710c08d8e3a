/*
 * Receives the TrackMetadata read for one AudioItem and shows it in Audio41226's track info
 * dialog. It removes dialog 3 and drops the finished metadataTask. It copies the item's title and
 * description, plus the metadata's artist, album and year, into the owner's fields. Then it opens
 * dialog 2 and logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41226MetadataListener implements MetadataListener {

    final Audio41226 owner;
    final AudioItem item;

    Audio41226MetadataListener(Audio41226 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never shown at once.
        owner.removeDialog(3);
        // The task reference is cleared as soon as its result arrives.
        owner.metadataTask = null;
        owner.trackTitleText = item.title;
        // With null metadata the fields are blanked, so values from a previous track never show.
        if (trackmetadata != null) {
            owner.trackArtist = trackmetadata.artist;
            owner.trackAlbum = trackmetadata.album;
            owner.trackYear = trackmetadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always blank here, because this path gets no shoutcast data.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        // Set before pendingItem is cleared and the dialog is shown.
        owner.showingTrackInfo = true;
        // Unlike the asset error path, pendingItem is cleared late, just before dialog 2 opens.
        owner.pendingItem = null;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
