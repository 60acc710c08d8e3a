/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader, rejects it if too old, hands it to AudioService and makes it the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, gives it to AudioService, replaces currentPlaylist and may save it. Each step records
 * a PlaylistStatus in memory and in SharedPreferences, which the static helpers read from other
 * components. Cancel requests act on the main thread in onStartCommand, and the worker checks for
 * them after loading or expanding.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages one playlist at a time in cooperation with AudioService.
 */
public class Audio337451_PlaylistManager extends IntentService {

    /**
     * Extras use this prefix while actions and broadcasts use ACTION_PREFIX_, so senders and
     * receivers must use these constants rather than build the strings.
     */
    private static final String PACKAGE_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
    private static final String ACTION_PREFIX_ = "com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX_ + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX_ + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX_ + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX_ + "action.CANCEL";
	private static final String BROADCAST_LOADED = ACTION_PREFIX_ + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX_ + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX_ + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_SAVED = ACTION_PREFIX_ + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX_ + "broadcast.ERROR";

	public final static String EXTRA_STATUS = PACKAGE_PREFIX + "extra.STATUS";
    public final static String EXTRA_FILENAME = PACKAGE_PREFIX + "extra.FILENAME";
    public final static String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load, or the writer of the current save. onDestroy and
	 * onStartCommand change its cancelPolicy from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Because only one instance of this service is expected to run at a time (With sequential processing
	 * of Intents), playlist related objects can be stored as class members.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Expand reads this playlist; load and expand replace it only when they succeed. Save writes
	 * whatever it holds.
	 */
	static void setCurrentPlaylist( final Playlist playlist ) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio337451_PlaylistManager() {
		super( "Audio337451_PlaylistManager" );
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so only receivers
		// registered in the same process get it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {

		// A pending or running load is told to cancel, but the store is left alone while status is
		// SAVING, so a save in progress runs to its end.
		if ( status != PlaylistStatus.SAVING &&
			 ( playlistStore != null &&
			   ( playlistStore.isRunning() || playlistStore.isPending() ) ) )
		{
			playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}

		if ( playlistExpander != null &&
			 ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) { playlistExpander.cancel(); }

		super.onDestroy();

	}

