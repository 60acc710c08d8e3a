/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader and rejects it as stale when it is older than a maximum age; an expand
 * builds a larger playlist from string-array resources with Playlist.PlaylistExpander and may save
 * it straight after. Successful loads and expands replace the static current playlist, which a
 * later SAVE writes out and other classes read through the static getter. Progress is recorded as
 * a PlaylistStatus in shared preferences so other components can query it through the static
 * helpers. A CANCEL intent is acted on in onStartCommand rather than waiting in the queue.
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

public class Audio337446_PlaylistManager extends IntentService
{
	protected static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337446.PlaylistManager.";
	/**
	 * Extras use a separate prefix from actions, so extra keys must be taken from these constants
	 * rather than built from ACTION_PREFIX.
	 */
	protected static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
	
	protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; 
	protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000; used when a LOAD intent carries
	 * no max-age extra.
	 */
	protected static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
	
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFERENCE_FILE = "com.dalvitix.dev22.hindiaudiobible.Audio337446.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the value is also what broadcastError sends as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent; the worker checks it after a load returns and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds whichever loader ran last, for a load or a save, so a cancel or destroy can reach the
	 * job that is running.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	/**
	   * A constructor is required, and must call the super IntentService(String)
	   * constructor with a name for the worker thread.
	   */
	  public Audio337446_PlaylistManager()
	  {
	      super("Audio337446_PlaylistManager");
	  }
	  
	  static void setCurrentPlaylist(Playlist playlist)
	  {
		  currentPlaylist = playlist;
	  }
	  
	  static Playlist getCurrentPlaylist()
	  {
		  return currentPlaylist;
	  }
	  
	  @Override
	  public void onCreate()
	  {
		  super.onCreate();
		  
		  broadcastManager = LocalBroadcastManager.getInstance(this);
	  }
	  
	  /**
	   * Stops a load or expansion still running when the service is torn down, but leaves the
	   * loader alone while status is SAVING, so a save runs on.
	   */
	  @Override
	  public void onDestroy()
	  {
		  // interrupt load or save
		  if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
			  playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		  
		  // interrupt expansion
		  if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			  playlistExpander.cancel();
		  
		  super.onDestroy();
	  }
	  
