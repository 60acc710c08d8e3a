/*
 * Runs playlist loading, expansion and saving as background jobs, handling queued intents one at a
 * time, and reports each result through local broadcasts. LOAD reads a playlist file and checks
 * its age. EXPAND builds a new playlist from the current one plus four string-array resources.
 * SAVE writes the current playlist to a file. Each step records a PlaylistStatus both in a field
 * and in private shared preferences, so the static status queries work without a service instance,
 * and a CANCEL intent takes effect as soon as it arrives rather than waiting in the queue.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio41216_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from these prefixes, so a receiver must match the
	 * full prefixed strings below.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41216.PlaylistManager";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Static so other classes can read or replace the current playlist through the package
	 * accessors below, and so it outlives each short-lived service instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
	 * change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; the LOAD and EXPAND branches check it to report a cancelled status
	 * instead of a result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Exposes the prefix that every broadcast action from this service starts with.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	public Audio41216_PlaylistManager() {
		super("Audio41216_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish; only a load still pending or running gets the
		// CANCEL policy.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService calls onStartCommand on the main thread before queueing, so cancellation
		// reaches the loader and expander even while another intent is being handled on the worker
		// thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Reads the status that setStatus persisted; if nothing has been stored yet, the result is
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
    	{
    		status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept a playlist of any age, whereas a LOAD intent
     * without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio41216_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is stored first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load that finished after a
					// CANCEL arrived is still reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null && playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion always starts from the static current playlist; without one the branch
				// reports ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					Resources resources = null;
					String playlistId = playlist.id;
					int trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here; a null one passes this test,
					// and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !(("".equals(filename))) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel that arrived before expansion starts ends the job here, without
					// building an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist == null) {
							expandedPlaylist = null;
						} else {
							if ((resources = getResources()) == null) {
								expandedPlaylist = null;
							} else {
								// The expander takes its id and title from the current playlist
								// and, below, its folder, url, base path and file name, so the
								// expanded playlist keeps the same location.
								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (expander == null) {
									expandedPlaylist = null;
								} else {
									String[] files = resources.getStringArray(trackFilesResId);
									String[] titles = resources.getStringArray(trackTitlesResId);
									String[] descriptions = resources.getStringArray(trackDescriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.path =
											playlist.folder;
									expander.url =
											playlist.url;
									expander.basePath =
											playlist.basePath;
									expander.fileName =
											playlist.fileName;
									expandedPlaylist = expander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}
					// A cancelled expansion is reported even if a playlist was built, matching the
					// order used for loading.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// AudioService is notified before the broadcast, and the broadcast method
						// then makes the expanded playlist current.
						setStatus(PlaylistStatus.EXPANDED);
						// This receives the expanded playlist, which becomes current in the
						// broadcast below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// Saving reuses savePlaylist, which moves the status on to SAVING and then
						// SAVED or ERROR_SAVING and sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current when this intent is handled, not when it was
				// sent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The current status name is attached so receivers can tell cancellation from each kind of
	 * error; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so a receiver that calls
			// getCurrentPlaylist sees the new one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * Returns a playlist only when loading succeeds and the file is fresh enough; every other
	 * outcome returns null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Cancelled or failed loads return null; a failed load sets ERROR_LOADING.
				if (loader.isCancelled()) {
					
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// For example, with the one-day default of 86,400,000 ms, a timestamp
					// 90,000,000 ms old gives STALE; a timestamp in the future gives a negative
					// age, which is also STALE.
					long ageMillisecs = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is converted only after it passes the age check, and
						// AudioService hears of it before the LOADED broadcast is sent.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so callers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one wrapping the playlist, so onDestroy sees this
			// save while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored preference in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
    	SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (sharedPrefs != null) {
    		SharedPreferences.Editor editor = sharedPrefs.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			// commit writes synchronously, so getStatus in another component sees the new
    			// value as soon as this returns.
    			editor.commit();
    		}
    	}
	}

}
