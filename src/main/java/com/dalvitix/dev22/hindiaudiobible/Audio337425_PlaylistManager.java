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
 * IntentService that handles load, expand and save requests one at a time on its worker thread,
 * reports results as local broadcasts, and mirrors its status into SharedPreferences so it can be
 * read while the service is not running.
 */
public class Audio337425_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use ACTION_PREFIX, but extras use EXTRA_PREFIX, so receivers must
	 * read extras under the extra keys, not the action prefix.
	 */
	private static final String	ACTION_PREFIX	= "com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.";
	private static final String	EXTRA_PREFIX	= "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
	
	private static final String	ACTION_LOAD									= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_EXPAND								= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_SAVE									= ACTION_PREFIX + "action.SAVE";
	private static final String	ACTION_CANCEL								= ACTION_PREFIX + "action.CANCEL";
	private static final String	BROADCAST_PLAYLIST_LOADED					= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED					= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_SAVED					= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED				= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	BROADCAST_ERROR								= ACTION_PREFIX + "broadcast.ERROR";

	private static final String	EXTRA_STATUS								= EXTRA_PREFIX + "extra.STATUS";

	// For expansion
	private static final String	EXTRA_FILES_RES_ID							= EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID							= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID					= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID					= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_SAVE_AFTER_FULL_EXPANSION				= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	// For save and load
	private static final String	EXTRA_FILENAME								= EXTRA_PREFIX + "extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID							= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// For load
	private static final String	EXTRA_MAX_AGE_MILLISECS						= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Current state of PlaylistManager; update through setStatus(PlaylistStatus)
	 */
	private volatile					PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander		expander;
	/**
	 * Once set it stays true for this instance, so every later load or expand handled by the same
	 * instance is reported as cancelled.
	 */
	private volatile boolean						cancelled;

	/**
	 * Stores the currently active playlist.
	 */
	private static Playlist playlist;
	
	/** 
	 * LocalBroadcastManager used for delivering results.
	 */
	private LocalBroadcastManager broadcaster;

	// ==================================================================================================================================================
	// Start ▒▒▒▒▒  Constructor and basic service stuff
	// ==================================================================================================================================================
	
	public Audio337425_PlaylistManager() {
		super("Audio337425_PlaylistManager");
	}

	/**
	 * The playlist is static so it outlives the service instance; EXPAND and SAVE work on whatever
	 * is stored here.
	 */
	static void setCurrentPlaylist(Playlist playlist) { Audio337425_PlaylistManager.playlist = playlist; }
	static Playlist getCurrentPlaylist() { return playlist; }
	
	/**
	* Called upon service creation.  Creates instance of LocalBroadcastManager to deliver results.
	*/
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every result path broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	* Called upon termination of service.  Attempts to cancel loading or expanding process before closing.
	*/
	@Override
	public void onDestroy() {
		// Cancel loading or expanding if still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		// The loader is not cancelled while SAVING, because savePlaylist reuses the loader field
		// for the write.
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	* Handles cancel requests immediately, before queued work is processed.
	*/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// expander while an earlier request is still being handled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued here and reaches onHandleIntent, where it is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Called whenever a new "intent" is sent to this service.  Handles load, expand and save requests.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms when absent; createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// Load the playlist from file
				if (filename != null && !"".equals(filename)) {
					// Null covers stale, not found, I/O error, failed and cancelled loads; status
					// tells which.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// The expander is checked too, because a cancel also cancels any expander left
					// from an earlier request.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) { 	// If user cancelled operation
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						// Broadcast the playlist ID.
						if (loadedPlaylist != null) {
							final Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Store this value to be used later
							Audio337425_PlaylistManager.playlist = loadedPlaylist;
							
							// Add required information to the intent and then broadcast it
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(intentPlaylistLoaded);
						}
					}
					else {
						// Broadcast that the playlist could not be loaded.
						final Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		
						// Add required information to the intent and then broadcast it
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentPlaylistNotLoaded);
					}
				}
				else {
					// A null or empty filename is an error and no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// With no stored playlist there is nothing to expand, and the error broadcast has
				// no playlist id.
				final Playlist originalPlaylist = playlist;
				final Playlist expandedPlaylist;
				final int filesResId;
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId;
				final String filename;
				final boolean saveAfterFullExpansion;
				
				// Get properties of the starting playlist and of what needs to be expanded.
				if (originalPlaylist != null) {
					final String playlistId			= originalPlaylist.id;
					// All four array ids are required; the 0 default is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for an id it cannot
					// resolve.
					filesResId						= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId						= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId				= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename 						= intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					saveAfterFullExpansion	 = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_FULL_EXPANSION, false);

					// Perform expansion
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null) {
						// Get resources
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the original playlist's items, folder,
							// files and options before the new entries are added.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								final String[] files			= resources.getStringArray(filesResId);
								final String[] titles			= resources.getStringArray(titlesResId);
								final String[] descriptions		= resources.getStringArray(descriptionsResId);
								final String[] trackTypes		= resources.getStringArray(trackTypesResId);
								expander.url = originalPlaylist.url;
								expander.path = originalPlaylist.folder;
								expander.basePath = originalPlaylist.basePath;
								expander.fileName = originalPlaylist.fileName;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}
					else
						expandedPlaylist = null;
					
					// Cancel is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) { 	// If user cancelled operation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which also replaces the static
						// reference below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Broadcast the playlist ID.
						if (expandedPlaylist != null) {
							final Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
			
							// Store this value to be used later
							Audio337425_PlaylistManager.playlist = expandedPlaylist;
							
							// Add required information to the intent and then broadcast it
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(intentPlaylistExpanded);
						}
						// The save runs after the EXPANDED broadcast on the same thread, so status
						// then moves on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterFullExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null stored playlist or empty filename ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	// ==================================================================================================================================================
	// End ▒▒▒▒▒  Constructor and basic service stuff
	// ==================================================================================================================================================

	// ==================================================================================================================================================
	// Start ▒▒▒▒▒  Internal methods
	// ==================================================================================================================================================

	/**
	 * Load a filed playlist.
	 * 
	 * @param filename Filename of the playlist to be loaded
	 * @param maxAge Maximum age of the playlist in milliseconds; an older playlist is reported as stale and not returned.
	 * @return A playlist object, or null if a playlist could not be successfully constructed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// Load the internal playlist
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before loading, so the time spent loading does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and sets a cancelled or error status.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long delta = now - loader.timestamp;
					// A negative delta means a timestamp in the future and is treated as stale.
					// With maxAge 86,400,000 and a file saved 25 hours ago, delta is 90,000,000
					// and the playlist is STALE.
					if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist as a file.
	 * 
	 * @param playlist The playlist object to write
	 * @param filename The filename (only) under which to store it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the loader field so onDestroy's SAVING check covers this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intentPlaylistSaved = new Intent();
				intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
				intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);

				// Add required information to the intent and then broadcast it
				intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentPlaylistSaved);
				// Return skips the error path below; an IOException falls through to it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so broadcastError reads the new status; commit() writes synchronously
	 * so getStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// This file name must match the one in getStatus.
		final SharedPreferences prefs = this.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	// ==================================================================================================================================================
	// End ▒▒▒▒▒  Internal methods
	// ==================================================================================================================================================

	// ==================================================================================================================================================
	// Start ▒▒▒▒▒  Static helper methods
	// ==================================================================================================================================================
	
	/**
	 * Returns the playlist status, regardless of whether the playlist manager is running or not.  Uses SharedPreferences.
	 * @param context Context from which to obtain information
	 * @return Playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio337425_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a playlist of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// ==================================================================================================================================================
	// End ▒▒▒▒▒  Static helper methods
	// ==================================================================================================================================================

	// ==================================================================================================================================================
	// Start ▒▒▒▒▒  Broadcasts
	// ==================================================================================================================================================

	private void broadcastError(String filename, String playlistId) {
		final Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the current status, so callers set status before calling this.
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intentError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intentError);
	}

	// ==================================================================================================================================================
	// End ▒▒▒▒▒  Broadcasts
	// ==================================================================================================================================================
	
	// ==================================================================================================================================================
	// Start ▒▒▒▒▒ Public methods
	// ==================================================================================================================================================
	
	
	public static String getActionPrefix() {
		// Receivers can match this service's broadcast actions by this prefix.
		return ACTION_PREFIX;
	}



	// ==================================================================================================================================================
	// End ▒▒▒▒▒  Public methods
	// ==================================================================================================================================================
}
