/*
 * Runs on the Audio41225 activity: removes dialog 3, calls two activity helpers, fills title and
 * description from the item with other fields blank, shows dialog 2, and logs an
 * AssetFileDescriptor error event.
 */
package com.dalvitix.dev22.hindiaudiobible;

final class ShowTrackInfoFallback implements Runnable {
	final Audio41225 audio;
	final AudioItem item;

	ShowTrackInfoFallback(Audio41225 paramAudio, AudioItem paramAudioItem) {
		audio  =  paramAudio;
		item  =  paramAudioItem;
	}

	@Override
	 public final void run() {
		audio.removeDialog(3);
		Audio41225.access$4500(audio);
		Audio41225.access$4700(audio);
		audio.trackInfoTitle  =  item.title;
		audio.trackInfoArtist  =  "";
		audio.trackInfoAlbum  =  "";
		audio.trackInfoYear  =  "";
		audio.trackInfoShoutcast  =  "";
		audio.trackInfoDescription  =  item.description;
		Audio41225.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
