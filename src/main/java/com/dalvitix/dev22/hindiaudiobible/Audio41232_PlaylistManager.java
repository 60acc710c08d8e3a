/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a local broadcast. It also writes a status name to shared preferences so other
 * components can poll it through the static getters. The loaded or expanded playlist sits in a
 * static field shared by every instance, and an expand works only on a playlist that is already
 * there. Cancel requests reach onStartCommand on the main thread, where they set flags and cancel
 * policies that the worker checks after loading or expanding.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41232_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true only by a cancel intent. After that, any LOAD or EXPAND this instance handles
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service between requests. It is replaced after a successful load,
	 * after a successful expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio41232_PlaylistManager() {
		super("Audio41232_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio41232_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending loader has its cancel
		// policy switched to CANCEL.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// Falls back to 24 hours when the extra is absent. createLoadIntent passes 0, which
			// turns the age check off.
			final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", _24_HOURS_MILLISECS);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is tested before the null result, so a cancelled load reports
				// CANCELLED_LOADING through the error broadcast rather than as
				// PLAYLIST_NOT_LOADED.
				if (cancelled 
						|| playlistStore != null && playlistStore.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// When the load was not cancelled, loadPlaylist has left the status at STALE,
					// NOT_FOUND or ERROR_LOADING. If the loader failed without throwing, it is
					// still LOADING. That status travels in this broadcast.
					Intent updateIntent = new Intent();
					updateIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
					updateIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(updateIntent);						
				}
				else {
					if (playlist != null) {
						// Notify interested parties that the Playlist has been 
						// successfully loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers that call
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Nothing loaded, so there is nothing to expand
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// The id is kept before expansion because a successful expand replaces
			// currentPlaylist. The error broadcasts below still name the playlist that was loaded.
			String currentPlaylistID = currentPlaylist.id;
			Playlist playlist = null;

			int filesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// An empty filename turns saving off. A null filename passes through, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

			// The cancelled flag is read here, before any work is done. A cancel of the expander
			// itself is caught after expand returns.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			}
			else {
				// If a playlist was loaded, expand it
				if (currentPlaylist != null) {
					final Resources res = getResources();

					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResID);
							final String[] titles = res.getStringArray(titlesResID);
							final String[] descriptions = res.getStringArray(descriptionsResID);
							final String[] trackTypes = res.getStringArray(trackTypesResID);
							// Carries the loaded playlist's folder and source across, so the
							// expanded playlist finds its tracks where the loaded one did.
							playlistExpander.path = currentPlaylist.folder;
							playlistExpander.url = currentPlaylist.url;
							playlistExpander.basePath = currentPlaylist.basePath;
							playlistExpander.fileName = currentPlaylist.fileName;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// A cancel of the expander, from onStartCommand or from onDestroy, takes precedence
			// over a null result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylistID);
			}
			else if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, currentPlaylistID);
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the newly expanded playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					// Notify interested parties that the Playlist has been 
					// successfully expanded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
				// EXPANDED does not remain the stored status.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// Saves whatever is current at this moment. When nothing has been loaded, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			/* Cancelling is handled in onStartCommand */
		}
	}

	/**
	 * Reads the file through a fresh loader kept in playlistStore so cancellation can reach it. It
	 * returns a playlist only when the load succeeded and its timestamp is fresh enough. Otherwise
	 * it returns null and leaves a status explaining why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the time the load itself takes is not
				// counted toward the playlist's age.
				final long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					final long ageMillisecs = nowMillisecs - playlistStore.timestamp;

					// For example, with maxAge 86,400,000 and a timestamp 25 hours old, the age is
					// 90,000,000, which exceeds maxAge, so the status becomes STALE and null is
					// returned. A negative age, from a timestamp in the future, is stale as well.
					// A maxAge of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// Caught ahead of IOException, which it extends, so a missing file gets its own
				// status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a loader built from the playlist and broadcasts PLAYLIST_SAVED or an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses playlistStore while the status is SAVING, so onDestroy leaves this save
			// alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify interested parties that the Playlist has been 
				// successfully saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Updates both the in-memory status and the preference. commit writes synchronously, so
	 * getStatus called from another component right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(Audio41232_PlaylistManager_PrefsTag, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf expects a name that setStatus
	 * wrote.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio41232_PlaylistManager.Audio41232_PlaylistManager_PrefsTag, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41232_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so this load accepts a saved playlist of
		// any age.
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String currentPlaylistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		}

		if (currentPlaylistID != null) {
			errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistID);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static final String Audio41232_PlaylistManager_PrefsTag = "com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager";
	
	static private final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.";

	static private final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static private final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static private final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static private final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	static private final long _24_HOURS_MILLISECS = 1 * 24 * 60 * 60 * 1000L;
}
