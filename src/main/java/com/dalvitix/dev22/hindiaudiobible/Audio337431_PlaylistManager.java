/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks the branch
 * by action. A load reads a file through a PlaylistLoader, and an expand fills in the current
 * playlist from string-array resources through a PlaylistExpander. A save writes the current
 * playlist back to a file. Expand and save read the static current playlist, so a load or
 * setCurrentPlaylist has to come first. Each step also records a PlaylistStatus in shared
 * preferences, where other components read it through the static helpers.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev22.hindiaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev22.hindiaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337431_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.";
	public static final String BROADCAST_MANAGER_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_MANAGER_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_MANAGER_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_MANAGER_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_MANAGER_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * Any max age of zero or below makes loadPlaylist accept the file without comparing its
	 * timestamp.
	 */
	public static final long MAX_AGE_DONT_CHECK = 0L;
	/**
	 * 24 * 60 * 60 * 1000 = 86400000. A load intent gets this limit when it carries no max-age
	 * extra.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	public static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

	private static final String STATUS_PREFS = "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager";

	/**
	 * Static, so the playlist outlives this service instance, which stops once its queue is empty.
	 * Later expand or save intents and getCurrentPlaylist callers read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent works on the worker thread.
	 */
	private volatile  PlaylistLoader loader;
	private volatile  PlaylistExpander expander;
	private volatile  boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in memory so error and not-loaded broadcasts can report it. setStatus keeps it equal to
	 * the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio337431_PlaylistManager() {
		super("Audio337431_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist loadedPlaylist) {
		Audio337431_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the save loader, so it is not given the cancel
		// policy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelPolicy = PlaylistLoader.CancelPolicy.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	// Cancel requests are handled here at once instead of waiting in the intent queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel intent is still passed to super and queued afterwards. onHandleIntent has no
		// branch for ACTION_CANCEL, so it does nothing there.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is not reset anywhere in this class, so later intents handled by this
				// instance see it as cancelled.
				cancelled = true;
				if (loader != null) loader.cancelPolicy = PlaylistLoader.CancelPolicy.CANCEL;
				if (expander != null) expander.cancel();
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
				// createLoadIntent sends MAX_AGE_DONT_CHECK, so only intents built elsewhere fall
				// back to the one-day limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked before the null test because a cancelled load also returns null, and
					// it must be reported as a cancellation and not as not-loaded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_MANAGER_PLAYLIST_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							this.loadedPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_FILENAME, filename);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
					} else {
						final Intent intentBroadcast = new Intent();
						intentBroadcast.setAction(BROADCAST_MANAGER_PLAYLIST_NOT_LOADED);
						intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentBroadcast.putExtra(EXTRA_STATUS, status.name());
						intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentBroadcast);
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistPartial = loadedPlaylist;
				final String playlistId = (playlistPartial != null) ? playlistPartial.id : null;
				Playlist playlist = null;
				if (playlistPartial != null) {
					final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving here. With a null filename and the save
					// flag set, savePlaylist still runs later, rejects the null, and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistPartial.id);
						return;
					} else if (playlistPartial != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel intent or onDestroy can stop the
							// expansion while it runs.
							expander = new PlaylistExpander(playlistPartial.id, playlistPartial.title);
							if (expander != null) {
								String[] files = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descriptions = res.getStringArray(resIdDescriptions);
								String[] trackTypeNames = res.getStringArray(resIdTrackTypes);
								// The expanded playlist takes its folder, URL, base path and file
								// name from the partial one, so saving it writes to the same
								// location data.
								expander.path = playlistPartial.folder;
								expander.url = playlistPartial.url;
								expander.basePath = playlistPartial.basePath;
								expander.fileName = playlistPartial.fileName;
								playlist = expander.expand(files, titles, descriptions, trackTypeNames).build();
							}
						}
					}
					// Cancellation wins over a non-null result, matching the check order in the
					// load branch.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistPartial.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_MANAGER_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the partial one before broadcasting,
							// so receivers calling getCurrentPlaylist get the expanded version.
							this.loadedPlaylist = playlist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(intentBroadcast);
						}
						// The save runs only after the expanded broadcast has gone out. A failed
						// save sends its own error broadcast and does not undo the EXPANDED
						// notice.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when nothing has been loaded yet. playlistId is then null, so the
					// error broadcast carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends as ERROR_SAVING, with an
				// error broadcast from savePlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so cancel handling can set its cancel policy while load runs.
		loader = new PlaylistLoader();
		if (loader != null) try {
			// The time is taken before the load, so the age does not include the time spent
			// reading. For example, with the one-day limit and a file stamped two hours earlier,
			// age = 7200000, which is at most 86400000, so the playlist is FRESH.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				final long age = now - loader.timestamp;
				// A negative age, from a timestamp later than now, counts as stale unless the
				// check is disabled.
				if (maxAgeMillis <= MAX_AGE_DONT_CHECK || (age >= 0 && age <= maxAgeMillis)) {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears about the playlist only when it is fresh. A stale file is
					// read but not converted.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Replaces the loader field with one built from the playlist. Every path that does not reach
	 * saved = true sets ERROR_SAVING and broadcasts an error with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(BROADCAST_MANAGER_PLAYLIST_SAVED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentBroadcast);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus status) {
		// commit writes synchronously, so a component calling getStatus right after this returns
		// sees the new value.
		this.status = status;
		SharedPreferences sp = getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString("STATUS", status.name());
				spe.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus call by any instance, including
	 * one that has since stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio337431_PlaylistManager.ACTION_LOAD, null, context, Audio337431_PlaylistManager.class);
		intent.putExtra(Audio337431_PlaylistManager.EXTRA_FILENAME, filename);
		// Disables the freshness check, so a cached file of any age is accepted.
		intent.putExtra(Audio337431_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio337431_PlaylistManager.MAX_AGE_DONT_CHECK);
		return intent;
	}

	/**
	 * Always includes the current status name. The filename and id extras are added only when
	 * non-null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(BROADCAST_MANAGER_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intentBroadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
