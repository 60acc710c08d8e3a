/*
 * Passes the results of a metadata fetch for one AudioItem back to an Audio41215: stream metadata
 * goes to showTrackInfo along with the item.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoFetchListener implements MetadataRetriever.Listener
{
    final Audio41215 audio;
    final AudioItem item;

    TrackInfoFetchListener(Audio41215 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onStreamMetadata(StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }

    @Override
	public final void onError(String filePath, int errorCode) {
        // Remember the path only for these error codes
        if (errorCode == -3 || errorCode == -1)
        {
            // With any other error code nothing changes, and lastLoadedUrl keeps its previous
            // value.
            audio.lastLoadedUrl = filePath;
        }
    }
}
