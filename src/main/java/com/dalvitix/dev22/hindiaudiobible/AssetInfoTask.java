/*
 * Reads tags from the first descriptor in doInBackground and hands the result to the listener in
 * onPostExecute; a failed read arrives there as null.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, given as its AssetFileDescriptor (closed when read). */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    public AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; a call with no descriptors fails on this index.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length confine the retriever to the asset's own bytes inside the file
            // the descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // A runtime failure while reading, such as an unreadable source, becomes null, which
            // the listeners turn into blank artist, album and year.
            return null;
        } finally {
            try {
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
                // nothing is left to read
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
