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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41217_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, but extras use EXTRA_PREFIX, which differs, so
	 * build keys only from these constants.
	 */
	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	// name of the SharedPreferences file holding the status
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41217.PlaylistManager";

	static final String EXTRA_PREFIX = 
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID  = EXTRA_PREFIX+"extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID  = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = 
			EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = 
			EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set, this stays true for the life of this service instance, so any LOAD or EXPAND it
	 * handles later reports cancellation.
	 */
	private volatile boolean cancelRequested;
	
	// the current playlist
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio41217_PlaylistManager() {
		super("Audio41217_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/*
	 * LIFECYCLE
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// While a save is under way, the file store's cancel policy is left unchanged; only
		// loading, or saving under another status, is switched to CANCEL.
		if (status!=PlaylistStatus.SAVING 
				&& fileStore!=null 
				&& (fileStore.isRunning() || fileStore.isPending())){
			fileStore.cancelPolicy = 
					Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		
		if (expander!=null && (expander.isRunning() || expander.isPending())){
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent only sees an intent after
	 * the queued work before it has finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (fileStore!=null){
					fileStore.cancelPolicy = 
							Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				if (expander!=null){
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and it reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * MAIN WORK
	 */
	/*
	 * (non-Javadoc)
	 * 
	 * This is invoked on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 or less turns
				// off the age check in loadPlaylist.
				final long maxAgeMillis = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								24 * 60 * 60 * 1000);// default is 24 hrs

				// only continue loading if we have a valid filename
				Playlist playlist = null;
				if (filename!=null && !"".equals(filename)){
					
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from this flag, the loader or the expander, and any
					// one of them discards the loaded result.
					if (!cancelRequested 
							&& (fileStore==null || !fileStore.isCancelled())
							&& (expander==null || !expander.isCancelled())){
						// On a null result, the broadcast status is whatever loadPlaylist left:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the header read
						// failed or was cancelled without an exception.
						if (playlist != null) {
							
							// the playlist loaded OK. send a broadcast letting listeners know
							if (playlist != null) {
								Intent bcst = new Intent();
								bcst.setAction(BROADCAST_PLAYLIST_LOADED);
								bcst.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The playlist is stored before the broadcast so receivers can
								// read it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								
								bcst.putExtra(Audio41217_PlaylistManager.EXTRA_FILENAME, filename);
								bcst.putExtra(Audio41217_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcst);
							}
						} else {
	
							// Unable to load. send a failure message
							Intent bcst = new Intent();
							bcst.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcst.addCategory(Intent.CATEGORY_DEFAULT);
							bcst.putExtra(EXTRA_STATUS, status.name());
							bcst.putExtra(Audio41217_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcst);
						}
					} else {
						
						// if we got here, we were cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
				} else {
					
					// no filename was specified, so send the error broadcast
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				
				// expand current playlist
				Playlist playlist = getCurrentPlaylist();
				if (playlist!=null){

					String playlistId = playlist.id;
					
					// get the resources passed to us in the intent
					int titlesResId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int filesResId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descsResId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		
		
					// expand the playlist
					Playlist expandedPlaylist = null;
					// This checks for cancellation before any expansion work begins.
					if (cancelRequested){
						
						// we've been cancelled. send a broadcast notifying
						// listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						return;
						
					} else if (playlist!=null){
		
						Resources res = getResources();
						if (res!=null){
		
							// create an expander for this current loaded playlist
							expander = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							if (expander!=null){
								
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descs = res.getStringArray(descsResId);
								String [] types = res.getStringArray(typesResId);
		
								// initialize the expander with info from the currently
								// loaded playlist
								expander.title = playlist.title;
								expander.url = playlist.url;
								expander.path = playlist.folder;
								expander.basePath = playlist.basePath;
								
								// do the expansion
								expandedPlaylist =
										expander.expand(
												files, titles, descs, types).build();
								
							}
						}
					}
		
					// Cancellation is checked after expanding and takes priority even when expand
					// returned a playlist.
					if (expander!=null && expander.isCancelled()){
		
						// we've been cancelled. send a broadcast notifying
						// listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
						
					} else if (expandedPlaylist!=null){
		
						// the expansion was successful
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// send a broadcast letting listeners know
						if (expandedPlaylist != null) {
							Intent bcst = new Intent();
							bcst.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcst.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The expanded playlist replaces the current one before the broadcast
							// goes out.
							setCurrentPlaylist(expandedPlaylist);
							
							bcst.putExtra(Audio41217_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bcst);
						}
						
						// should we save it too?
						if (saveAfterExpanding){
							
							// yes, save it
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else {
		
						// the expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
						
					}
				} else {

					// the expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {

				// A null current playlist, or a null or empty filename, ends in ERROR_SAVING plus
				// an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(
						getCurrentPlaylist(), 
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				
			}
		}
	}

	// PRIVATE HELPER METHODS
	/**
	 * Load a playlist from file. Loading a playlist is a read-only process.
	 * 
	 * @param 	filename	The path and filename of the playlist to be loaded
	 * @return	If successful, the Playlist instance. Otherwise null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		
		// This returns null unless the header reads cleanly and the file is fresh; the status
		// records the reason.
		Playlist p = null;
		
		// create the fileStore
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore!=null){
			try {
				// The time is taken before reading, so the read itself does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				
				fileStore.load(Audio41217_PlaylistManager.this, filename);

				if (fileStore.isCancelled() || fileStore.hasFailed()){
					// cancelled or failed; nothing more to do
					
				} else {
					
					// how old is it?  If greater than maxAgeMillis, no good
					long age = now-fileStore.timestamp;
					// For example, with maxAgeMillis 86,400,000 and a file modified 25 hours ago,
					// age is 90,000,000, which is stale; a future timestamp (negative age) is
					// stale too.
					if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis)){
						
						// the playlist is stale
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						// read in the rest of the playlist
						p = fileStore.toPlaylist(Audio41217_PlaylistManager.this);
		
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
				}
				
			} catch (FileNotFoundException nf) {
				// This catch must stay ahead of IOException, since FileNotFoundException is its
				// subclass and Java rejects the unreachable catch.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			} 
		}
		
		return p;
	}
	/**
	 * Save a playlist to file. Saving a playlist is a write process.
	 * 
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename){
		
		if (playlist!=null && filename!=null && !"".equals(filename)){

			setStatus(PlaylistStatus.SAVING);
			
			// create the fileStore
			fileStore = new Playlist.PlaylistLoader(playlist);
			
			if (fileStore == null) {

				// could not create the fileStore
				return;
				
			} else {
				try {
					
					// save it
					fileStore.save(
							Audio41217_PlaylistManager.this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
					// Returning here skips the error status and error broadcast below.
					return;
					
				} catch (IOException e) {
					
					e.printStackTrace();
				}
			}
		}
		
		// if we got here, we were unable to save the playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Records the current status of the Playlist Manager and stores it in
	 * SharedPreferences.
	 * 
	 * @param playlistStatus	The status
	 */
	private void setStatus(PlaylistStatus playlistStatus){
		// commit() writes synchronously, so getStatus called from another component sees the new
		// value once this returns.
		status = playlistStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		if (prefs!=null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null){
				editor.putString(
						"STATUS",
						status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Fetches the status of the Playlist Manager
	 * 
	 * @param context	The context from which the fetch will be performed
	 * @return	The last recorded status of the Playlist Manager
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
		
		// UNKNOWN is returned when no status has been recorded yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = 
				context.getSharedPreferences(PREFS_NAME, 0);
		if (prefs!=null && prefs.contains("STATUS")){
				// valueOf throws IllegalArgumentException for a stored name that no longer exists,
				// so renaming PlaylistStatus constants breaks saved statuses.
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			
		}
		
		return status;
	}
	
	/**
	 * Indicates whether the PlaylistManager is currently expanding ...
	 * 
	 * @param context	The context from which the fetch will be performed
	 * @return	If expanding, true; else false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether the PlaylistManager is currently loading or expanding
	 * 
	 * @param context	The context from which the fetch will be performed
	 * @return	If loading or expanding, true; else false
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus stat = getStatus(context);
		return (stat==PlaylistStatus.LOADING || stat==PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether the PlaylistManager is currently saving or expanding
	 * @param context	The context from which the fetch will be performed
	 * @return	If saving or expanding, true; else false
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus stat = getStatus(context);
		return (stat==PlaylistStatus.SAVING || stat==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The max age of 0 disables the staleness check, so an explicit load never ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio41217_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The broadcast carries the current status field, so callers set the status before calling
	 * this.
	 */
	private void sendErrorBroadcast(String filename, String playlistId){
		Intent bcst = new Intent();
		bcst.setAction(BROADCAST_ERROR);
		bcst.addCategory(Intent.CATEGORY_DEFAULT);
		bcst.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) bcst.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null) bcst.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcst);
		
	}

	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
}
