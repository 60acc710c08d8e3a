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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. It keeps
 * the result in a static current playlist, persists every status change in shared preferences and
 * reports outcomes through LocalBroadcastManager.
 */
public class Audio337447_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist. The service replaces it only after a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader playlistStore;	
	private volatile Playlist.PlaylistExpander playlistBuilder;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * All broadcasts go through LocalBroadcastManager, so receivers must register with it, not
	 * with Context.registerReceiver.
	 */
	public static final String BROADCAST_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager.broadcast.";
	/** Broadcast that is sent after a requested playlist is loaded from file */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX +"PLAYLIST_LOADED";
	/** Broadcast that is sent after a new playlist is expanded */
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX +"PLAYLIST_EXPANDED";
	/** Broadcast that is sent after a playlist is saved to file */
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX +"PLAYLIST_SAVED";
	/** Broadcast that is sent when we fail to load a requested playlist */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +"PLAYLIST_NOT_LOADED";
	/** Broadcast that is sent as a generic error (see status for basic type of error) */
	public static final String ACTION_ERROR = BROADCAST_PREFIX +"ERROR";
	
	
	
	// Intent-specific values for actions and extras
	
	/** Action to request a playlist to be loaded from file*/
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Action to request the current playlist to be expanded from resource arrays*/
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Action to request that the current playlist (either loaded or newly expanded) be written to file*/
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** cancel the current load/expand request*/
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337447.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	public Audio337447_PlaylistManager() {
		super("Audio337447_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Not applied while status is SAVING, so a write in progress is not cut short when the
		// service stops.
		if(status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
			playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		if(playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Try to cancel the building process 
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; // signal cancellation
				}
				if(playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();				
			}
		}
		// CANCEL still reaches onHandleIntent through the queue, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handle an intent, extracting the relevant parameters from the intent
	 * and loading, expanding or saving the playlist on the service's
	 * worker thread.
	 */
	@Override 
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				/*
				 * Step 1: Get the filename and the maximum age of the
				 * saved playlist
				 */
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day. A value of 0
				// or below disables the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24l*60l*60l*1000l);
				/*
				 * Step 2: Load the playlist via the PlaylistLoader
				 */
				Playlist playlist = null;
				// A missing or empty filename is reported as ERROR_LOADING before any loader is
				// created.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Checked again after loading, because a CANCEL may have arrived on the main
				// thread while load() ran.
				if(cancelled || (playlistStore!= null && playlistStore.isCancelled()) 
						|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
				/* 
				 * Step 3: Report the results to the UI
				 */
				if(playlist == null) {
					// Set up a broadcast to notify the UI that we didn't load the 
					// expected playlist	
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist, such as STALE or NOT_FOUND, tells the
					// receiver why nothing was loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				} else {
					// We have a loaded playlist. Report it to the UI via a broadcast
					// and keep it as the current playlist
					if(playlist != null) {
						// Set up a broadcast to notify the UI that we've loaded the
						// the desired playlist
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This becomes the skeleton for a later ACTION_EXPAND.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);		
						broadcaster.sendBroadcast(loadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				/*
				 * Step 1: Get the resource arrays to expand the current
				 * playlist with, and whether to save it afterwards
				 */
				Playlist skeleton = currentPlaylist;
				boolean savePlaylist = false;
				String newFilename = null;
				String id = null;
				int resFilesID = 0;
				int resTitlesID = 0;
				int resDescriptionsID = 0;
				int resTypesID = 0;						
				// Expanding needs a playlist already loaded or set through setCurrentPlaylist.
				// Without one the request fails with ERROR_EXPANDING.
				if(skeleton != null) {
					id = skeleton.id;
					// All four resource IDs must be supplied. A missing extra leaves 0, and
					// getStringArray(0) throws Resources.NotFoundException.
					resFilesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					resTitlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					resDescriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					resTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					newFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					savePlaylist = 
							!"".equals(newFilename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				/*
				 * Step 2: Construct the complete playlist via the
				 * PlaylistExpander, using the current playlist's properties
				 * and the resource arrays.
				 */
				Playlist completePlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, skeleton.id);
					completePlaylist = null;
					return;
				} else if(skeleton != null) {
					Resources resources = getResources();
					if(resources != null) {
						// Stored in the field so onStartCommand and onDestroy can cancel the
						// expansion while expand() runs.
						playlistBuilder = new Playlist.PlaylistExpander(
								skeleton.id, skeleton.title);
						if(playlistBuilder != null) {								
							String[] files = 
									resources.getStringArray(resFilesID);
							String[] titles = 
									resources.getStringArray(resTitlesID);
							String[] descriptions = resources
									.getStringArray(resDescriptionsID);
							String[] types = 
									resources.getStringArray(resTypesID);
							
							// These properties are copied from the skeleton; only the track list
							// comes from the resource arrays.
							playlistBuilder.path = skeleton.folder;
							playlistBuilder.url = skeleton.url;
							playlistBuilder.basePath = skeleton.basePath;
							playlistBuilder.fileName = skeleton.fileName;
							
							
							completePlaylist = playlistBuilder.expand(files, 
									titles, descriptions, 
									types).build();
						}
					}
				}
				// A cancellation from the main thread is reported even if expand() returned a
				// playlist, and nothing is saved.
				if(playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return; // cancelled, so stop
				} 
				/* 
				 * Step 3: Report the results to the UI
				 */
				if(completePlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(completePlaylist);
					// Set up a broadcast to notify the UI that we've loaded the
					// the desired playlist
					if(completePlaylist != null) {
						Intent createdIntent = new Intent();
						createdIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						createdIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = completePlaylist;
						createdIntent.putExtra(
								EXTRA_PLAYLIST_ID, completePlaylist.id);		
						broadcaster.sendBroadcast(createdIntent);
					}
					// The EXPANDED broadcast is sent before the save, so receivers get it ahead of
					// PLAYLIST_SAVED or the save error.
					if(savePlaylist) {
						savePlaylist(completePlaylist, newFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) { 
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. With no current playlist, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Load a playlist based on the filename given
	 * @param filename
	 * @param maxAgeMillis
	 * @return the loaded playlist instance, or null if couldn't load
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Kept in the field so a CANCEL or onDestroy can set its cancel policy during load().
		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
				// Taken before load(), so the time spent reading the file does not add to the age.
				long currentMillis = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long ageMillis = (currentMillis - playlistStore.timestamp);
					// A playlist is stale if it is older than maxAgeMillis or stamped in the
					// future (negative age). For example, one saved 25 h ago under the one-day
					// default has age 90,000,000 > 86,400,000, so it is STALE and null is
					// returned. A maxAgeMillis of 0 or below accepts any age.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {		
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Save a playlist to the given file and notify the UI
	 * @param completePlaylist
	 * @param filename
	 */
	private void savePlaylist(Playlist completePlaylist, String filename) {
		boolean success = false;
		// A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING
		// plus an error broadcast.
		if (completePlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			/// Prepare a new PlaylistLoader to save the completed playlist
			playlistStore = new Playlist.PlaylistLoader(completePlaylist);
			if(playlistStore == null) {
				return;
			} else {	
				try {
					playlistStore.save(this, filename);
					// success is set only after save() returns, so an IOException falls through to
					// the error path below.
					success = true;
					setStatus(PlaylistStatus.SAVED);
					// Notify UI
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(savedIntent);
				} catch (IOException e) { 
					e.printStackTrace();
				}
			}
		}
		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Records the status and persists it to shared preferences so that 
	 * other components can read it
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so callers set the error status before broadcasting.
		this.status = status;
		final SharedPreferences statusPrefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor statusEditor;
		if(statusPrefs != null) {
			statusEditor = statusPrefs.edit();
			if(statusEditor != null) {
				statusEditor.putString(
						PREFS_STATUS, status.name());
				// commit() writes synchronously, so getStatus in another component sees the new
				// value once this returns.
				statusEditor.commit();
			}
		} 
	}
	
	/**
	 * 
	 * @param context
	 * @return the last status of the playlist manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = 
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(statusPrefs != null) {
			if(statusPrefs != null && statusPrefs.contains(PREFS_STATUS)) { 
				// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
				// constant. Renaming a constant therefore breaks reading a value stored under the
				// old name.
				status = PlaylistStatus.valueOf(statusPrefs.getString(
								PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Returns true if the manager is in the middle of expanding a playlist
	 * @param context
	 */
	static boolean isExpanding(ContextWrapper context) {		
		// Reads the persisted status, so it works without a running service and reports the last
		// status recorded.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the manager is in the middle of either loading or 
	 * expanding a playlist
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the manager is in the middle of saving or 
	 * expanding a playlist
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {		
		PlaylistStatus status = getStatus(context); 
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String fromFile) {
		Intent intent = new Intent(
				ACTION_LOAD, 
				null, 
				context,
				Audio337447_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fromFile);
		// The max age is 0, so loadPlaylist skips the age check and accepts a saved playlist of
		// any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (-1*0));
		return intent;
	}
	/**
	 * Sends an error broadcast using the currently set error status
	 * @param filename filename for the playlist involved, if available
	 * @param id ID of the playlist involved, if available
	 */
	private void broadcastError(String filename, String id) {		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {			
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {			
			intent.putExtra(EXTRA_PLAYLIST_ID, id);		
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * @return the action prefix for intents handled by the PlaylistManager
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
