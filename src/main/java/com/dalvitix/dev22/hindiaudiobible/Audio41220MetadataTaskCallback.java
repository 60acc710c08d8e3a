/*
 * Passes fetched stream metadata for its item to audio.showTrackInfo(); on error it only records
 * the failing URL.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41220MetadataTaskCallback implements MetadataFetchTask.Listener
{
    Audio41220MetadataTaskCallback(Audio41220 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata result)
    {
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int serverResponseCode)
    {
        // Only response codes -3 and -1 store the URL in lastInvalidPage; any other code is
        // ignored.
        if (serverResponseCode == -3 ||
                serverResponseCode == -1)
            audio.lastInvalidPage = url;
    }

    private final Audio41220 audio;
    private final AudioItem item;
}
