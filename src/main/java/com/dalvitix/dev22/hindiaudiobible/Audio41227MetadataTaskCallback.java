/*
 * Ties a MetadataFetchTask result to one AudioItem for Audio41227. Success calls showTrackInfo
 * with that item. Failure never touches the dialogs or the track fields; at most it overwrites
 * lastBad7Html with the url argument.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes fetched stream metadata on to the {@link Audio41227} activity.
 */
final class Audio41227MetadataTaskCallback implements MetadataFetchTask.Listener {

	final Audio41227 outer;
	final AudioItem item;
	
	Audio41227MetadataTaskCallback(Audio41227 audio41227,
			AudioItem item) {
			outer = audio41227;
			this.item = item;
		}

    /** Hands the fetched stream metadata to the activity. */
    @Override public final void onMetadataFetched(StreamMetadata metadata) {
    	outer.showTrackInfo(item, metadata);
    }

    /** Remembers the url if fetching its metadata failed. */
    @Override public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the url. Any other code leaves lastBad7Html as
        // it was.
        if (errorCode == -3 || errorCode == -1) {
        	outer.lastBad7Html = url;
        }
    }
}
