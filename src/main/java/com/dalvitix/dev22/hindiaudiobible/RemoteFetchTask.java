/*
 * Reads a remote file's tags with MediaMetadataRetriever in doInBackground. onPostExecute then
 * passes the resulting TrackMetadata to the MetadataListener, or null when the file cannot be
 * read.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file, given as its URL. */
public class RemoteFetchTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public RemoteFetchTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map adds no request headers. A source that cannot be opened throws
            // a RuntimeException, which is turned into a null result.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path, success or failure, after the TrackMetadata constructor
                // above has returned.
                retriever.release();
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
