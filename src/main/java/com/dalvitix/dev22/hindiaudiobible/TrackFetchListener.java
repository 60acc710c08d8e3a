/*
 * Passes fetched stream metadata and its item to an Audio41225 helper; on error code -3 or -1 it
 * records the stream URL in lastInvalidTrackHtml and ignores other codes.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class TrackFetchListener implements MetadataFetchTask.Listener {
	final Audio41225 audio;
	final AudioItem item;
	
	TrackFetchListener(Audio41225 paramAudio, AudioItem paramAudioItem) {
		audio  =  paramAudio;
		item  =  paramAudioItem;
	}
	
	@Override
	public final void onMetadataFetched(StreamMetadata streamMetadata) {
		Audio41225.access$2900(audio, item, streamMetadata);
	}
	
	@Override
	public final void onError(String streamUrl, int errorCode) {
		if ((errorCode  ==  -3) || (errorCode  ==  -1)) {
			audio.lastInvalidTrackHtml  =  streamUrl;
		}
	}
}
