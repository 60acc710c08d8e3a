/*
 * A background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on a worker thread and reporting each outcome through local broadcasts. A load
 * reads a file through a Playlist.PlaylistLoader, checks its age and publishes the result as the
 * static current playlist. An expand builds a larger playlist from four string-array resources on
 * top of the current one and may then save it; a save writes the current playlist to a file. Each
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, which
 * the static status checks read. Cancel requests go through onStartCommand so they can reach a
 * load or expand that is still running.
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

public class Audio337460_PlaylistManager extends IntentService {
	/**
	 * Replaced on every load and every save; it is volatile because onDestroy and onStartCommand
	 * read it from the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; it changes only after a successful load or
	 * expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences; onDestroy reads it to spare a running save,
	 * and every not-loaded and error broadcast copies its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset, so every later load or expand handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Builds the action and broadcast names; the extras below use a different prefix string.
	 */
	static public String getActionPrefix() { return "com.dalvitix.dev22.hindiaudiobible.Audio337460.PlaylistManager."; }
	public final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	public final static String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	/**
	 * A long in milliseconds; when it is absent a load uses one day (86400000), and zero or a
	 * negative value turns the age check off.
	 */
	public final static String EXTRA_MAX_AGE_MS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * These four hold string-array resource ids for an expand and default to 0 when missing.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	
	public Audio337460_PlaylistManager() {
		super("Audio337460_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * The stored string is written only by setStatus from an enum name, so valueOf maps it back;
	 * with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337460.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as busy here and also in isSavingOrExpanding.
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
		Intent intent = new Intent(Audio337460_PlaylistManager.ACTION_LOAD, null, context, Audio337460_PlaylistManager.class);
		intent.putExtra(Audio337460_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check, so the playlist is loaded however old it is
		intent.putExtra(Audio337460_PlaylistManager.EXTRA_MAX_AGE_MS, 0l);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, so every broadcast below goes only to receivers
		// inside this app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If still saving, we do not want to cancel, let it finish and write all data to file
		if(status != PlaylistStatus.SAVING) {
			// The loader is signalled through its cancelPolicy field, whereas the expander is
			// stopped by cancel() whatever the status.
			if(loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here rather than in onHandleIntent, so that it takes effect while a load or expand is still running
		if(intent != null) {
			if(ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				if(expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super below and queued, but onHandleIntent
				// does nothing with it.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the default, a file saved two days ago is STALE and is not published.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				if(filename == null || "".equals(filename)) {
					// A null filename leaves EXTRA_FILENAME out of the error broadcast; an empty
					// one is sent as it is.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and that status is
				// reported by the not-loaded broadcast below.
				playlist = loadPlaylist(filename, maxAgeMs);				
				
				// Cancellation takes precedence over any other reason for not having a playlist
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Overwrites whatever status loadPlaylist set, even FRESH, so no loaded
					// broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(playlist != null) {
					if(playlist != null) {
						// Notify listeners that the playlist is loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before the broadcast so receivers can fetch the playlist
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE or NOT_FOUND, for example, or LOADING when the loader returned
					// normally but reported failure, since loadPlaylist sets no status then.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the id and fields used below all come from the same playlist
				// even if setCurrentPlaylist runs meanwhile.
				Playlist existingPlaylist = currentPlaylist;
				String playlistId = null;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
				}else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Get expander parameters; only save afterwards if a filename was given
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename forces false; with a null filename and the flag set,
				// savePlaylist rejects the name and reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename)?false:intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
						if(expander != null) {
							// Each id must name a string-array resource; Resources.getStringArray
							// throws NotFoundException for an unknown id such as the default 0.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander playlistExpander = expander;
							// Copied from the existing playlist so the expanded one keeps its
							// asset folder, url, base path and file name.
							playlistExpander.basePath = existingPlaylist.basePath;
							playlistExpander.path = existingPlaylist.folder;
							playlistExpander.url = existingPlaylist.url;
							playlistExpander.fileName = existingPlaylist.fileName;
							playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation takes precedence over any other reason for not having a playlist
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if(playlist != null) {
					// EXPANDED is stored before AudioService is told and before listeners hear of
					// it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Notify listeners that the playlist is expanded
					if(playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Runs after the expanded broadcast, so the status moves on to SAVING and then
					// SAVED or ERROR_SAVING.
					if(saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist or no filename this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancel is handled in onStartCommand
				;
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: no playlist
					;
				} else {
					long age = now - loader.timestamp;
					// With maxAgeMs 86400000, a timestamp one hour old gives age 3600000 and
					// FRESH; a timestamp in the future makes age negative and gives STALE.
					if(maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears only about fresh playlists; a stale one is dropped.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Loaded, but older than allowed
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the playlist in a new loader that replaces the field; while the status is SAVING,
	 * onDestroy leaves that loader's cancel policy alone. Each path that does not return after the
	 * saved broadcast falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && !(filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes the preferences before returning, so a static status check made right after
	 * this call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337460.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell a cancel from a failure; the filename and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
}
