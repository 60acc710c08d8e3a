package com.dalvitix.dev22.hindiaudiobible;

final class Audio41219$16 implements MetadataFetchTask.Listener
{

    @Override
    public final void onPlaylistReady(StreamMetadata metadata)
    {
        Audio41219.access$2900(outer, audioItem, metadata);
    }

    @Override
    public final void onLoadError(String message, int code)
    {
        // Only codes -3 and -1 keep the message for the activity; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            outer.metadataError = message;
        }
    }

    final Audio41219 outer;

    final AudioItem audioItem;

    Audio41219$16(Audio41219 activity, AudioItem item)
    {
        outer = activity;
        audioItem = item;
    }
}
