/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread. Each outcome is
 * reported as a local broadcast, and progress is recorded in SharedPreferences so other components
 * can poll it. A load reads a file through Playlist.PlaylistLoader, rejects it when it is older
 * than the max age, and stores it in a static field. An expand builds a new playlist from that
 * stored one plus four string-array resources, and can save it afterwards. Cancel requests are
 * handled in onStartCommand on the main thread, and the worker checks for them after its blocking
 * calls return.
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

public class Audio41213_PlaylistManager extends IntentService {
	
	/**
	 * Use SharedPreferences for Playlist Manager state
	 * It should be READABLE from activities and IntentService instances
	 */
	
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread. It holds the loader for a load, or the saver wrapper for a save.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel request and never reset. Load checks it after loading, and expand
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value given to setStatus. broadcastError sends its name, and onDestroy uses
	 * it to tell whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.";
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.CANCEL";
	
	private static final String PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys use a shorter prefix than the action and broadcast strings, so receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/* one day, in milliseconds */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Replaced after each successful load or expand, so a later save writes the most recent
	 * playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	public Audio41213_PlaylistManager() {
		super("Audio41213_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
		// get them.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone. The loader is only marked for cancellation when the status
		// is not SAVING, while the expander is cancelled in every state.
		if(status != PlaylistStatus.SAVING) {
			if(playlistFile != null) {
				if(playlistFile.isRunning() || playlistFile.isPending()) {
					playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
			}
		}
		if(playlistExpander != null) {
			if(playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {

        if(intent != null) {
        	final String action = intent.getAction();
        	// This runs on the main thread before the intent is queued, so a cancel reaches a job
        	// that is already running on the worker. The intent is still passed to super and later
        	// lands in the empty ACTION_CANCEL branch.
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if(playlistFile != null) {
        			playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        		}
        		if(playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();
    		}
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
   
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
		
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A missing or empty filename ends the request with ERROR_LOADING. The filename
				// extra is added to the error broadcast only when it is non-null.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxage);
				// Cancellation is checked after loadPlaylist returns. A cancel that arrives
				// mid-load therefore discards even a successfully loaded playlist and leaves the
				// current playlist unchanged.
				if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if(playlist != null) {
					if(playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);					
					}
				}
				else {
					// The extra carries whatever status loadPlaylist left. That is STALE,
					// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader reports failure
					// without throwing.
					Intent failedIntent = new Intent();
					failedIntent.setAction(PLAYLIST_NOT_LOADED);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra(EXTRA_STATUS, status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(failedIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId;
				Playlist playlist = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				if(loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else {
					// playlistId is used only as the id in error broadcasts.
					playlistId = loadedPlaylist.id;
				}
				// A missing extra yields 0, which is not a valid resource id, so callers must
				// supply all four arrays.
				final int idsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. In that case savePlaylist later rejects it and
				// broadcasts ERROR_SAVING.
				final boolean save = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				}
				else if(loadedPlaylist != null) {
					final Resources res = getResources();
					if(res != null) {
						// The expander starts from the current playlist's id and title. The four
						// copied fields below keep the expanded playlist at the same folder, url
						// and file.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if(playlistExpander != null) {
							String[] ids = res.getStringArray(idsResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							playlistExpander.path = loadedPlaylist.folder;
							playlistExpander.url = loadedPlaylist.url;
							playlistExpander.basePath = loadedPlaylist.basePath;
							playlistExpander.fileName = loadedPlaylist.fileName;
							playlist = playlistExpander
									.expand(ids, titles, descriptions, types)
									.build();
						}
					}
				}
				// A cancel received during expand() shows up here. It is reported with the id
				// captured before expanding began.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast. The current playlist is then
					// replaced, so a following save writes the expanded version.
					AudioService.onPlaylistExpanded(playlist);
					if(playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);					
					}
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(playlist, saveFilename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist is current, savePlaylist reports ERROR_SAVING instead of writing.
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* handled in onStartCommand */
			}
		}
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IO error; the last
	 * three also set a status. Only the fresh path converts the file and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
    	
		/* in milliseconds */
		final long now = System.currentTimeMillis();
		/* in milliseconds */
		final long age;
		
    	Playlist playlist = null;
    	
    	this.playlistFile = new Playlist.PlaylistLoader();

    	if(playlistFile != null) {
	    	try {
	    		playlistFile.load(this, filename);
		    	if(playlistFile.isCancelled() || playlistFile.hasFailed()) {
		    		return null;
		    	}
		    	else {
		    		age = now - playlistFile.timestamp;
		    		// A maxage of 0 or less skips this check. For example, with maxage 86400000
		    		// and a timestamp 90000000 ms before now, age 90000000 exceeds maxage, so the
		    		// playlist is STALE. A negative age, meaning a timestamp in the future, is
		    		// also treated as stale.
		    		if(maxage > 0 && (age < 0 || age > maxage)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
		    		else {
		    	    	playlist = playlistFile.toPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	}
    	
    	return playlist;
	}
    
	/**
	 * Replaces playlistFile with a wrapper around the playlist, so onDestroy sees the saver while
	 * the status is SAVING. Rejected input and IOException both fall through to the single
	 * ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

    	if(playlist != null && filename != null && !"".equals(filename)) {

    		setStatus(PlaylistStatus.SAVING);
	    	playlistFile = new Playlist.PlaylistLoader(playlist);
	    	if(playlistFile == null) {
	    		return;
	    	}
			try {
				playlistFile.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
			    	
				Intent savedIntent = new Intent();
				savedIntent.setAction(PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} 
    	}
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    	return;
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN only when nothing was ever stored. The stored value survives service
	 * instances, so a status such as LOADING stays until the next setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains("STATUS")) {
				ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// The expanding state is the one set just before an expand request reads its resources.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Because the max age is 0, loads started with this intent never become STALE. The one-day
	 * default applies only to load intents built without this extra.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio41213_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		/* a max age of 0 disables the staleness check */
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return i;
	}
	
	private void broadcastError(String filename, String id) {
		// Reports the current status name. Filename and id are added only when non-null, so
		// receivers must allow for either being absent.
		Intent loadedIntent = new Intent();
		loadedIntent.setAction(PLAYLIST_ERROR);
		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(loadedIntent);
		
	}
	
	/**
	 * Every action and broadcast string in this class begins with this prefix, but the extra keys
	 * do not.
	 */
	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}
	
}
