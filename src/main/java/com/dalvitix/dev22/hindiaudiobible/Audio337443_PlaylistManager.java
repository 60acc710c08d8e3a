/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome by
 * local broadcast and recording a status in shared preferences that the static helpers read back.
 * onHandleIntent dispatches on the action: LOAD reads a file through PlaylistLoader and checks its
 * age, EXPAND builds a fuller playlist from string-array resources named in the intent, and SAVE
 * writes the current playlist. Loaded and expanded results go into a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist, so EXPAND and SAVE need an earlier LOAD or
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand, on the main thread, so it can
 * reach a job that is already running.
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

public class Audio337443_PlaylistManager extends IntentService {


	/**
	 * Shared prefix of every action and broadcast name, also returned by getActionPrefix.
	 */
	private static final String actionPrefix = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager.";

	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";

	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLIS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file holding the single "STATUS" key written by setStatus and read by getStatus,
	 * so the status outlives this service instance.
	 */
	private static final String SHARED_PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337443.PlaylistManager";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;


	/**
	 * Static because an IntentService stops itself once its queue is empty, and a later instance
	 * must still find the playlist from the last LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;


	/**
	 * Volatile because it is assigned on the worker thread but read in onStartCommand and
	 * onDestroy on the main thread; it holds the loader of a load or of a save.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set only in onStartCommand; once true, later LOAD and EXPAND intents handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio337443_PlaylistManager() {
		super("Audio337443_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving keeps its cancel policy, so only loads get the CANCEL policy
		// when the service is torn down.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// If canceling, cancel immediately.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLIS,
						DEFAULT_MAX_AGE_MILLIS);
				// A null filename sends the error broadcast without a filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// If canceled, report the cancellation as an error.
				if (cancelled
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (playlistExpander != null && playlistExpander
								.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status in this broadcast, such as STALE, NOT_FOUND or ERROR_LOADING, tells
				// receivers why nothing was loaded.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS,
							status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
					return;
				} else if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast
							.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(
							EXTRA_PLAYLIST_ID,
							playlist.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Local copy, since setCurrentPlaylist can replace the static field while
				// expansion runs.
				final Playlist playlistUnexpanded = currentPlaylist;
				if (playlistUnexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlistUnexpanded.id;
				// Each of the four ids defaults to 0, which is not a valid resource id, so the
				// intent must supply all of them as string-array resources.
				int filesResId = intent
						.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null one does not: savePlaylist then
				// rejects it and the status ends at ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistUnexpanded.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlistUnexpanded.id,
								playlistUnexpanded.title);
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// Copying these location fields lets the built playlist keep the
							// unexpanded one's folder, url, base path and file name.
							playlistExpander.path = playlistUnexpanded.folder;
							playlistExpander.url = playlistUnexpanded.url;
							playlistExpander.basePath = playlistUnexpanded.basePath;
							playlistExpander.fileName = playlistUnexpanded.fileName;
							playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over any playlist the expander returned.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This is given the expanded playlist before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
					// Here the status moves from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns null unless the file loads and is fresh enough. A cancelled load leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so a slow read does not add to the measured age.
				final long catalogRequestTime = System
						.currentTimeMillis();

				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// For example, a file stamped 30 minutes before the request has an age of
					// 1,800,000 ms, within the default 86,400,000, so it is FRESH; a stamp in the
					// future gives a negative age and is STALE unless maxAgeMillis is 0 or less.
					final long age = catalogRequestTime
							- playlistStore.timestamp;
					if (maxAgeMillis <= 0
							|| (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about fresh playlists; stale ones are dropped
						// and null is returned.
						AudioService
								.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistStore.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns; a null playlist, a null or empty filename or
	 * an IOException falls through to ERROR_SAVING and the error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore with status SAVING, so onDestroy sees the save and leaves its
			// cancel policy alone.
			playlistStore = new Playlist.PlaylistLoader(
					playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first for onDestroy and broadcastError; commit writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Read from preferences rather than the instance field, so these helpers work without a
	 * reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio337443_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
		return intent;
	}

	/**
	 * The broadcast always carries the current status; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

}
