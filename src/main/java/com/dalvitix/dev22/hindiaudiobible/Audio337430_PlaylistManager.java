/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Every status change is written to shared preferences, so other
 * components can query progress through the static helpers without binding to the service. A load
 * reads a file through a Playlist loader, checks its age and, on success, stores the result in the
 * static current playlist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's location fields, then may save it. Cancel intents are caught on the main
 * thread and set flags that the worker checks later.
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

public class Audio337430_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	/**
	 * 86,400,000 ms: the maximum age used when a load intent carries no max-age extra.
	 */
	private static final long DAY_MILLISECONDS = 1000 * 60 * 60 * 24;
	/**
	 * Each ACTION_ constant begins with this text, so callers can match this service's actions by
	 * prefix.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.";
	private static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static so it outlives each service instance; it is replaced only by a successful load or
	 * expand, or by setCurrentPlaylist, and it is the input for expand and save.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in broadcasts and onDestroy; every change goes through
	 * setStatus so the persisted copy matches.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and never reset, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save; savePlaylist replaces it, which is why
	 * onDestroy checks the status before touching it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio337430_PlaylistManager() {
		super("Audio337430_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All result broadcasts go through this local manager, so they reach only receivers
		// registered in this app's process.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save also keeps its loader in this field, so the SAVING check avoids cancelling a save
		// that is under way.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning())
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expansion that the worker thread is still handling.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				if (expander != null)
					expander.cancel();
				// Stopping the service also leads to onDestroy, which cancels any pending or
				// running expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECONDS);
				final Playlist loadedPlaylist;
				if ((filename != null) && !"".equals(filename)) {
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns, because the flag can be set
					// during the load; CANCELLED_LOADING then overwrites the status that
					// loadPlaylist set, and neither loaded nor not-loaded is broadcast.
					if (cancelled
							|| (((loader != null) && loader.isCancelled()) || ((expander != null) && expander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result leaves a status such as STALE, NOT_FOUND or ERROR_LOADING, which
				// the not-loaded broadcast carries so receivers can tell the cases apart.
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent to = new Intent();
						to
								.setAction(BROADCAST_PLAYLIST_LOADED);
						to.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast is sent, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = loadedPlaylist;
						to.putExtra(EXTRA_FILENAME, filename);
						to.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcaster.sendBroadcast(to);
					}
				} else {
					Intent to = new Intent();
					to
							.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					to.addCategory(Intent.CATEGORY_DEFAULT);
					to.putExtra(EXTRA_STATUS,
							status.name());
					to.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(to);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist newPlaylist;
				// The expansion works from this snapshot, so a playlist stored later does not
				// change the one being expanded.
				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					final int filesId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = intent
							.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false)
							&& !"".equals(saveFilename);
					// A cancel that arrived earlier skips building the expander entirely.
					if (cancelled) {
						newPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist == null) {
						newPlaylist = null;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it during the expansion.
							expander = new Playlist.PlaylistExpander(
									oldPlaylist.id,
									oldPlaylist.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesId);
								final String[] titles = res
										.getStringArray(titlesId);
								final String[] descriptions = res
										.getStringArray(descriptionsId);
								final String[] trackTypes = res
										.getStringArray(trackTypesId);
								// The expanded playlist keeps the old playlist's folder, URL, base
								// path and file name.
								expander.path = oldPlaylist.folder;
								expander.url = oldPlaylist.url;
								expander.basePath = oldPlaylist.basePath;
								expander.fileName = oldPlaylist.fileName;
								newPlaylist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							} else {
								newPlaylist = null;
							}
						} else {
							newPlaylist = null;
						}
					}
					// A cancelled expander wins even if a playlist was built, so nothing is
					// published or saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the new playlist before currentPlaylist is replaced
						// below.
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent to = new Intent();
							to
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							to.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							to.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							broadcaster.sendBroadcast(to);
						}
						// The save runs on the same worker thread after the expanded broadcast, so
						// the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded or expanded yet, the playlist is null and
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh; otherwise returns null and leaves
	 * the reason in the status.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the age is measured against the moment the
				// request started.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean fresh = true;
					// Example: maxAge 86,400,000 and a timestamp two days old give age
					// 172,800,000, which exceeds maxAge, so the status is STALE. A timestamp in
					// the future gives a negative age and is stale too. A maxAge of 0 or less
					// skips the check.
					long age = now - loader.timestamp;
					if (maxAge > 0)
						if ((age < 0) || (age > maxAge))
							fresh = false;
					if (!fresh)
						setStatus(PlaylistStatus.STALE);
					else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String saveFilename) {
		if ((playlist == null) || (saveFilename == null) || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader reuses the loader's file format, and the field
			// then points at this save for onDestroy.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, saveFilename);
				setStatus(PlaylistStatus.SAVED);
				Intent to = new Intent();
				to.setAction(BROADCAST_PLAYLIST_SAVED);
				to.addCategory(Intent.CATEGORY_DEFAULT);
				to.putExtra(EXTRA_FILENAME, saveFilename);
				broadcaster.sendBroadcast(to);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(saveFilename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted status, so it works while no service instance is running; it returns
	 * UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFERENCE_STATUS))
			status = PlaylistStatus.valueOf(prefs
					.getString(PREFERENCE_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 disables the staleness check, so a saved playlist of any age loads.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio337430_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The status name lets receivers tell a cancel from an error; the filename and id are added
	 * only when not null.
	 */
	private void broadcastError(String playlistLocation, String playlistId) {
		Intent to = new Intent();
		to.setAction(BROADCAST_ERROR);
		to.addCategory(Intent.CATEGORY_DEFAULT);
		to.putExtra(EXTRA_STATUS, status.name());
		if (playlistLocation != null)
			to.putExtra(EXTRA_FILENAME, playlistLocation);
		if (playlistId != null)
			to.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(to);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
