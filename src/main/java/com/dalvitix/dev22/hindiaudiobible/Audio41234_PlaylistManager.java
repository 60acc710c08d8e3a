/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Requests arrive as intents with LOAD, EXPAND, SAVE or CANCEL
 * actions, and onHandleIntent processes them one at a time. CANCEL is acted on in onStartCommand
 * on the main thread, so it can flag the running task before its own turn in the queue comes. A
 * loaded or expanded playlist is kept in a static field shared across the package, and EXPAND and
 * SAVE both work on that field, so a load or a setCurrentPlaylist call must come first. Each step
 * writes its status to shared preferences, where the static helpers read it back.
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

public class Audio41234_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance; it holds the last loaded or expanded
	 * playlist and is the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
	/**
	 * Replaced on every load and on every save, so it points at whichever file operation ran last;
	 * onStartCommand and onDestroy reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFileTask;
	private volatile Playlist.PlaylistExpander expanderTask;
	/**
	 * Set by a CANCEL intent on the main thread; the worker checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio41234_PlaylistManager() {
		super("Audio41234_PlaylistManager");
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must exist before any request is handled, since every outcome is reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load that is running or pending only gets its
		// cancel policy set, and a pending or running expansion is cancelled outright.
		if (status != PlaylistStatus.SAVING)
			if (playlistFileTask != null) 
				if (playlistFileTask.isRunning() || playlistFileTask.isPending())
					playlistFileTask.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		if (expanderTask != null)
			if (expanderTask.isPending() || expanderTask.isRunning())
				expanderTask.cancel();

		super.onDestroy();
	}		
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
		    // Handled here rather than in the queue, because the worker is still busy with the
		    // request being cancelled; the queued copy reaches onHandleIntent later and does
		    // nothing there.
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelled = true;
		    	if (playlistFileTask != null)
		    		playlistFileTask.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		    	if (expanderTask != null)
		    		expanderTask.cancel();
		        // and stop service
		        stopSelf();
		    }
		}

		// The superclass queues every intent for onHandleIntent, CANCEL ones included.
		return(super.onStartCommand(intent, flags, startId));
	}


	/**
	 * If a request for an operation using this service is already in progress, additional requests are queued after the current request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    final String action = intent.getAction();
		    
		    if (ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
		    	// turns off the age check in loadPlaylist.
		    	final long MAX_AGE = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    	if (fileName == null || "".equals(fileName)) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(fileName, null);
		    		return;
		    	}
		    	Playlist playlist = loadPlaylist(fileName, MAX_AGE);
		    	// Checked after the load returns because the loader may have stopped part way; a
		    	// cancelled result is dropped even when a playlist came back.
		    	if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled()) || (expanderTask != null && expanderTask.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(fileName, null);
		    		return;
		    	}
		    	if (playlist != null) {
		    		if (playlist != null) {
		    			// Notify activities that we are done
				        Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
						// Put the item ID (if there is one) in the broadcast message
				        currentPlaylist = playlist;
				        // The static playlist is replaced before the broadcast goes out, so a
				        // receiver that calls getCurrentPlaylist sees the new one.
				        localIntent.putExtra(EXTRA_FILENAME, fileName);
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        broadcaster.sendBroadcast(localIntent);
			    	}
		    	}
		    	else {
			    	// The status sent here is whatever loadPlaylist left, such as STALE or
			    	// NOT_FOUND, so receivers can tell why nothing was loaded.
			    	Intent localIntent = new Intent();
			        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        localIntent.putExtra(EXTRA_STATUS, status.name());
			        localIntent.putExtra(EXTRA_FILENAME, fileName);
			        broadcaster.sendBroadcast(localIntent);
		    	}
		    }
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist playlist;
	    		final String playlistId;
	    		final int FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID;
	    		final String saveFileName;
	    		final boolean saveAfterExpanding;
	    		if (currentPlaylist != null) {
	    			playlist = currentPlaylist;
	    			playlistId = playlist.id;
			    	// A missing extra yields 0, and getStringArray throws
			    	// Resources.NotFoundException for an id it cannot resolve.
			    	FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			    	// A null name passes this test, because "" does not equal null; savePlaylist
			    	// then rejects it and broadcasts ERROR_SAVING.
			    	saveAfterExpanding = (!"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	    		}
	    		else {
	    			// Expansion needs a playlist that was already loaded or set.
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);
	    			return;
	    		}
		    	
		    	Playlist expandedPlaylist = null;
		    	if (cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		    	}
		    	else if (playlist != null) {
			    	Resources resources = getResources();
			    	if (resources != null) {
			    		// The expander starts from the current playlist's id and title. The
			    		// location fields are then copied across, and the four resource arrays are
			    		// passed to expand together.
			    		expanderTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			    		if (expanderTask != null) {
					    	String[] files = null, titles = null, descriptions = null, trackTypes = null;
					    	files = resources.getStringArray(FILES_RES_ID);
					    	titles = resources.getStringArray(TITLES_RES_ID);
					    	descriptions = resources.getStringArray(DESCRIPTIONS_RES_ID);
					    	trackTypes = resources.getStringArray(TRACK_TYPES_RES_ID);
					    	expanderTask.basePath = playlist.basePath;
					        expanderTask.path = playlist.folder;
					        expanderTask.url = playlist.url;
					        expanderTask.fileName = playlist.fileName;
			        		expandedPlaylist = expanderTask.expand(files, titles, descriptions, trackTypes).build();
			    		}
			    	}
		    	}
		    	// Catches a CANCEL from onStartCommand that arrived while expand was running.
		    	if (expanderTask != null && expanderTask.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, playlistId);
		    		return;
		    	}
		    	if (expandedPlaylist != null) {
			    	setStatus(PlaylistStatus.EXPANDED);
			    	
		    		// AudioService receives the expanded playlist before any activity is notified.
		    		AudioService.onPlaylistExpanded(expandedPlaylist);
			        if (expandedPlaylist != null) {
			        	// Notify activities that we are done
				        Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        
						// Put the item ID (if there is one) in the broadcast message
				        currentPlaylist = expandedPlaylist;
				        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        broadcaster.sendBroadcast(localIntent);
			        }
			        
			        // Saving runs only after the broadcast, so the status moves from EXPANDED to
			        // SAVING and then to SAVED or ERROR_SAVING.
			        if (saveAfterExpanding)
			        	savePlaylist(expandedPlaylist, saveFileName);
		    	}
		    	else {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, playlistId);
		    	}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	setStatus(PlaylistStatus.SAVING);
		    	// Saves whatever the static playlist holds; a null playlist or a missing name ends
		    	// in ERROR_SAVING.
		    	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    	// Cancellation is handled in onStartCommand
		    }
		}
	}
	
	private Playlist loadPlaylist(String filename, long MAX_AGE) {
		Playlist playlist = null;
        playlistFileTask = new Playlist.PlaylistLoader();
        if (playlistFileTask != null) {
    	    try {
        		// The clock is read before loading, so the time spent reading the file does not
        		// add to the measured age.
        		long now = System.currentTimeMillis();
    	        playlistFileTask.load(this, filename);
                if (!playlistFileTask.isCancelled() && !playlistFileTask.hasFailed()) {
            		long age = now - playlistFileTask.timestamp;
                    // With the default one-day limit, a file stamped 30 hours ago has an age of
                    // 108,000,000 ms, which exceeds 86,400,000, so it is STALE and no playlist is
                    // returned. A timestamp in the future gives a negative age and is also stale.
                    // A limit of 0 or less accepts any age.
                    if (MAX_AGE > 0 && (age < 0 || age > MAX_AGE)) {
            			setStatus(PlaylistStatus.STALE);
                    }
            		else {
                        playlist = playlistFileTask.toPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                        // Only fresh loads reach AudioService; a stale or failed load leaves it
                        // untouched.
                        AudioService.onPlaylistLoaded(playlist);
            		}
        	    }
    	    }
    	    catch (FileNotFoundException e) {
        		// Caught ahead of IOException, of which it is a subclass, so that a missing file
        		// gets its own NOT_FOUND status.
        		setStatus(PlaylistStatus.NOT_FOUND);
    	    }
    	    catch (IOException e) {
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
    	    }
        }
        
		return(playlist);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
            // The loader is built from the playlist and used here for writing. Storing it in the
            // shared field lets onDestroy see it, but onDestroy leaves it alone while the status
            // is SAVING.
            playlistFileTask = new Playlist.PlaylistLoader(playlist);
            if (playlistFileTask == null) return;
    	    try {
    	        playlistFileTask.save(this, filename);

    			setStatus(PlaylistStatus.SAVED);
    	        
				// Broadcast a SAVED notification
		        Intent localIntent = new Intent();
		        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        
				// Put the file name in the broadcast message
		        localIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcaster.sendBroadcast(localIntent);
		        // Returning here skips the error tail below, which is reached only on failure.
		        return;
	    	 }
	    	 catch (IOException e) {
	    	    e.printStackTrace();
	    	 }
		}
		// Reached for a null playlist, a null or empty name, or an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Commit writes synchronously, so getStatus sees the new value as soon as setStatus
		// returns, even when called from another component.
		SharedPreferences sharedPrefs = getSharedPreferences(TAG, MODE_PRIVATE);
		if (sharedPrefs != null) {
	        SharedPreferences.Editor edit = sharedPrefs.edit();
	        if (edit != null) {
		        edit.putString("STATUS", status.name());
		        edit.commit();
	        }
		}
	}
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(TAG, MODE_PRIVATE);
		if (sharedPrefs != null)
	        if (sharedPrefs.contains("STATUS"))
	            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return(status);
	}
	static boolean isExpanding(ContextWrapper context) {
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return((status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING));
	}
	/**
	 * A max age of 0 makes loadPlaylist accept a cached file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio41234_PlaylistManager.ACTION_LOAD, null, context, Audio41234_PlaylistManager.class);
		intent.putExtra(Audio41234_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Audio41234_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return(intent);
	}
	
	/**
	 * Sends the current status field, and adds the file name and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent localIntent = new Intent();
        localIntent.setAction(Audio41234_PlaylistManager.BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Audio41234_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(Audio41234_PlaylistManager.EXTRA_FILENAME, filename); 
        if (playlistId != null)
        	localIntent.putExtra(Audio41234_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); 
        broadcaster.sendBroadcast(localIntent);
	}
	
	/**
	 * Serves as both the preferences file name and the base of the action prefix.
	 */
	private static final String TAG = "com.dalvitix.dev22.hindiaudiobible.Audio41234.PlaylistManager";
	private static final String ACTION_PREFIX = TAG + ".";
	// Extras use a prefix without the "Audio41234" part
	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";

	public static String getActionPrefix(){
			    return ACTION_PREFIX;
			}
	
    /**
     * These carry the ids of the string-array resources that EXPAND reads its files, titles,
     * descriptions and track types from.
     */
    public static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * These are sent only through LocalBroadcastManager, so they are seen only within the app's
	 * own process.
	 */
	static public final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static public final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static public final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static public final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static public final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
}
