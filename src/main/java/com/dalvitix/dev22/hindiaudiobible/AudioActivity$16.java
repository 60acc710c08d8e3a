package com.dalvitix.dev22.hindiaudiobible;

final class AudioActivity$16 implements MetadataFetchTask.Listener {
    final AudioActivity outer;
    final AudioItem ai;

    AudioActivity$16(AudioActivity outer, AudioItem ai) {
        this.outer = outer;
        this.ai = ai;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        outer.showTrackInfo(ai, metadata);
    }

    /**
     * Only states -3 and -1 record the override text. Other states leave lastInvalidTrackInfo
     * unchanged.
     */
    @Override
    public final void onError(String override, int audioPlayerState) {
        if ((audioPlayerState == -3
            || (audioPlayerState == -1))) {
            outer.lastInvalidTrackInfo = override;
        }
    }
}
