/*
 * The single callback through which a tag-reading task returns its result.
 */
package com.dalvitix.dev22.hindiaudiobible;

/** Receives the tags read by AssetInfoTask or RemoteFetchTask: null when the file can't be read. */
public interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
