package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes fetched stream metadata on to the {@link Audio41227} activity.
 */
final class TrackInfoStreamListener implements MetadataFetchTask.Listener {

	final Audio41227 outer;
	final AudioItem item;
	
	TrackInfoStreamListener(Audio41227 audio41227,
			AudioItem item) {
			outer = audio41227;
			this.item = item;
		}

    /** Hands the fetched stream metadata to the activity. */
    @Override public final void onMetadataFetched(StreamMetadata metadata) {
    	Audio41227.access$2900(outer, item, metadata);
    }

    /** Remembers the request if fetching its metadata failed. */
    @Override public final void onError(String request, int errorCode) {
        // Only error codes -3 and -1 record the request. Any other code leaves lastBadInfoUrl as
        // it was.
        if (errorCode == -3 || errorCode == -1) {
        	outer.lastBadInfoUrl = request;
        }
    }
}
