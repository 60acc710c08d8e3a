/*
 * Turns TrackMetadata for one AudioItem into Audio41229's track info dialog. It removes dialog 3
 * and drops pendingInfoTask. Title and description come from the item, and artist, album and year
 * from the metadata. It blanks the shoutcast field, resets the scroll, clears pendingAudioItem and
 * opens dialog 2, then logs an analytics event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41229MetadataListener implements MetadataListener {
    final Audio41229 outer;
    final AudioItem item;

    Audio41229MetadataListener(Audio41229 audio41229, AudioItem audioitem) {
        this.outer = audio41229;
        this.item = audioitem;
    }


    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is removed and the old fields are reset before dialog 2 is filled, so nothing
        // from a previous track remains.
        outer.removeDialog(3);
        outer.pendingInfoTask = null;
        outer.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year blank instead of null.
        if (trackmetadata != null) {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is blanked even when metadata is present.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are populated before showDialog(2), so the dialog opens with this item's data.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // pendingAudioItem is cleared only here at the end, after all fields are set.
        outer.pendingAudioItem = null;
        outer.showDialog(2);
        // The last label tells this path apart from the stream and error paths.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
