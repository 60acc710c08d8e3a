/*
 * Callback for one metadata fetch on Audio337452. Success forwards the captured AudioItem and the
 * StreamMetadata to showTrackInfo, and an error with code -3 or -1 stores the url in lastBadUrl.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio337452MetadataTaskCallback implements MetadataFetchTask.Listener {

    final Audio337452 activity;
    final AudioItem audioItem;

    Audio337452MetadataTaskCallback( final Audio337452 activity, final AudioItem audioItem ) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataFetched( final StreamMetadata metadata ) {
        activity.showTrackInfo( audioItem, metadata );
    }

    @Override
    public final void onError( final String url, final int code ) {
        // Only response codes -3 and -1 keep the failed URL on the activity. Any other error is
        // dropped without a trace.
        if ( code == -3 ||
             code == -1 ) {
            // A later matching error overwrites the stored url; -3 followed by -1 keeps the
            // second.
            activity.lastBadUrl = url;
        }
    }

}
