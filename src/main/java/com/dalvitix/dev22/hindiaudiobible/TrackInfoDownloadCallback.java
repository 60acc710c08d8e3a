package com.dalvitix.dev22.hindiaudiobible;

final class TrackInfoDownloadCallback implements MetadataTask.Callback {
	final Audio41217 owner;
	final AudioItem track;
	TrackInfoDownloadCallback(Audio41217 self, AudioItem track) {
		owner = self;
		this.track = track;
	}

	@Override
	public final void onResult(DownloadResult result)
	{
		owner.showTrackInfo(track, result);
	}
	
	@Override
	public final void onResponse(String url, int response) {
		// Only responses -3 and -1 record the URL; other responses leave lastInvalidPage
		// unchanged.
		if (response == -3 || response == -1) {
			owner.lastInvalidPage = url;
		}
	}
}
