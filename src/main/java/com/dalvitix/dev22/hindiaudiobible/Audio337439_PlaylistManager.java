/*
 * Runs playlist work in the background, one intent at a time on the IntentService worker thread:
 * loading a playlist from a named file, expanding the current playlist from string-array
 * resources, and saving it. Each step records a PlaylistStatus in a volatile field and also in
 * private shared preferences under "STATUS", which the static getStatus helpers read back for
 * other components. Results go out as local broadcasts carrying the status, filename and playlist
 * id, and successful loads and expansions are also handed to AudioService. The current playlist
 * lives in a static field shared with callers. Cancel intents are handled on the main thread by
 * flagging the loader and expander, which the worker checks after each load or expand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337439_PlaylistManager extends IntentService {
	/**
	 * Replaced by every load and save. It is volatile because onDestroy and onStartCommand read it
	 * on the main thread to set its cancel policy while the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created for each EXPAND request and never cleared afterwards, so it can still hold an
	 * earlier request's expander.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent, and nothing shown resets it. Later LOAD and EXPAND requests on
	 * this instance therefore end as cancelled, while SAVE does not check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The last value passed to setStatus. It is put into error broadcasts and tested by onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist currently loaded / available
	private static Playlist loadedPlaylist;
	
	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without a LOAD first; the
	 * field is static, so it outlives any service instance.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}
	
	public Audio337439_PlaylistManager() {
		super("Audio337439_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		// Created here because onCreate runs before any intent is delivered, and every broadcast
		// below depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread and may overlap a request still running on the worker. It reads the
	 * volatile status to decide whether the loader is doing a save.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel a save operation once it's started
		if (status != PlaylistStatus.SAVING) {
			// Cancel the loader if it's loading or saving
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		// Cancel the expander if it's running or pending
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued. A cancel can therefore
	 * act while the worker is busy with an earlier intent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null)
            		loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            	if (expander != null)
            		expander.cancel();
            	// Asks the service to stop, which leads to onDestroy cancelling anything still
            	// running.
            	stopSelf();
            }
        }
        // The cancel intent is still queued here; when it reaches onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day. A value of 0 or less, as createLoadIntent passes, turns off
				// the age check in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Handle cancellation
				final Playlist.PlaylistLoader loader = this.loader;
				// Checked after loading finishes. A cancelled expander left from an earlier EXPAND
				// request also counts here, because the field is not cleared.
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Handle loading error
				if (playlist == null) {
					// The status extra gives the reason: NOT_FOUND, STALE or ERROR_LOADING, also
					// when the loader reported failure without throwing.
					final Intent errorIntent = new Intent();
					// By now loadPlaylist has set the status to NOT_FOUND, STALE or ERROR_LOADING,
					// and that name is sent as the reason.
					errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
					errorIntent.putExtra(EXTRA_STATUS, status.name());
					errorIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(errorIntent);
					return;
				}
				
				// Init
				this.loadedPlaylist = playlist;
				
				// Broadcast a local (to the app) intent letting everyone know the playlist is loaded
				Intent loadedIntent = new Intent();
				// Listeners receive the filename and the id of the playlist that was just stored.
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(loadedIntent);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist set by a previous LOAD, an earlier EXPAND or
				// setCurrentPlaylist.
				final Playlist playlist = this.loadedPlaylist;
				// Handle a missing playlist
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids must name string-array resources; they are read in the order files,
				// titles, descriptions, track types.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag set and a filename other than "". A missing filename
				// passes this test, and savePlaylist then ends with ERROR_SAVING.
				final boolean save = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
				if (cancelled) {
					// Handle cancellation
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					final Resources res = getResources();
					// If the resources loaded
					if (res != null) {
						// The expander takes the id and title here; folder, url, basePath and
						// fileName are copied onto it before expand(...).build() produces a new
						// Playlist.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						// If the expander set up
						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander newExpander = this.expander;
							newExpander.path = playlist.folder;
							newExpander.url = playlist.url;
							newExpander.basePath = playlist.basePath;
							newExpander.fileName = playlist.fileName;
							expandedPlaylist = newExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Handle cancellation
				final Playlist.PlaylistExpander expander = this.expander;
				// A cancel that arrives during expansion wins: a playlist that was already built
				// is thrown away.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Handle expansion error
				if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// Init
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, before loadedPlaylist is
				// replaced with it.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// The expanded playlist replaces the static one only after AudioService has been
				// given it.
				this.loadedPlaylist = expandedPlaylist;
				
				// Broadcast a local (to the app) intent letting everyone know the playlist is expanded
				Intent expandedIntent = new Intent();
				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expandedIntent);
				
				// Saving comes after the EXPANDED broadcast, so listeners hear of the expansion
				// first; the status then moves to SAVING and on to SAVED or ERROR_SAVING.
				if (save)
					savePlaylist(expandedPlaylist, filename);
				
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current static playlist. If that is null, or the filename is null or
				// "", savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = this.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and its timestamp is
	 * within maxAgeMillisecs; otherwise it returns null with the status set to STALE,
	 * ERROR_LOADING or NOT_FOUND. A cancelled loader leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from before the load starts. Example: with a maximum of 86400000
				// and a timestamp 172800000 ms before now, the age exceeds the limit and the
				// playlist is STALE. A timestamp later than now gives a negative age, which is
				// also STALE unless the limit is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Called on the worker thread, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
						
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
			} catch (FileNotFoundException ex) {
				// This catch has to come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be caught as a general load error.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Stores the loader built from the playlist in the shared field while the status is SAVING, so
	 * onDestroy leaves this write running.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// If params none or are invalid, return with an error
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Update status to saving
		setStatus(PlaylistStatus.SAVING);
			
		// Save the playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
			
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored value is updated before the request goes on to
	 * its next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		// If the preferences loaded
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			// If the editor loaded
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN until setStatus has written a value. Because the value lives in preferences,
	 * it can be read without a running service instance.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Initialize preferences
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME,
			Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Reads the stored status, so it reflects the latest request of any service instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Passes a maximum age of 0, so the playlist is accepted however old its saved timestamp is.
	 */
	static android.content.Intent createLoadIntent(final android.content.Context context,
		final String filename) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio337439_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return loadIntent;
	}
	
	/**
	 * The filename and playlist id are added only when they are not null, so receivers have to
	 * treat both extras as optional; the status is always present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Also used by getStatus, so both sides read and write the same preference file.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * The action and broadcast names begin with the string returned by getActionPrefix; the extra
	 * keys below do not.
	 */
	private static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Receivers can use this to match every action and broadcast name defined above.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.";
	}
	
}
