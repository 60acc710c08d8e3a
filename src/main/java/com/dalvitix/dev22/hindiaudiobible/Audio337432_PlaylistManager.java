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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread. CANCEL is also
 * seen in onStartCommand on the main thread, so it can stop a job that is already running.
 */
public class Audio337432_PlaylistManager extends IntentService
{
	/* *** LOAD
	 * 		Specifies action for intent which loads a playlist from local storage.
	 * 
	 * extras:
	 * 		FILENAME (mandatory)
	 * 			Name of the cache file to load from. Set it to file name without any
	 * 			path information.
	 * 		MAX_AGE_MILLISECS (optional) - defaults to 24 hours (86400000 millisecs)
	 * 			Sets a maximum age on the cache file. It will be ignored if older than
	 * 			this limit. Set it to 0 to not enable any limit on the cache file age.
	 */
	/* *** EXPAND
	 * 		Specifies action for intent which will expand the media file name in the 
	 * 		loaded playlist. A loaded playlist must exist in the manager instance for
	 * 		this to work.
	 * 
	 * extras:
	 * 		FILES_RES_ID (mandatory)
	 * 			String list resource Id of file name list
	 * 		TITLES_RES_ID (mandatory)
	 * 			String list resource Id of track titles list
	 * 		DESCRIPTIONS_RES_ID (mandatory)
	 * 			String list resource Id of track descriptions list
	 * 		TRACK_TYPES_RES_ID (mandatory)
	 * 			String list resource Id of track type list
	 * 		FILENAME (optional)
	 * 			Name of the cache file to save to when SAVE_AFTER_EXPANDING is set. Set it
	 * 			to file name without any path information.
	 * 		SAVE_AFTER_EXPANDING (optional)
	 * 			Normally, the manager instance expands a playlist temporarily for playlist to be
	 * 			broadcasted to playlist listeners. Set this extra to TRUE to have the playlist
	 * 			saved in cache file as well.
	 */
	/* *** SAVE
	 * 		Specifies action for intent which will save the loaded playlist to local storage.
	 * 
	 * extras:
	 * 		FILENAME (mandatory)
	 * 			Name of the cache file to save to. It also is used to notify listeners of the 
	 * 			playlist stored in cache. Set it to file name without any
	 * 			path information.
	 */
	/* *** CANCEL
	 * 		Specifies action for intent which will cancel any active playlist processing activity 
	 * 		in this instance.
	 * 
	 * extras:
	 * 		none
	 */

