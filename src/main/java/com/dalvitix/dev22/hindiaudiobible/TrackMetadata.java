/*
 * Copies four tags from a MediaMetadataRetriever into final fields, all at construction time.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a tag the file lacks is null. */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /** Reads the tags of the retriever's data source. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // The retriever must already have its data source set; this constructor only reads from
        // it, neither setting nor releasing it, so releasing it stays with the caller.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
