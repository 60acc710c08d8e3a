/*
 * Holds the AudioItem a MetadataFetchTask was started for, so a result reaching Audio41234 is
 * shown against that item. A failure never opens or closes a dialog.
 */
package com.dalvitix.dev22.hindiaudiobible;

/**
 * Passes fetched stream metadata to Audio41234.showTrackInfo. Only error codes -3 and -1 record
 * the URL; other codes change nothing.
 */
final class Audio41234MetadataFetchListener implements MetadataFetchTask.Listener {
    final Audio41234 audio;
    final AudioItem item;

    Audio41234MetadataFetchListener(final Audio41234 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(final StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(final String streamURL, final int errorCode) {
        // remember the URL whose stream info could not be read
        if (errorCode == -3 || errorCode == -1) {
            // A later failure with -3 or -1 replaces any earlier stored URL.
            audio.lastInvalidUrl = streamURL;
        }
    }
}
