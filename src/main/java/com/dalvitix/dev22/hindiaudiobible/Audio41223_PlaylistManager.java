/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands a
 * loaded playlist with tracks from resource arrays, and saves a playlist. Each outcome is reported
 * by local broadcast. LOAD and EXPAND publish their result in the static currentPlaylist, and
 * EXPAND and SAVE read it back. The current step is kept in the status field and copied to shared
 * preferences, so the static getStatus helpers can read it from any context. CANCEL is handled in
 * onStartCommand on the main thread, which reaches the running loader or expander through the
 * volatile fields.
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

public class Audio41223_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Last value passed to setStatus; broadcasts read it to fill EXTRA_STATUS, and onDestroy reads
	 * it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader for the most recent load or save; onStartCommand and onDestroy set its cancelPolicy
	 * from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a CANCEL intent and read by the worker thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    // The current playlist is shared through a static variable, so that subsequent
    // requests to this service and other classes have quick access to it.
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio41223_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also the base of the shared preference file name built in setStatus and getStatus.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

	public Audio41223_PlaylistManager() {
		// The name is passed to IntentService for its worker thread.
		super("Audio41223_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, so every broadcast helper can assume it is
        // non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // Don't interrupt a save
        if ( status != PlaylistStatus.SAVING  &&  store != null ) {
            if ( store.isPending() ||  store.isRunning() ) store.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if ( expander != null ) {
            if ( expander.isPending() || expander.isRunning() ) expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart can deliver a null intent; it goes to the superclass unchanged.
        if ( intent == null ) return super.onStartCommand(intent, flags, startId);
		final String action = intent.getAction();
		// CANCEL must act here because onHandleIntent handles intents one at a time, so a queued
		// CANCEL would only be seen after the work it should stop. stopSelf then leads to
		// onDestroy, which cancels again.
		if ( ACTION_CANCEL.equals(action) ) {
			cancelled = true;
            if ( store != null ) store.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            if ( expander != null ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
        if ( intent == null ) return;
		final String action = intent.getAction();
        if ( ACTION_LOAD.equals(action) ) {
			// We must query the intent for the desired filename
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age: one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // An empty or missing filename never reaches the loader; the error broadcast then
            // carries no filename extra if it was null.
            if ( filename == null || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist newPlaylist = loadPlaylist(filename, maxAge);
            // Checks all three cancel sources: the CANCEL flag, the loader and any expander still
            // held in the field. A cancelled load never replaces currentPlaylist.
            if ( cancelled  ||  (store != null && store.isCancelled())  ||  (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status that loadPlaylist left behind (STALE, NOT_FOUND, ERROR_LOADING, or still
            // LOADING after a failed load) goes out with the broadcast, so receivers can tell the
            // cases apart.
            if ( newPlaylist == null )  {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            if ( newPlaylist != null ) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast, so a receiver calling getCurrentPlaylist sees the
                // new playlist.
                currentPlaylist = newPlaylist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if ( ACTION_EXPAND.equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot keeps the carrier fixed even if another thread replaces the static
            // during the expand.
            final Playlist carrierPlaylist = currentPlaylist;
            if ( carrierPlaylist == null ) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String carrierPlaylistID = carrierPlaylist.id;
            // Each of the four ids must name a string-array resource; the default 0 makes
            // getStringArray throw Resources.NotFoundException.
            final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off here. A null filename with the flag set
            // still gives true, and savePlaylist then reports ERROR_SAVING.
            final boolean saveFlag = (!"".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist newPlaylist = null;
            if ( cancelled ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, carrierPlaylist.id);
                return;
            } else {
                // Expand the playlist according to the parameters provided
                if ( carrierPlaylist != null ) {
                    final Resources resources = getResources();
                    if ( resources != null ) {
                        // Id, title, folder, url, base path and file name come from the
                        // carrier; only the tracks come from the resource arrays.
                        expander = new Playlist.PlaylistExpander(carrierPlaylist.id, carrierPlaylist.title);
                        if ( expander != null ) {
                            String[] tracks = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] trackTypes = resources.getStringArray(trackTypesResID);
                            expander.path = carrierPlaylist.folder;
                            expander.url = carrierPlaylist.url;
                            expander.basePath = carrierPlaylist.basePath;
                            expander.fileName = carrierPlaylist.fileName;
                            newPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // A cancel during expand is only noticed after it returns; the error carries the
            // carrier id captured before the expand.
            if ( expander != null &&  expander.isCancelled() ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, carrierPlaylistID);
                return;
            }
            if ( newPlaylist != null ) {
                setStatus(PlaylistStatus.EXPANDED);
                // Receives the expanded playlist and runs before it replaces currentPlaylist.
                AudioService.onPlaylistExpanded(newPlaylist);
                if ( newPlaylist != null ) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Then save the expanded playlist only if requested
                if ( saveFlag ) savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, carrierPlaylistID);
            }
        } else if ( ACTION_SAVE.equals(action) ) {
			setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
        } else if ( ACTION_CANCEL.equals(action) ) {
            // Cancelling is handled in onStartCommand
        }
	}

    /**
     * Returns the loaded playlist only when the load was neither cancelled nor failed and the file
     * is fresh enough; otherwise it returns null and sets the matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        this.store = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if ( this.store != null ) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                this.store.load(this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING.
                if ( this.store.isCancelled() ||  this.store.hasFailed() ) {
                } else {
                    long age = now - this.store.timestamp;
                    // With maxAge 86400000 and a timestamp 25 hours old, age is 90000000, so the
                    // result is STALE and null. A timestamp in the future gives a negative age and
                    // also counts as STALE.
                    if ( maxAge > 0 && (age < 0  ||  age > maxAge) ) setStatus(PlaylistStatus.STALE);
                    else {
                        newPlaylist = this.store.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch ( FileNotFoundException e ) {
                // Return null as-is
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Replaces store with a loader that wraps the playlist. The SAVING status stops onDestroy from
     * cancelling it. Only success returns early; every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
			if ( playlist != null  &&  filename != null && !"".equals(filename) ) {
				// We have a playlist and an output filename
				setStatus(PlaylistStatus.SAVING);
				store = new Playlist.PlaylistLoader(playlist);
				if ( store != null ) {
					try {
						store.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
						return;
					} catch ( IOException e ) {
						e.printStackTrace();
						// Set an ERROR_SAVING status below
					}
				}
			}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so a broadcastError call right after setStatus reports the
		// new value.
		this.status = status;
		// The preference file name is ACTION_PREFIX without its trailing dot, so
		// "...PlaylistManager." becomes "...PlaylistManager"; getStatus must use the same name.
		// commit() writes synchronously, so a reader sees the new status once this returns.
		final SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet. In this class only setStatus writes the key,
	 * and it writes enum names, which valueOf can parse back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if ( prefs != null  &&  prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reads the persisted status, so it reflects the last value the service stored, even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return ( getStatus(context) == PlaylistStatus.EXPANDING );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context); 
		return ( playlistStatus == PlaylistStatus.LOADING ||  playlistStatus == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context); 
		return ( playlistStatus == PlaylistStatus.SAVING ||  playlistStatus == PlaylistStatus.EXPANDING );
	}

	/**
	 * A max age of 0 skips the staleness check, so any file that loads becomes the current
	 * playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Always sends the current status name; the filename and playlist id are added only when
     * given, so receivers must allow either one to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistID != null ) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
