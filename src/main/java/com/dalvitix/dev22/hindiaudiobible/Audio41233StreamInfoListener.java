/*
 * Binds one AudioItem to a MetadataFetchTask for Audio41233. A successful fetch calls
 * showTrackInfo with that item, and a failure never touches the dialogs or the track fields.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class Audio41233StreamInfoListener implements MetadataFetchTask.Listener {
	final Audio41233 audio;
	final AudioItem item;
	
	Audio41233StreamInfoListener(Audio41233 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataFetched(StreamMetadata streamMetadata) {
		audio.showTrackInfo(item, streamMetadata);
	}

	/**
	 * Only statuses -3 and -1 record the URL. Any other status leaves lastBadInfoUrl unchanged.
	 */
	@Override
	public final void onError(String trackUrl, int status) {
		if (status == -3 || status == -1) {
			audio.lastBadInfoUrl = trackUrl;
		}
	}
}
