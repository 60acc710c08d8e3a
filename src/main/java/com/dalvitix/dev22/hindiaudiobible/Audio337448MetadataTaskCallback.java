/*
 * Callback for one metadata fetch on Audio337448. On success it calls loadTrackInfo with the
 * captured item and the metadata. On error it checks the code before writing lastInvalidPage.
 */
package com.dalvitix.dev22.hindiaudiobible;

/** 
 * Passes fetched metadata on to the activity, and remembers the page 
 * whose fetch failed with error code -3 or -1.
 */
final class Audio337448MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio337448 audio;
    final AudioItem item;

    Audio337448MetadataTaskCallback(Audio337448 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override // com.dalvitix.dev22.hindiaudiobible.MetadataFetchTask.Listener
    public final void onMetadataFetched(StreamMetadata metadata) {
        this.audio.loadTrackInfo(this.item, metadata);
    }

    @Override // com.dalvitix.dev22.hindiaudiobible.MetadataFetchTask.Listener
    public final void onError(String uri, int code) {
        // All other error codes are ignored. Only the most recent matching uri is kept.
        if (code == -3 || code == -1) {
        	// For example, code -3 stores the uri, while a later -2 leaves that stored value in
        	// place.
        	this.audio.lastInvalidPage = uri;
        }
    }
}
