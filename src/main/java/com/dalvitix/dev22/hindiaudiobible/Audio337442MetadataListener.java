/*
 * Metadata listener bound to one AudioItem on Audio337442. loadTask is nulled at the start and
 * pendingItem only after showingTrackInfo is set, so both are null by the time dialog 2 is shown.
 * Shoutcast is always blanked, and the event is logged with the MediaMetadata label.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337442MetadataListener implements MetadataListener {
    final Audio337442 audio;
    final AudioItem item;

    Audio337442MetadataListener(Audio337442 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Closes dialog 3 and fills track info from the item. Artist, album and year come from the
     * metadata when present and are blanked when it is null. Then dialog 2 is shown.
     */
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.loadTask = null;
        audio.trackInfoTitle = item.title;
        if (null != metadata) {
            // Fields are copied without null checks, so nulls inside a non-null metadata pass
            // through.
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