	@Override
	public int onStartCommand( final Intent intent, final int flags, final int startId ) {

		// This runs on the main thread before the intent is queued, so it reaches work the worker
		// is doing now. The cancel intent itself is still queued and later ignored by
		// onHandleIntent.
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			cancelled = true;
			if ( playlistStore != null ) { playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL; }
			if ( playlistExpander != null ) { playlistExpander.cancel(); }
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );

	}

	/**
	 * Handles load, expand and save requests and reports the results as local broadcasts.
	 * The status is also stored in the SharedPreferences, so that it can be read
	 * across activity reloads.
	 */
	@Override
	protected void onHandleIntent( final Intent intent ) {

		if ( intent == null ) { return; }

		final String action = intent.getAction();

		if ( ACTION_LOAD.equals( action ) ) {

			// LOADING is persisted first, so isLoadingOrExpanding reports true while the load
			// runs.
			setStatus( PlaylistStatus.LOADING );
	        String filename = intent.getStringExtra( EXTRA_FILENAME );
			// createLoadIntent passes 0 here, which loadPlaylist treats as no age limit.
			final long maxAgeMillisecs =
					intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

			// if something goes wrong now there's no point to continue
			if ( filename == null || "".equals( filename ) ) {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
				return;
			}

			// Null if the playlist could not be loaded
			final Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillisecs );

			// But if the playlist load or expand has been cancelled, there's no point to continue
			if ( cancelled ||
				 ( playlistStore != null && playlistStore.isCancelled() ) ||
				 ( playlistExpander != null && playlistExpander.isCancelled() ) ) {
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( filename, null );
				return;
			}

			// If the playlist was loaded, make it the currently loaded playlist
			if ( loadedPlaylist != null ) {

				if ( loadedPlaylist != null ) {

					final Intent loadedIntent = new Intent();
					loadedIntent.setAction( BROADCAST_LOADED );
					loadedIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

					// Only a successful load replaces the current playlist; every failure path
					// leaves the previous one in place.
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra( EXTRA_FILENAME, filename );
					loadedIntent.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
					broadcastManager.sendBroadcast( loadedIntent );

					return;

				}

			}

			// Broadcast that the playlist was not loaded and return
			final Intent errorIntent = new Intent();
			// The status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING when the loader reported failure without throwing.
			errorIntent.setAction( BROADCAST_NOT_LOADED );
			errorIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
			errorIntent.putExtra( EXTRA_STATUS, status.name() );
			errorIntent.putExtra( EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( errorIntent );
			return;

		}

		if ( ACTION_EXPAND.equals( action ) ) {

			setStatus( PlaylistStatus.EXPANDING );

			// Copied into a local so the whole expansion works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			final Playlist playlistToExpand = currentPlaylist;

			if ( playlistToExpand == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
				return;
			}

			String playlistId = playlistToExpand.id;

			// Each of these four IDs is passed to getStringArray, so each extra must name a
			// string-array resource.
			final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
			final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
			final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
			final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
			final String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
			// A missing filename (null) passes this test; savePlaylist then rejects it and reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals( saveFilename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
			Playlist expandedPlaylist = null;

			// First, check if expansion has been cancelled
			if ( cancelled ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistToExpand.id );
				return;
			} else if ( playlistToExpand != null ) {

				// Expand the playlist
				final Resources res = getResources();
				if ( res != null ) {
					playlistExpander = new Playlist.PlaylistExpander( playlistToExpand.id, playlistToExpand.title );
					if ( playlistExpander != null ) {
						final String[] files = res.getStringArray( filesResId );
						final String[] titles = res.getStringArray( titlesResId );
						final String[] descriptions = res.getStringArray( descriptionsResId );
						final String[] trackTypes = res.getStringArray( trackTypesResId );

						// The expanded playlist keeps the folder, url, basePath and fileName of
						// the playlist it came from.
						playlistExpander.path = playlistToExpand.folder;
						playlistExpander.url = playlistToExpand.url;
						playlistExpander.basePath = playlistToExpand.basePath;
						playlistExpander.fileName = playlistToExpand.fileName;
						expandedPlaylist = playlistExpander
								.expand( files, titles, descriptions, trackTypes )
								.build();
					}
				}

			}

			// Last, check if expansion has been cancelled, because no point in doing any more if so
			if ( playlistExpander != null && playlistExpander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}

			if ( expandedPlaylist != null ) {

				setStatus( PlaylistStatus.EXPANDED );
				// AudioService gets the expanded playlist, before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded( expandedPlaylist );

				if ( expandedPlaylist != null ) {

					final Intent expandedIntent = new Intent();
					expandedIntent.setAction( BROADCAST_EXPANDED );
					expandedIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

					// Replaced only after AudioService has received the expanded playlist.
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
					broadcastManager.sendBroadcast( expandedIntent );

				}

				// Runs in the same worker call, so status goes EXPANDED, then SAVING, then SAVED
				// or ERROR_SAVING.
				if ( saveAfterExpanding ) { savePlaylist( expandedPlaylist, saveFilename ); }
				return;

			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, playlistId );
				return;
			}

		}

		if ( ACTION_SAVE.equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			// If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist( currentPlaylist,
					intent.getStringExtra( EXTRA_FILENAME )
			);
			return;
		}

		if ( ACTION_CANCEL.equals( action ) ) {
			return;
		}

	}

	/**
	 * Returns the loaded playlist, or null with the reason left in status; it also replaces
	 * playlistStore so cancel requests reach this load.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillisecs ) {

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			Playlist playlist = null;

			try {

				// Taken before load, so age counts from the request. Example: maxAgeMillisecs 1000
				// and a timestamp 1500 before now give age 1500, which is STALE. A timestamp after
				// now gives a negative age, also STALE; a limit of 0 or less skips the check.
				final long now = System.currentTimeMillis();

				playlistStore.load( Audio337451_PlaylistManager.this, filename );
				if ( playlistStore.isCancelled() || playlistStore.hasFailed() ) { return null; }

				// If there is a playlist that we want, it was successfully loaded, and it's fresh...
				final long age = now - playlistStore.timestamp;
				if ( maxAgeMillisecs > 0 &&
					 ( age < 0 || age > maxAgeMillisecs ) ) {
					setStatus( PlaylistStatus.STALE );
					return null;
				}

				playlist = playlistStore.toPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				// AudioService gets the playlist before onHandleIntent broadcasts
				// BROADCAST_LOADED.
				AudioService.onPlaylistLoaded( playlist );

			} catch ( FileNotFoundException fnfe ) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException ioe ) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}

			return playlist;

		}

		return null;

	}

	/**
	 * Wraps the playlist in a new PlaylistLoader and stores it in playlistStore, so onDestroy sees
	 * the saver while status is SAVING and leaves it running.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {

		if ( playlist != null && filename != null && !"".equals( filename ) ) {

			setStatus( PlaylistStatus.SAVING );
			playlistStore = new Playlist.PlaylistLoader( playlist );
			if ( playlistStore == null ) { return; }
			
			try {
				
				playlistStore.save( this, filename );
				setStatus( PlaylistStatus.SAVED );

				final Intent savedIntent = new Intent();
				savedIntent.setAction( BROADCAST_SAVED );
				savedIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

				savedIntent.putExtra( EXTRA_FILENAME, filename );
				
				broadcastManager.sendBroadcast( savedIntent );

				return;
				
			} catch ( IOException ioe ) { ioe.printStackTrace(); }
			
		}

		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
		return;
		
	}

	/**
	 * Kept both in memory and in SharedPreferences. commit() writes synchronously, so getStatus
	 * in another component sees the new value at once.
	 */
	private void setStatus( final PlaylistStatus status ) {

		// The field feeds broadcastError and onDestroy; the stored copy is what getStatus reads
		// from other components.
		this.status = status;

		final SharedPreferences prefs =
				getSharedPreferences( "com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager", MODE_PRIVATE );

		if ( prefs != null ) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if ( prefsEditor != null ) {
				prefsEditor.putString( "STATUS", status.name() );
				prefsEditor.commit();
			}
		}

	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The stored string always comes from
	 * status.name() in setStatus, so valueOf maps it back to the same constant.
	 */
	static PlaylistStatus getStatus( final ContextWrapper cw ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				cw.getSharedPreferences( "com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager", MODE_PRIVATE );

		if ( prefs != null && prefs.contains( "STATUS" ) ) {
			status = PlaylistStatus.valueOf(
					prefs.getString( "STATUS",
							PlaylistStatus.UNKNOWN.name() ) );
		}

		return status;
	}

	/**
	 * These helpers read only the persisted value, so they reflect the last status written by
	 * setStatus.
	 */
	static boolean isExpanding( final ContextWrapper cw ) {
		final PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.EXPANDING );
	}
	static boolean isLoadingOrExpanding( final ContextWrapper cw ) {
		final PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}
	static boolean isSavingOrExpanding( final ContextWrapper cw ) {
		final PlaylistStatus status = getStatus( cw );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}
	
	/**
	 * Builds an explicit intent to this service. A max age of 0 turns off the staleness check, so
	 * any stored playlist is accepted.
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		final Intent loadIntent = new Intent( Audio337451_PlaylistManager.ACTION_LOAD, null, context, Audio337451_PlaylistManager.class );
		loadIntent.putExtra( EXTRA_FILENAME, filename );
		loadIntent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );
		return loadIntent;
	}
	
	/**
	 * Reads the status field, so each caller sets the status first, as every path in this class
	 * does.
	 */
	private void broadcastError( final String filename, final String playlistId ) {

		final Intent errorIntent = new Intent();
		errorIntent.setAction( BROADCAST_ERROR );
		errorIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );

		errorIntent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) { errorIntent.putExtra( EXTRA_FILENAME, filename ); }
		if ( playlistId != null ) { errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId ); }
		broadcastManager.sendBroadcast( errorIntent );

	}

	/**
	 * Gives receivers the prefix of the action and broadcast names; extras use PACKAGE_PREFIX
	 * instead.
	 */
	public static String getActionPrefix() { return ACTION_PREFIX_; }

}
