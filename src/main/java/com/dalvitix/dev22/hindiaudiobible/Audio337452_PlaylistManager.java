/*
 * Runs playlist work on one background worker thread: loading a playlist file, expanding the
 * current playlist with entries from string-array resources, and saving it to a file. Every
 * outcome goes out as a local broadcast and is also recorded as a status enum kept in private
 * SharedPreferences, so other components can query progress without a service instance. A
 * successful load or expansion stores the result in the static currentPlaylist, which later expand
 * and save requests read. Cancel requests are handled on the main thread in onStartCommand, which
 * flags the worker and cancels whichever loader or expander is active.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v4.content.LocalBroadcastManager;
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
public class Audio337452_PlaylistManager extends IntentService
{
//region Constants
	public static String getActionPrefix() { return "com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager."; }

	/**
	 * All actions share the prefix from getActionPrefix; onHandleIntent dispatches on these
	 * strings, and ACTION_CANCEL is also checked earlier in onStartCommand.
	 */
	private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys are used both on incoming request intents and on outgoing broadcasts;
	 * EXTRA_STATUS carries a PlaylistStatus name().
	 */
	private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must register
	 * locally for these actions.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
								  BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
								  BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
								  BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
								  BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
//endregion

//region Fields
	private static      Playlist             currentPlaylist;
	private        LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus mirrors every change into preferences.
	 */
	private volatile PlaylistStatus         status       = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; the main thread reads it to apply cancellation.
	 */
	private volatile Playlist.PlaylistLoader   loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request; the worker checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;
//endregion

//region Setup/teardown
	public Audio337452_PlaylistManager() { super("Audio337452_PlaylistManager"); }

	@Override public void onCreate ()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left alone, while a pending or running load is switched to the
		// CANCEL policy and an expander is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent arrives, so cancellation
		// reaches a job that is already running instead of waiting behind it in the queue.
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent later ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
//endregion

//region Operations
	@Override
	protected void onHandleIntent (Intent intent)
	{
		if(intent == null)
			return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is missing the limit is 86400000 ms, which is 24 hours;
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading ends, so a playlist that finished loading is still
				// discarded if a cancel arrived meanwhile.
				if(cancelled || (loader != null && loader.isCancelled() || (expander != null && expander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if(playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so that a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Taken into a local so that later writes to the static field do not change which
			// playlist is expanded.
			final Playlist master = currentPlaylist;
			if(master == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				final String playlistId = master.id;
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// below would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a non-empty filename; a null filename still
				// passes here and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !("".equals(outputFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, master.id);
					return;
				}
				else if(master != null)
				{
					final Resources r = getResources();
					if (r != null)
					{
						// Kept in a field so a cancel request can stop it while expand runs; it
						// receives the master's id, title, folder, url, basePath and fileName.
						expander = new Playlist.PlaylistExpander(master.id, master.title);
						if (expander != null)
						{
							final String[] files = r.getStringArray(filesResId);
							final String[] titles = r.getStringArray(titlesResId);
							final String[] descriptions = r.getStringArray(descriptionsResId);
							final String[] trackTypes = r.getStringArray(trackTypesResId);
							expander.path = master.folder;
							expander.url = master.url;
							expander.basePath = master.basePath;
							expander.fileName = master.fileName;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes precedence over a playlist that was built anyway.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if(playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also
					// becomes currentPlaylist below.
					AudioService.onPlaylistExpanded(playlist);

					if(playlist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}

					// Runs after the EXPANDED broadcast, so receivers see it before SAVED or the
					// save error.
					if(saveAfterExpanding)
						savePlaylist(playlist, outputFilename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand()
			;
		}
	}

	/**
	 * Returns a playlist only when loading succeeds and the file is fresh; otherwise it returns
	 * null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// The current time is read before loading. Age is this time minus the loader's
				// timestamp: with maxAge 86400000, a file stamped 90000000 ms earlier is STALE,
				// and so is a negative age from a timestamp in the future.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and leaves status at LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = timestamp - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads status at send time, so callers set the final status before calling.
	 */
	private void broadcastError(String filename, String id)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(id != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist (Playlist playlist, String filename)
	{
		if(playlist != null && filename != null && !("".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field together with status SAVING is what makes onDestroy leave
			// this save running.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch(IOException e) { e.printStackTrace(); }
		}
		// Reached when the arguments are invalid or when the save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
//endregion

//region Preferences
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences sharedPreferences = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value as soon as setStatus returns, and the value persists after the service is
				// destroyed.
				editor.commit();
			}
		}
	}

	/**
	 * Reads preferences rather than the field, so it works without a service instance and returns
	 * UNKNOWN if nothing has been stored; valueOf throws for a stored name that is not in the
	 * enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager", MODE_PRIVATE);
		if(sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
//endregion

//region Status
	static boolean isExpanding (ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

	static boolean isLoadingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding (ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The static field is shared by every instance and by callers outside the service;
	 * setCurrentPlaylist lets an expansion or save run without a prior load.
	 */
	static Playlist getCurrentPlaylist () { return currentPlaylist; }

	static void setCurrentPlaylist (Playlist playlist) { currentPlaylist = playlist; }
//endregion

//region Intent factories
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent load = new Intent(ACTION_LOAD, null, context, Audio337452_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 disables the staleness check in loadPlaylist, so a load from this
		// factory accepts a file of any age.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

//endregion
}