	  /**
	   * Runs on the main thread as each intent arrives, before IntentService queues it; handling
	   * CANCEL here lets it reach the loader or expander while the worker is still busy with an
	   * earlier intent, which the queue alone would only allow after that job ended.
	   */
	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId)
	  {
			if (intent != null)
			{
				if (ACTION_CANCEL.equals(intent.getAction()))
				{
					cancelled = true;
					
					if (playlistStore != null)
					{
						playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
					}
					
					if (playlistExpander != null)
						playlistExpander.cancel();
					
					// The CANCEL intent still goes to super below and is queued, where
					// onHandleIntent ignores it.
					stopSelf();
				}
			}
		  
		  return super.onStartCommand(intent, flags, startId);
	  }
	  
	  /**
	   * The IntentService calls this method from the default worker thread with
	   * the intent that started the service. When this method returns, IntentService
	   * stops the service, as appropriate.
	   */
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
					final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
					
					// A missing or empty filename fails at once with ERROR_LOADING, and no loader
					// is created.
					if (filename == null || "".equals(filename))
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Returns null for a stale, missing, failed or cancelled load; the status
						// set inside tells these apart.
						final Playlist playlistOrNull = loadPlaylist(filename, maxAge);
						
						// Checked before the null test, so a cancelled job reports
						// CANCELLED_LOADING even if loadPlaylist produced a playlist.
						if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else
						{
							if (playlistOrNull != null)
							{
								final Playlist playlist = playlistOrNull;
								if (playlist != null)
								{
									final Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									// The loaded playlist becomes the one later EXPAND and SAVE
									// intents work on.
									currentPlaylist = playlist;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
							}
							else
							{
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Carries the reason loadPlaylist set: STALE, NOT_FOUND or
								// ERROR_LOADING.
								broadcast.putExtra(EXTRA_STATUS, status.name());
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
				else if (ACTION_EXPAND.equals(action))
				{
					setStatus(PlaylistStatus.EXPANDING);
					
					// EXPAND works only on a playlist already held from a load or a
					// setCurrentPlaylist call; with none, it reports ERROR_EXPANDING with no
					// filename or id extras.
					Playlist playlist = currentPlaylist;
					String playlistId = null;
					if (playlist != null)
					{
						playlistId = playlist.id;
						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// A null filename passes this test, so savePlaylist is still called and
						// then reports ERROR_SAVING; only an empty string skips the save.
						final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
						
						Playlist expandedPlaylist = null;
						
						if (cancelled)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
						else if (playlist != null)
						{
							final Resources res = getResources();
							if (res != null)
							{
								// The new expander is stored in the field before expanding so
								// CANCEL or onDestroy can reach it mid-run; it carries over the
								// folder, url, base path and file name of the current playlist.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									playlistExpander.path = playlist.folder;
									playlistExpander.url = playlist.url;
									playlistExpander.basePath = playlist.basePath;
									playlistExpander.fileName = playlist.fileName;

									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
						
						// A cancelled expansion is reported as CANCELLED_EXPANDING even if build
						// returned a playlist.
						if (playlistExpander != null && playlistExpander.isCancelled())
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						}
						else
						{
							if (expandedPlaylist != null)
							{
								setStatus(PlaylistStatus.EXPANDED);
								// AudioService is told before the broadcast goes out, and the
								// optional save runs only after both.
								AudioService.onPlaylistExpanded(expandedPlaylist);
								
								if (expandedPlaylist != null)
								{
									final Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = expandedPlaylist;
									broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
								}
								
								if (saveAfterExpanding)
								{
									savePlaylist(expandedPlaylist, filename);
								}
							}
							else
							{
								setStatus(PlaylistStatus.ERROR_EXPANDING);
								broadcastError(null, playlistId);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				}
				else if (ACTION_SAVE.equals(action))
				{
					setStatus(PlaylistStatus.SAVING);
					// Saves whatever playlist is current; with none, savePlaylist reports
					// ERROR_SAVING.
					Playlist playlist = currentPlaylist;
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					savePlaylist(playlist, filename);
				}
				else if (ACTION_CANCEL.equals(action))
				{
					// already handled in onStartCommand
				}
			}
	   }

	/**
	 * Sets status to FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns a playlist only when
	 * FRESH; a cancelled load that did not fail leaves status at LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge)
	{
		Playlist playlistOrNull = null;
		
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// The clock is read before load, so the age is measured from when loading began.
				final long timestamp = System.currentTimeMillis();
				playlistStore.load(this, filename);

				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					final long age = timestamp - playlistStore.timestamp;
					// A maxAge of zero or less turns the check off. A negative age means the
					// stored timestamp lies in the future and also counts as stale. With the
					// default, a playlist saved 25 hours ago gives age 90,000,000 > 86,400,000, so
					// STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlistOrNull = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears of the playlist here, before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlistOrNull);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlistOrNull;
	}
	
	/**
	 * Broadcasts PLAYLIST_SAVED and returns on success; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING plus an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{		
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, replacing any earlier loader, so onDestroy sees status
			// SAVING and does not cancel it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
				return;
			try
			{
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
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
	 * Updates the in-memory status and persists its enum name, so the static queries see it from
	 * any context in the process.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored value is current as soon as setStatus
				// returns and before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored. Because the value persists, a status such as
	 * LOADING stays stored if the process ends mid-job. valueOf throws IllegalArgumentException
	 * for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(PREFERENCE_KEY_STATUS))
			{
				String savedStatus = sharedPrefs.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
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
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio337446_PlaylistManager.ACTION_LOAD, null, context, Audio337446_PlaylistManager.class);
		intent.putExtra(Audio337446_PlaylistManager.EXTRA_FILENAME, filename);
		// Max age 0 disables the staleness check in loadPlaylist, so a load from this intent never
		// reports STALE.
		intent.putExtra(Audio337446_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * EXTRA_STATUS carries the status set just before the call, letting receivers tell error kinds
	 * apart; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


}