	/* Stores the current loaded playlist */
	private static Playlist playlist = null;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, so it is volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Assigned on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	/**
	 * Nothing resets this flag. Once set, every later LOAD and EXPAND handled by this instance
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio337432_PlaylistManager() 
	{
		super("Audio337432_PlaylistManager");
	}
	
    /**
     * The playlist is static, so it outlives any one service instance and is shared by every
     * caller of these accessors.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
    	Audio337432_PlaylistManager.playlist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
    	return Audio337432_PlaylistManager.playlist;
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
		// A loader that is saving keeps running when status is SAVING, so a write in progress is
		// not cut short.
		if(status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isRunning() || loader.isPending()) 
			)
		{
			loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}

		if(builder != null &&
		   (builder.isRunning() || builder.isPending())
		  )
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. super must still be called, because it
	 * hands the intent to onHandleIntent.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
		if(intent != null)
		{	
			String action = intent.getAction();
			
			if("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if(loader != null)
				{
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				
				if(builder != null)
				{
					builder.cancel();
				}
				
				// stopSelf() with no start id stops the service even if intents are still queued.
				// onDestroy then cancels what is running.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			
			
			if("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
				
				// Default is 24*60*60*1000 = 86,400,000 ms. A value of 0 or less turns the age
				// limit off.
				long maxAge = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				
				// A null filename means broadcastError sends no FILENAME extra.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				
				// A loaded playlist is thrown away if any cancel flag is set, even when loading
				// succeeded.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (this.builder == null || !this.builder.isCancelled()))
				{	
					if(newPlaylist != null)
					{
						// Replace the current playlist with new playlist
						if(newPlaylist != null)
						{						
							// Broadcast playlist loaded event
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before sending, so receivers calling
								// getCurrentPlaylist() see the new one.
								playlist = newPlaylist;
								broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
								broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
					else
					{
						// LOAD returned unsuccessful and no task flags are set
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");							
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING. It
						// stays LOADING if the loader failed without throwing.
						broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);						
					}
				}
				else
				{
					// broadcast error if cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				
				return;
			}
			else if("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so the whole expansion works on one playlist even if setPlaylist
				// replaces the static one meanwhile.
				Playlist srcPlaylist = playlist; // use currently loaded playlist in this instance
				Playlist dstPlaylist = null;
				
				if(srcPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept apart so the error broadcasts below can still name the source playlist.
				String srcPlaylistId = srcPlaylist.id; 
				
				// These four ids are required; 0 is what getIntExtra returns when an extra is
				// absent.
				int filesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);

				int titlesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);

				int descriptionsResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

				int trackTypesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String cacheFilename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
				
				boolean saveAfterExpanding = false;
				// A null filename gets past this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if(!"".equals(cacheFilename) && intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
				{
					saveAfterExpanding = true;
				}
				
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else if(srcPlaylist != null)
				{
					Resources resources = getResources();
					if(resources != null)
					{
						// Playlist-level fields are copied from the source, so the expanded
						// playlist keeps them.
						builder = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
						if(builder != null)
						{				
							builder.path = srcPlaylist.folder;
							builder.url = srcPlaylist.url;
							builder.basePath = srcPlaylist.basePath;
							builder.fileName = srcPlaylist.fileName;
							
							final String[] FILENAMES = resources.getStringArray(filesResId);
							final String[] TITLES = resources.getStringArray(titlesResId);
							final String[] DESCRIPTIONS = resources.getStringArray(descriptionsResId);
							final String[] TRACK_TYPES = resources.getStringArray(trackTypesResId);
							
							dstPlaylist = builder.expand(FILENAMES, 
													TITLES,
													DESCRIPTIONS,
													TRACK_TYPES).build();
						}
					}
				}
				
				// If cancelled by task request, or builder finished because of cancellation, then
				// broadcast it and return
				if(builder != null && builder.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylistId);					
					return;
				}
				
				if(dstPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is given the expanded playlist, before the static one is replaced
					// below.
					AudioService.onPlaylistExpanded(dstPlaylist);
					
					if(dstPlaylist != null)
					{
						// Broadcast expanded playlist event
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist() get the
						// expanded playlist.
						playlist = dstPlaylist;
						broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", dstPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					
					// This runs after the EXPANDED broadcast. If the save fails, status becomes
					// ERROR_SAVING and an ERROR broadcast follows.
					if(saveAfterExpanding)
					{
						// Save the expanded playlist to cache file
						savePlaylist(dstPlaylist, cacheFilename);				
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, srcPlaylistId);
				}
				return;
			}
			else if("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				String cacheFilename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
				
				// Saves whatever playlist is current. A null playlist ends in ERROR_SAVING.
				savePlaylist(playlist, cacheFilename); 
				
				return;
			}
			// CANCEL was already handled in onStartCommand, so nothing is left to do here.
			if("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.CANCEL".equals(action))
			{
				return;
			}
		}
	}

	private Playlist loadPlaylist(String filename,
			long maxAge)
	{
		Playlist newPlaylist = null;
		// Stored in the field so CANCEL and onDestroy can reach it from the main thread.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The time is taken before the load, so time spent reading does not add to the
				// cache age.
				long curTime = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Apply the cache file age limit
					long cacheAge = curTime - loader.timestamp;
					// A negative age (timestamp in the future) counts as stale unless the limit is
					// off.
					if(maxAge <= 0 || (cacheAge >= 0 && cacheAge <= maxAge))
					{
						newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						// Returns null; the caller broadcasts PLAYLIST_NOT_LOADED with STATUS
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}				
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before IOException, since FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}
	
	/**
	 * On success this returns early. Any failed precondition or IOException ends in ERROR_SAVING
	 * plus an error broadcast.
	 */
	private void savePlaylist(Playlist newPlaylist, String cacheFilename)
	{
		// Save the playlist to cache file
		if(newPlaylist != null && cacheFilename != null && !"".equals(cacheFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, and status is SAVING, so onDestroy leaves this loader
			// alone.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if(loader != null)
			{
				try
				{
					loader.save(this, cacheFilename);			
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast saved
					Intent broadcast = new Intent();
					broadcast.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", cacheFilename);
					broadcastManager.sendBroadcast(broadcast);
					
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(cacheFilename, null);
	}

	/** Records the new status of this service instance and saves it to shared preferences. */
	private void setStatus(PlaylistStatus newStatus)
	{
		// Also written to preferences so getStatus can read it without a service instance. commit
		// blocks, but this runs on the worker thread.
		this.status = newStatus;
		
		// Mode 0 is MODE_PRIVATE. The preferences name must match the one used in getStatus.
		SharedPreferences settings = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager",
														  0);
		if(settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status is first written. A stored name that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		
		SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager",
														  		  0);
		if(settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an EXPAND can end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.LOAD",
								   null, // URI data - unused here
							   	   context,
								   Audio337432_PlaylistManager.class);
		
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		// The cast to long matters: getLongExtra ignores an int extra and falls back to 24 hours.
		// A value of 0 means loads started here never expire.
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(0));
		
		return intent;
	}

	/**
	 * STATUS is the status field at the time of the call. A null filename or id leaves that extra
	 * out.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		if(id != null)
			broadcast.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Actions and broadcasts use this prefix. Extra keys use a different one.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.";
	}
}
