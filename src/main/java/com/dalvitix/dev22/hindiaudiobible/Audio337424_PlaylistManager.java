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
 * IntentService runs each intent in turn on one worker thread. CANCEL is handled in onStartCommand
 * on the main thread, so it can act while another intent is still running. Status is also written
 * to SharedPreferences so other components can read it through getStatus.
 */
public class Audio337424_PlaylistManager extends IntentService {
	
// Local Static Constants

	// Actions
	private static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Action constants
	public static String getActionPrefix() {
		// The trailing dot is stripped to form the SharedPreferences file name in setStatus and
		// getStatus. Changing this string moves status to a different file.
		return "com.dalvitix.dev22.hindiaudiobible.Audio337424.PlaylistManager.";
	}

	// Local Static Variables
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio337424_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	/** The currently loaded playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

// Local Non-Constant Variables
	/** Field used to hold the PlaylistLoader while loading from or saving to file. */
	private volatile Playlist.PlaylistLoader fileStore;
	/** Field used to hold the PlaylistExpander while expanding a playlist definition. */
	private volatile Playlist.PlaylistExpander expander;
	/** True once this service has been asked to stop (by sending a CANCEL intent). */
	private volatile boolean cancelled;

	/** Local broadcast manager */
	private LocalBroadcastManager broadcaster;
	/** The status of the current operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// Methods overridden from IntentService

	/** Constructor */
	public Audio337424_PlaylistManager() {
		super("Audio337424_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is switched to immediate cancel.
		if (status != PlaylistStatus.SAVING) {
			// Cancel any active file I/O
			if (fileStore != null) {
				if (fileStore.isRunning() || fileStore.isPending()) {
					fileStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; // Cancel immediately
				}
			}
		}
		// Cancel any active playlist expansion
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// The cancelled flag is never reset. Every later LOAD or EXPAND handled by this
			// instance reports cancelled until the service is recreated.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; // We're done!
				if (fileStore != null) {
					fileStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; // Cancel immediately
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// CANCEL is still queued here, but onHandleIntent has no branch for it, so it does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

	/** In response to an intent, sent to this service, perform the requested operation on a Playlist object.
	 * This method runs on a background thread.
	 * It executes each intent serially, but multiple client threads can attempt to initiate operations at the same time.
	 * @param intent Intent sent with operation & parameters. */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) { // Load a playlist from a file
				// Set initial status
				setStatus(PlaylistStatus.LOADING);

				// Get filename from extras - if blank or missing it's an error
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Get max age, in millisecs, from extras
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L); // Max age, in millisecs, defaults to 24 hours

				Playlist loadedPlaylist = null;
				// A missing filename gives an ERROR broadcast without EXTRA_FILENAME; an empty one
				// includes it as "".
				if (filename == null || "".equals(filename)) {
					// Error! No filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					loadedPlaylist = loadPlaylist(filename, maxAge);

					// If we've been cancelled (either during this load or during a previous expand), broadcast an error in response to LOAD intent
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						// Broadcast a PLAYLIST_LOADED intent
						if (loadedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(PLAYLIST_LOADED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only by a load that succeeded and was
							// not cancelled.
							currentPlaylist = loadedPlaylist;
							message.putExtra(EXTRA_FILENAME, filename);
							message.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(message);
						}
					}
					else { // Playlist wasn't loaded and wasn't in a fresh state
						// Broadcast a PLAYLIST_NOT_LOADED intent
						Intent message = new Intent();
						message.setAction(PLAYLIST_NOT_LOADED);
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING
						// when the loader failed without throwing.
						message.putExtra(EXTRA_STATUS, status.name());
						message.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(message);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) { // Expand the current playlist from string array resources
				// Set initial status
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a snapshot, so a concurrent setCurrentPlaylist cannot change the
				// playlist partway through.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					// Error! Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Get the playlist ID & string resource IDs from extras
					final String originalPlaylistId = originalPlaylist.id;
					// These default to 0, which getStringArray rejects with
					// Resources.NotFoundException. All four IDs must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Get filename to save to (if this is an "expand & save" intent) from extras
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Get "save after expand flag" from extras; defaults to false, and is ignored if the filename is blank
					final boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel that arrived before this EXPAND ran skips creating an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Create a new playlist expander for the current playlist
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								String[] filenamesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);

								// Set folder, short album name, track type and description prefix from the original playlist
								expander.path = originalPlaylist.folder;
								expander.url = originalPlaylist.url;
								expander.basePath = originalPlaylist.basePath;
								expander.fileName = originalPlaylist.fileName;

								// Expand the playlist
								expandedPlaylist = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// If we've been cancelled (either during an active expansion or with pending EXPAND requests), broadcast an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// Set "state" status
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// Broadcast a PLAYLIST_EXPANDED intent
						if (expandedPlaylist != null) {
							Intent message = new Intent();
							message.setAction(PLAYLIST_EXPANDED);
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							message.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(message);
						}

						// A null filename passes the blank check above; savePlaylist then reports
						// ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename); // On any failure, a broadcast ERROR will already have been sent
						}
					}
					else { // If playlist definition failed to expand, broadcast an error in response to EXPAND intent
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) { // Save "this" playlist to a file.
				// Set initial status
				setStatus(PlaylistStatus.SAVING);

				// Get filename to save to from extras - if missing or blank it's an error
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// currentPlaylist may be null; savePlaylist then broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

// Local Non-Constant Methods

	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the file loads and is fresh. Otherwise it returns null, and
		// status is set to STALE, NOT_FOUND or ERROR_LOADING, or left as it was if the loader was
		// cancelled or failed without throwing.
		Playlist loadedPlaylist = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long startTime = System.currentTimeMillis(); // UTC timestamp when load operation started, in millisecs

				// Load playlist items from file into fileStore
				fileStore.load(this, filename);

				// If file load wasn't cancelled or didn't fail, check age and load into memory
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Refresh playlist if it's too old
					long ageInMilliSecs = startTime - fileStore.timestamp;
					// maxAge <= 0 turns off the age check. A negative age means a timestamp in the
					// future, which is treated as stale. Example: with the default 86400000, a
					// file saved 25 hours ago has age 90000000 and is STALE.
					if (maxAge > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAge)) {
						// File is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Create the playlist from the loaded data
						loadedPlaylist = fileStore.toPlaylist(this);
						// Set "state" status
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			}
			catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to get its
				// own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or blank filename falls through to the ERROR_SAVING broadcast at the
		// end.
		if (playlist == null) {
			// Null playlist; error!
		}
		else if (filename == null || "".equals(filename)) {
			// No filename; error!
		}
		else {
			// Setting SAVING before creating fileStore keeps onDestroy from cancelling this write.
			setStatus(PlaylistStatus.SAVING);

			// Copy current playlist to PlaylistLoader and save it
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				
				// Set "state" status
				setStatus(PlaylistStatus.SAVED);
				
				// Broadcast a PLAYLIST_SAVED intent
				Intent message = new Intent();
				message.setAction(PLAYLIST_SAVED);
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(message);
				
				// Without this return, a successful save would also broadcast ERROR_SAVING.
				return; // Successfully saved, just exit...
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Updates the playlist status in the local (private) state variable AND in a private SharedPrefs store.
	 * @param newStatus */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// For example, the prefix "...PlaylistManager." gives the file name "...PlaylistManager".
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()); // key, value
				// commit writes before returning, so the status is stored before any broadcast
				// that follows.
				editor.commit();
			}
		}
	}

	/** @param anyContext Any context used by the app.
	 * @return The current status, saved in a private SharedPrefs store. */
	static PlaylistStatus getStatus(ContextWrapper anyContext) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = anyContext.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** @param anyContext Any context used by the app.
	 * @return True if the current status is EXPANDING. */
	static boolean isExpanding(ContextWrapper anyContext) {
		return getStatus(anyContext) == PlaylistStatus.EXPANDING;
	}
	
	/** @param anyContext Any context used by the app.
	 * @return True if the current status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper anyContext) {
		PlaylistStatus currentStatus = getStatus(anyContext);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	/** @param anyContext Any context used by the app.
	 * @return True if the current status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper anyContext) {
		PlaylistStatus currentStatus = getStatus(anyContext);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

// Static Methods

	static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio337424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist, so any readable file loads.
		intent.putExtra(EXTRA_MAX_AGE, 0L); // Force playlist to be loaded
		return intent;
	}

// Local Methods

	/** Broadcast an ERROR intent */
	private void broadcastError(String filename, String playlistId) {
		Intent message = new Intent();
		message.setAction(ERROR);
		message.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was last set, so callers must call setStatus before this.
		message.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			message.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(message);
	}
}
