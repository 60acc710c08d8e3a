/*
 * Runs playlist jobs for the app on a background worker: loading a saved playlist file, expanding
 * the current playlist from string-array resources, and saving a playlist to a file. Callers start
 * it with ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which onHandleIntent handles one at a
 * time. Each job reports its result as a local broadcast. Every step records a PlaylistStatus both
 * in a field and in shared preferences, so other components can query progress through the static
 * helpers. The playlist that was last loaded or expanded is kept in a static field, which
 * AudioService is also told about. ACTION_CANCEL is acted on at once in onStartCommand, which sets
 * flags that the worker checks after it loads or expands.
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

public class Audio337437_PlaylistManager extends IntentService
{
	/**
	 * LOAD, EXPAND and SAVE are queued for the worker thread. CANCEL is also checked in
	 * onStartCommand, on the main thread, so that it takes effect while a queued job is still
	 * running.
	 */
	static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast goes through LocalBroadcastManager with category DEFAULT. BROADCAST_ERROR
	 * carries EXTRA_STATUS, so receivers can tell a cancellation from a failure.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.broadcast.ERROR";

	/**
	 * Unlike the action and broadcast names, these extra keys do not contain "Audio337437.", so
	 * getActionPrefix does not match them.
	 */
	static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// one day
	static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Status is written under the key "STATUS" in this preferences file, so getStatus can read it
	 * from any ContextWrapper without a service instance.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager";

	/**
	 * These are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance, which stops once its queue is empty. EXPAND
	 * and SAVE both start from whatever this holds.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	public Audio337437_PlaylistManager()
	{
		super(Audio337437_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager =
				LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING, the loader's cancel policy is left unchanged, because savePlaylist
	 * puts the playlist being written into the loader field. Any other running or pending load is
	 * marked to cancel, and a running or pending expansion is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending()))
		{
			loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		if(expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Only CANCEL gets special handling here. The intent is still passed to super, so it is queued
	 * and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if(loader != null)
				{
					loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the limit is one day (24*60*60*1000 ms).
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylistFile(filename, maxAge);

					// Cancellation is checked only after loading finishes, so a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if(cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// EXTRA_STATUS tells why nothing was loaded: STALE, NOT_FOUND or
							// ERROR_LOADING. It stays LOADING if the loader failed or was
							// cancelled and returned early.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Reads the static field into a local copy, so the later checks and the id used in
				// error broadcasts all refer to the same playlist.
				final Playlist currentPlaylist = Audio337437_PlaylistManager.currentPlaylist;

				if(currentPlaylist != null)
				{
					String currentPlaylistId = currentPlaylist.id;

					Playlist playlist = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExtracting = false;

					// A null filename passes this test, so saving may still be requested.
					// savePlaylist then rejects it with ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExtracting =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExtracting);
					}

					// This checks only the flag set by ACTION_CANCEL before work starts. A cancel
					// that arrives during the expansion is caught by the expander check further
					// down.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else
					{
						if(currentPlaylist != null)
						{
							Resources res = getResources();
							if(res != null)
							{
								// The new expander is stored in the field before expand runs, so
								// onStartCommand and onDestroy can cancel it while it works.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
								if(expander != null)
								{

									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The expander takes the current playlist's folder, url, base
									// path and file name; the resource arrays are passed to
									// expand.
									expander.path = currentPlaylist.folder;
									expander.url = currentPlaylist.url;
									expander.basePath = currentPlaylist.basePath;
									expander.fileName = currentPlaylist.fileName;

									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A cancelled expander takes priority over a result. Any playlist that was
					// built is then discarded, and the current playlist stays unchanged.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist;
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(playlist);

						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio337437_PlaylistManager.currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens in the same job, after the EXPANDED broadcast, so the
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExtracting)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds. If nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads and is fresh enough, and in that case it also
	 * notifies AudioService. In every other case it returns null, with the reason left in status.
	 * The loader is kept in the field so that cancellation can reach it.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Time is taken before load, so the age is measured from when the request started,
				// not from when reading finished.
				final long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				// It returns without changing status, which stays LOADING.
				if(loader.isCancelled() || loader.hasFailed())
					return null;

				final long age = (currentTime - loader.timestamp);
				// maxAge <= 0 accepts any age. With the one-day default, a timestamp 1000 ms old
				// gives age 1000, which is FRESH. A timestamp in the future gives a negative age,
				// which is STALE.
				if(maxAge <= 0 || (age >= 0 && age <= maxAge))
				{
					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}

			}
			catch (FileNotFoundException e)
			{
				// A missing file is not treated as an I/O error, so callers can tell "no saved
				// playlist" apart from a read failure.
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
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a new loader, writes it, and broadcasts SAVED, or ERROR_SAVING if an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets onDestroy see a loader while status is SAVING, and
			// it then leaves that loader's cancel policy alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null)
			{
				return;
			}

			try {

				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made right after sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);

		if(settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();

			if(prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Otherwise it turns the stored enum name
	 * back into a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

		if(settings != null && settings.contains("STATUS"))
		{
			String statusStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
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
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 makes loadPlaylistFile accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio337437_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);

		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * The extras carry the current status name, plus the filename and playlist id when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The action and broadcast names above start with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.dalvitix.dev22.hindiaudiobible.Audio337437.PlaylistManager.";
	}
}
