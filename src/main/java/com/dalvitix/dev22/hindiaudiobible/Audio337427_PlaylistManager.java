/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. A load reads a file through a PlaylistLoader, checks its age
 * against a time limit and stores the result in the static currentPlaylist. Expand and save both
 * read that shared playlist. Expand builds a new playlist from four string-array resources and can
 * chain straight into a save. Each stage writes its status to shared preferences, so other
 * components can query it through the static helpers without binding. Cancel intents are caught in
 * onStartCommand on the main thread, which sets a flag and cancel policies that the worker checks
 * between steps.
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

public class Audio337427_PlaylistManager
extends IntentService {
	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337427.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * These broadcasts go out only through LocalBroadcastManager with CATEGORY_DEFAULT, so
	 * receivers must register with that manager to see them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";	

	/**
	 * Preferences file holding a single "STATUS" key, written by setStatus and read by getStatus,
	 * so the last status outlives this service instance.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337427.PlaylistManager";
	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared across service instances; it is replaced only after a successful
	 * load or expand and is read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by a cancel intent; the worker reads it before expanding and after
	 * loading.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist newPlaylist) { currentPlaylist = newPlaylist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio337427_PlaylistManager() {
		super("Audio337427_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that destroying the service does not
		// interrupt a save; an active expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) { 
				if (loader.isPending() || loader.isRunning()) loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; 
			}
		}
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning()) expander.cancel(); 
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file loaded and is fresh. Otherwise it returns null with
	 * status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the loader was
	 * cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long ttl) {
		long loadTime = 0;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				loadTime = System.currentTimeMillis();
				loader.load(this, filename); 
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// Example: ttl 86400000 and a file stamped 90000000 ms before loadTime give age
				// 90000000 > ttl, so STALE. A ttl of 0 skips the check entirely. A negative age
				// means the timestamp is later than now.
				long age = loadTime - loader.timestamp;
				if (ttl > 0 && (age < 0 || age > ttl)) {
					// Playlist on disk is older than ttl or dated in the future (stale)
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent publishes it to
					// currentPlaylist and broadcasts LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// no playlist on disk
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Rejects a null playlist or an empty filename with ERROR_SAVING. Otherwise it saves through a
	 * loader wrapped around the playlist, which onDestroy leaves alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return;

		try {
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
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
				// defaults to one day
				final long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}				
				Playlist playlist = loadPlaylist(filename, ttl);
				// Checked after the load returns, so a playlist that finished loading just as a
				// cancel arrived is still discarded and reported as CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {					
					// SUCCESS loading
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// FAILURE loading
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status name left by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String oldPlaylistId = playlist != null ? playlist.id : null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs a non-empty filename. A null filename passes this
				// test and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so a cancel can reach it mid-expansion. The source
						// playlist's folder, url, basePath and fileName are copied so the built
						// playlist keeps the same location.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descs = res.getStringArray(descsResId);
							String[] types = res.getStringArray(trackTypesResId);
							expander.path = playlist.folder;
							expander.url = playlist.url;
							expander.basePath = playlist.basePath;
							expander.fileName = playlist.fileName;
							expandedPlaylist = expander.expand(files, titles, descs, types).build();	
						}
					}
				}

				// Checked after expand returns, so a cancelled expansion is reported even if build
				// produced a playlist, and currentPlaylist keeps the old one.
				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced and EXPANDED is broadcast.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// SUCCESS expanding
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Runs on the same worker thread after the EXPANDED broadcast, so a SAVED or
					// error broadcast follows it.
					if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
				} else {
					// FAILURE expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. With none, the status goes from SAVING to
				// ERROR_SAVING and an error is broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Keeps the status in memory for broadcasts and in preferences for other components. commit()
	 * writes synchronously, so getStatus sees the new value once this returns. Mode 0 is
	 * MODE_PRIVATE.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();		
	}
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name is mapped back with
	 * PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper callingContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = callingContext.getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) { 
	        	if (settings.contains("STATUS")) {
	        	String strStatus = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	status = PlaylistStatus.valueOf(strStatus);
	    	}
        }
		return status;		
	}
	
	
	static boolean isExpanding(ContextWrapper callingContext) {
		return getStatus(callingContext) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus status = getStatus(callingContext);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper callingContext) {
		PlaylistStatus status = getStatus(callingContext);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Sets the maximum age to 0, which disables the staleness check, so a playlist of any age on
	 * disk is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio337427_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;		
	}
	
	/**
	 * Sends the status held at the moment of the call; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
