/*
 * Loads a saved playlist from internal storage, expands the current playlist with track arrays
 * from resources, and saves playlists, reporting each outcome through local broadcasts. Requests
 * arrive as intents that onHandleIntent processes one at a time on the IntentService worker
 * thread. A cancel request is also seen earlier in onStartCommand on the main thread, where it
 * sets a flag and cancels the running loader or expander. The last loaded or expanded playlist
 * lives in a static field so a later expand or save request can act on it. Every status change is
 * persisted to shared preferences, which the static query helpers read back.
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

// For background processing
public class Audio41220_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of every action and broadcast name, so receivers can build intent filters
	 * without repeating the package string.
	 */
	public static String getActionPrefix()
	{
		return PKG + ACTION_PREFIX;
	}
	
	private static String PKG = "com.dalvitix.dev22.hindiaudiobible";
	private static String ACTION_PREFIX = ".Audio41220.PlaylistManager.";

	/**
	 * Actions handled by onHandleIntent; of these, only the load intent has a factory here
	 * (createLoadIntent).
	 */
	private static String ACTION_LOAD = PKG + ACTION_PREFIX + "action.LOAD";
	private static String ACTION_EXPAND = PKG + ACTION_PREFIX + "action.EXPAND";
	private static String ACTION_SAVE = PKG + ACTION_PREFIX + "action.SAVE";
	/**
	 * Package-visible because other classes send it; it takes effect in onStartCommand rather than
	 * waiting in the queue.
	 */
	static String ACTION_CANCEL = PKG + ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	static String BROADCAST_PLAYLIST_LOADED = PKG + ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static String BROADCAST_PLAYLIST_NOT_LOADED = PKG + ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static String BROADCAST_PLAYLIST_EXPANDED = PKG + ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static String BROADCAST_PLAYLIST_SAVED = PKG + ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static String BROADCAST_ERROR = PKG + ACTION_PREFIX + "broadcast.ERROR";

	private static String EXTRA_FILENAME = PKG + ".PlaylistManager.extra.FILENAME";
	private static String EXTRA_FILES_RES_ID = PKG + ".PlaylistManager.extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = PKG + ".PlaylistManager.extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = PKG + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = PKG + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_PLAYLIST_ID = PKG + ".PlaylistManager.extra.PLAYLIST_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the PlaylistStatus name on not-loaded and error broadcasts so receivers can tell why
	 * the request failed.
	 */
	static String EXTRA_STATUS = PKG + ".PlaylistManager.extra.STATUS";

	// Used to limit the age of a playlist saved to internal storage
	// If maxAge is 0, the age is not checked
	private static String EXTRA_MAX_AGE_MILLISECS = PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Preferences
	private static String SHARED_PREFS_NAME = PKG + ".Audio41220.PlaylistManager";
	/**
	 * setStatus stores the enum's name under this key and getStatus turns it back into the enum
	 * with valueOf.
	 */
	private static String SHARED_PREFS_STATUS_KEY = "STATUS";

	// Maintain a copy of the most recently created Playlist
	// -- Can we do better than static?
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Save this so we can cancel it via ACTION_CANCEL
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Held in fields so the main thread can cancel a long load or expansion that the worker thread
	 * is still running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	// We need an explicit flag to tell us if a request was made to cancel all PlaylistManager
	// operations that hasn't yet been serviced
	private volatile boolean cancelled;

	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast call below
	 * finds it non-null.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist survives between service instances and can be set from outside
	 * before an expand or save.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio41220_PlaylistManager() { super("Audio41220_PlaylistManager"); }

	@Override
	public void onCreate()
	{
		super.onCreate();	

		// We do this here, not in onStart()
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is told to cancel, but not while saving, since during a save
		// playlistFile is the saving loader and a half-written file would result.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;	

		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();

		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Runs on the main thread before the intent joins the worker queue, so a cancel reaches
    	// work that onHandleIntent is busy with; the intent still goes to super and is queued,
    	// where its branch does nothing.
    	if (intent != null)
    	{
    		final String action = intent.getAction();

    		if (ACTION_CANCEL.equals(action))
    		{
				// It's a mistake to do too much work here
				cancelled = true;

				// Playlist loading or expanding could take a long time, so make sure those get
				// cancelled
				if (playlistFile != null) playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				if (expander != null) expander.cancel();

				stopSelf();
    		}
    	}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day (86,400,000 ms) counts as
				// stale; createLoadIntent passes 0, which turns the check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename))
				{
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loading so a cancel that arrived during the load is reported as
				// CANCELLED_LOADING instead of a loaded playlist.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
				{
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    		return;
				}

				// A non-null result means loadPlaylist already set FRESH; it becomes the current
				// playlist before the loaded broadcast.
				if (playlist != null)
				{
					if (playlist != null)
					{
				    	// Create new intent
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}

					return;
				}

		    	// Create new intent
				Intent playlistNotLoadedIntent = new Intent();
				// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader reported failure without
				// throwing.
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);
			}

			else if (ACTION_EXPAND.equals(action))
			{
		    	setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion works on the static current playlist, so a successful load or
		    	// setCurrentPlaylist must come first.
		    	Playlist playlist = currentPlaylist; 
		    	String playlistId = null;
		    	int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		    	filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
		    	String filename = null;
		    	boolean saveAfter = false;
		    	
		    	if (playlist == null)
		    	{
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
					return;
		    	}

		    	playlistId = playlist.id;

		    	// The four extras must name string arrays; getStringArray below reads each one.
		    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// A null filename still passes here, but savePlaylist rejects it and broadcasts
		    	// ERROR_SAVING.
		    	saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    		if (cancelled)
	    		{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);

			    	broadcastError(null, playlist.id);

	    			return;
				}

				if (playlist == null) { playlist = null; }

				else
				{
					Resources res = getResources();
					if (res == null) playlist = null;
					else
					{
						// Stored in the field before the long expand call so onStartCommand or
						// onDestroy can cancel it.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							String[] audioFiles = res.getStringArray(filesResId);
		    	
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
		    	
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist reuses the loaded playlist's folder and
							// addresses.
							expander.path = playlist.folder;
							expander.url = playlist.url;
							expander.basePath = playlist.basePath;
							expander.fileName = playlist.fileName;
		    			
							// Replaces the local playlist with a new one built from the expanded
							// tracks; the id for error reports was captured earlier in playlistId.
							playlist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
						}
						else playlist = null;
					}
				}

				// A cancel during expand is reported with the id captured before expansion, and
				// nothing is saved or broadcast as expanded.
				if (expander != null && expander.isCancelled())
				{
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
			    	return;
				}

				if (playlist != null)
				{
			    	setStatus(PlaylistStatus.EXPANDED);

			    	// Update AudioService
			    	AudioService.onPlaylistExpanded(playlist);

			    	if (playlist != null)
			    	{
						// Create new intent
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current so a later ACTION_SAVE writes the
						// expanded version.
						currentPlaylist = playlist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
			    	}

					// Saving runs on the same worker thread, so it finishes before the next queued
					// intent starts.
					if (saveAfter)
						savePlaylist(playlist, filename);				
				}
				else
				{
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	// Broadcast error
			    	broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE.equals(action))
			{
		    	setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; a null playlist or filename ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}

			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a Playlist only when the saved file loads and is fresh enough; on stale, missing,
	 * failed or cancelled loads it returns null, and the status set here tells the caller which
	 * case occurred.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		
		/* 
		 * Try to retrieve saved playlist
		 */
		// Instantiate a new status object and store as member variable
		playlistFile = new Playlist.PlaylistLoader();
		
		if (playlistFile != null)
		{
			try
			{
				// Taken before loading, so load time does not count toward the age. Example:
				// maxAge 86,400,000 and a file 25 h old gives dt 90,000,000, so STALE. A future
				// timestamp (dt < 0) is also STALE.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long dt = now - playlistFile.timestamp;

					// If maxAge is 0, the age is disregarded
					if (maxAge > 0 && (dt < 0 || dt > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// Only the fresh path converts the loaded data into a Playlist and tells
						// AudioService.
						playlist = playlistFile.toPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	
				    	// Update AudioService
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			}

			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so it must be caught first for a
				// missing file to get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * On success sets SAVED, broadcasts the filename and returns early; invalid input or an
	 * IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
	    	setStatus(PlaylistStatus.SAVING);

	    	// Kept in the shared field like a load; because status is SAVING, onDestroy will not
	    	// set a cancel policy on it.
	    	playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, filename);

				// Fire new intent
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistSavedIntent);

				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so once this returns, getStatus called from another component
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;	

		// Save to shared preferences
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();

			if (ed != null)
			{
				ed.putString(SHARED_PREFS_STATUS_KEY, newStatus.name());		
				ed.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet, for example before the service has ever
	 * run.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(SHARED_PREFS_STATUS_KEY))
			retval = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return retval;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets callers avoid queuing a second load or expand while one is reported in progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Max age 0 disables the staleness check, so any saved playlist with that filename loads
	 * regardless of its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio41220_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * The current status name goes with every error so receivers can tell errors from
	 * cancellations; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId)
	{
    	Intent errorIntent = new Intent();
    	errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
    	if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(errorIntent);
	}
}
