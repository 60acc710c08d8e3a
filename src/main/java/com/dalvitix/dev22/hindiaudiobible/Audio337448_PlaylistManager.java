/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a saved
 * playlist and checking its age, expanding the current playlist from string-array resources, and
 * saving it to a file. The static currentPlaylist links these steps, since loading and expanding
 * set it, and expanding and saving read it. Each step records its status both in a volatile field
 * and in private SharedPreferences, so the static query helpers work without the service instance.
 * Cancel requests are caught in onStartCommand on the main thread and reach the running loader or
 * expander through shared fields. Results go out as local broadcasts carrying the status, file
 * name and playlist id.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio337448_PlaylistManager extends IntentService {
	
	/**
	 * Request actions; CANCEL is acted on in onStartCommand, before the request queue, rather than
	 * in onHandleIntent.
	 */
	private static final String ACTION_LOAD   = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.CANCEL";
	
	/**
	 * Result actions, sent only through LocalBroadcastManager, so receivers must register with it
	 * rather than with the Context.
	 */
	private static final String ACTION_LOADED           = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_NOT_LOADED       = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_EXPANDED         = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_SAVED            = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR            = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
	 */
	private static final String EXTRA_FILENAME                   = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_TITLES_RES_ID              = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_FILES_RES_ID               = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS          = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID                = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                     = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

	/**
	 * Private preferences file holding the name of the last status under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on each operation and kept so that onDestroy and a cancel request can reach the one
	 * in progress.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio337448_PlaylistManager() {
		// The name is given to the worker thread.
		super(Audio337448_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish; loading is cancelled
		if (status != PlaylistStatus.SAVING &&
			loader != null && 
		    (loader.isRunning() ||
		     loader.isPending())) {
			loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;			
		}
		
		if (expander != null && 
		    (expander.isRunning() || 
		     expander.isPending())) {
			expander.cancel();			
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onHandleIntent runs queued, one intent at a time
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (loader != null) {
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The superclass queues CANCEL as well, and onHandleIntent then returns without doing
		// anything for it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so the stored status reads LOADING even for
				// a request with no file name.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename 	      = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
				// accepts any age.
				final long   maxAgeMillisecs  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loading because a cancel can arrive from the main thread while
				// loadPlaylist is blocked.
				if (cancelled || 
					(this.loader != null && this.loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				}
				
				// Here the status left by loadPlaylist, such as STALE or NOT_FOUND, tells
				// receivers why nothing was loaded.
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());				
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so that reassigning the static field later does not change the
				// source used here.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = sourcePlaylist.id;
				
				// Each id defaults to 0, and expandPlaylist passes all four to getStringArray, so
				// callers need to supply every one.
				final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID        , 0);
				final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID       , 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID , 0);
				final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID  , 0);
				final String filename		= intent.getStringExtra(EXTRA_FILENAME);				
				// An empty file name turns saving off; a null name is passed on, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else {
					playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
				
				
				// Checked after expansion, because a cancel can arrive while expand runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told of the expanded playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs on the same worker thread after the EXPANDED broadcast, so
					// receivers see that broadcast before SAVED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
				return;
			}
			
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and the file is fresh enough, and sets the
	 * status on every path, which the caller's broadcasts then report.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			// Taken before loading, so time spent reading the file does not count toward the
			// playlist's age.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || 
				loader.hasFailed()) {
				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				return null;
			}
			final long loaderTimestamp = loader.timestamp;
			// With a one-day limit of 86,400,000 ms, a file stamped 25 hours ago gives a diff of
			// 90,000,000, which is STALE and returns null; a timestamp in the future gives a
			// negative diff and is also stale.
			final long diff = now - loaderTimestamp;
			// A non-positive max age accepts playlists of any age
			if (maxAgeMillisecs > 0 && 
				(diff < 0 || diff > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
			}
			else {
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}			
		}
		catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// get its own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Writes through a loader built from the playlist; it is stored in the loader field, but
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {		
		if (playlist != null  &&
			filename  != null &&
			!"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for a null playlist, a null or empty file name, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Uses commit, which writes at once, so a getStatus call made right after reads the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sp = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored status rather than the field, so callers without the service instance can
	 * query it; if nothing is stored, it returns UNKNOWN, and valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both helpers read the stored status once, so each call makes a single preferences lookup.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The four resource arrays are handed to expand as parallel lists of files, titles,
	 * descriptions and track types.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		final Resources resources = getResources();
		if (resources == null) {
			return null;			
		}

		expander             = new Playlist.PlaylistExpander(sourcePlaylist.id, 
				                                     sourcePlaylist.title);

		if (expander != null) {
			final String[] files        = resources.getStringArray(filesResId);
			final String[] titles       = resources.getStringArray(titlesResId);
			final String[] descriptions = resources.getStringArray(descriptionsResId);
			final String[] trackTypes   = resources.getStringArray(trackTypesResId);
			
			// The expanded playlist carries over the source's folder, URL, base path and file name.
			expander.path = sourcePlaylist.folder;
			expander.url = sourcePlaylist.url;
			expander.basePath = sourcePlaylist.basePath;
			expander.fileName = sourcePlaylist.fileName;

			// Returns null if there are no resources.
			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		}
		
		return playlist;
	}
	
	/**
	 * A max age of 0 makes loading accept a playlist of any age; the caller still has to start the
	 * service with this intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio337448_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);		
		return intent;
	}
	
	/**
	 * Reports the status current when it is sent, so callers set the status first; file name and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);				
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Matches the start of every action and broadcast name defined here, though not the extra
	 * keys.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.";
	}

}
