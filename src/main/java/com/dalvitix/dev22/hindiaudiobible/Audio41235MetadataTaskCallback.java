/*
 * Listener bound to one item for an Audio41235 activity's MetadataFetchTask: fetched stream
 * metadata goes to showTrackInfo together with that item, and an error can at most record its url.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41235MetadataTaskCallback implements MetadataFetchTask.Listener {
    final Audio41235 audio;

    final AudioItem item;

   Audio41235MetadataTaskCallback(Audio41235 context, AudioItem item) {
        this.audio = context;
        this.item = item;
    }

	@Override
    public final void onMetadataFetched(StreamMetadata metadata) {
    	// The item comes from the constructor, not from whatever the activity has selected since.
    	audio.showTrackInfo(item, metadata);
    }

	@Override
    public final void onError(String url, int responseCode) {
        // Keeps the HTML only for response codes -3 and -1; any other failure is dropped without
        // feedback.
        if ((responseCode == -3) || (responseCode == -1)) {
        	audio.lastBadHtml = url;
        }
    }
}
