/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The loaded or expanded playlist is kept in a
 * static field, so later expand and save requests work on whatever a previous request produced.
 * Each step's status is mirrored into shared preferences, so other components can query progress
 * through the static helpers without binding to the service. Cancel requests are caught in
 * onStartCommand on the main thread, which flags the running loader or expander instead of waiting
 * behind it in the queue.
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

public class Audio41215_PlaylistManager extends IntentService {

	/**
	 * Common root of the action and broadcast names, returned by getActionPrefix.
	 */
	private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41215.PlaylistManager.";

	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41215.PlaylistManager";

	private static final String ACTION_PREFIX = PREFIX + "action.";

	/**
	 * The action strings select the branch in onHandleIntent; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static, so the playlist outlives this service instance; it is replaced only after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager = null;
	
	public Audio41215_PlaylistManager() {
		super(Audio41215_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every branch of onHandleIntent may
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, a loader is left alone so the file being written is not cut off; a load in
		// progress is flagged to cancel.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isRunning() || loader.isPending())
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
		} else {
			String action = intent.getAction();
			// Handled here because onHandleIntent only sees intents after the current one
			// finishes; setting the flags now lets the running loader or expander stop early.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
		} else {
			String action = intent.getAction();
			String filename = null;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day (86400000 ms) when the caller gives no age.
				long max_age_millisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							max_age_millisecs);
					// Cancellation wins even when a playlist came back, so it is not made current.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean save_after = false;
				Playlist playlist = null;
				// The id is captured now so error broadcasts below can still name the source
				// playlist.
				Playlist pl = getCurrentPlaylist();
				String id = null;
				if(pl != null)
					id = pl.id;
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs_id = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int types_id = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so with the save flag set savePlaylist
					// later rejects it and reports ERROR_SAVING.
					if (!"".equals(filename))
						save_after = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
					// Checked before reading resources so a cancel that arrived while queued skips
					// the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									pl.id,
									pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(files_id);
								String[] titles = res
										.getStringArray(titles_id);
								String[] descriptions = res
										.getStringArray(descs_id);
								String[] types = res.getStringArray(types_id);
								// Title, folder, url, base path and file name come from the
								// current playlist. Only the tracks come from resources.
								expander.path = pl.folder;
								expander.url = pl.url;
								expander.basePath = pl.basePath;
								expander.fileName = pl.fileName;
								playlist = expander
										.expand(files, titles, descriptions, types)
										.build();
							}
						}
					}
					// A cancel arriving during expand marks the expander cancelled; that is
					// reported even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the expanded playlist. The
							// expanded one becomes current below.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
							// Saving runs on the same worker thread, after listeners have already
							// heard the playlist was expanded.
							if (save_after)
								savePlaylist(playlist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		// Stored in the field so onStartCommand and onDestroy can cancel the load in progress.
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		try {
			// Taken before loading, so time spent reading the file does not count toward the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(loader.isCancelled() || loader.hasFailed())
				return null;
			long age = now - loader.timestamp;
			// A non-positive max age skips the check. Example: max age 86400000 and a timestamp
			// 90000000 ms before now give age 90000000, which is too old, so the status becomes
			// STALE and null is returned; a negative age (timestamp in the future) is also STALE.
			if (max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
				setStatus(PlaylistStatus.STALE);
			else {
				Playlist playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader; while status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed == null)
				return;
			ed.putString("STATUS", status.name());
			ed.commit();
		}
	}

	/**
	 * Returns UNKNOWN until the service has recorded a status at least once.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null,
				context, Audio41215_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist, so a saved playlist of any age is
		// accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Every error broadcast carries the current status, which tells listeners whether loading,
	 * expanding or saving failed or was cancelled.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(i);
	}
	
	public static String getActionPrefix() {
		return PREFIX;
	}

}
