/*
 * An IntentService that loads, expands and saves playlists on its worker thread, handling LOAD,
 * EXPAND and SAVE intents one at a time in onHandleIntent. LOAD reads a stored playlist through a
 * Playlist.PlaylistLoader and rejects it when it is older than the requested maximum age; EXPAND
 * builds a fuller playlist from the current one plus four string-array resources; SAVE writes the
 * current playlist to a file. Results go out as local broadcasts that carry the filename, playlist
 * ID and status name, while the playlist object itself stays in a static field read through
 * getCurrentPlaylist(). Each status change is also written to SharedPreferences, so the static
 * getStatus helpers can report it outside the service. EXPAND and SAVE act on whatever an earlier
 * LOAD, EXPAND or setCurrentPlaylist() left in that field.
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
 * Helper service for loading playlists from storage and expanding them with track data from
 * resources. This is also used to save playlists.
 */
public class Audio41229_PlaylistManager extends IntentService {
	// Use this to broadcast the results
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; broadcastError copies its name into every error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The most recently loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load and each save, so onDestroy and a CANCEL request act only on the most
	 * recent loader.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Nothing here clears it, so after one CANCEL every later LOAD in this service instance still
	 * reads its file but reports CANCELLED_LOADING, and every later EXPAND stops at once.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the value outlives this service instance and is shared with callers that never
	 * start it.
	 */
	static void setCurrentPlaylist(Playlist theList) {
		currentPlaylist = theList;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the file is not cut short; other loaders
		// are cancelled by setting their cancel policy, not by a method call.
		if (status != PlaylistStatus.SAVING && (fileStore != null && (fileStore.isRunning() || fileStore.isPending()))) {
			// Cancel the file store unless a save is under way
			fileStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	// Cancel requests are handled here, before the queued intents reach onHandleIntent()
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while onHandleIntent is still busy. The CANCEL intent is then still
			// passed to super and queued, but onHandleIntent matches no branch for it.
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
		
				if (fileStore != null) {
					fileStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if ("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// Defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A null or empty filename ends with ERROR_LOADING and an error broadcast, before any
			// loader is created.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// This also looks at an expander left over from an earlier EXPAND, so a load that
			// follows a cancelled expansion reports CANCELLED_LOADING.
			if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
			// still LOADING when the loader was cancelled or failed without an exception.
			if (loadedPlaylist == null) {
				Intent error = new Intent();
				error.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				error.addCategory(Intent.CATEGORY_DEFAULT);
				error.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
				error.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(error);
				return;
			}

			if (loadedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist()
				// see the new playlist.
				currentPlaylist = loadedPlaylist;

				broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
				// Only the ID is sent; receivers get the playlist itself from getCurrentPlaylist()
				broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistID = null;
			Playlist playlistToExpand = null;
			
			playlistToExpand = currentPlaylist;
			if (playlistToExpand == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistID = playlistToExpand.id;
			
			// All four IDs must be supplied; the default 0 is not a valid resource ID, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResID = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, because !"".equals(null) is true; savePlaylist
			// then rejects it and broadcasts ERROR_SAVING.
			boolean shouldSave = (!"".equals(filename) ? intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false);
			
			Playlist expandedPlaylist = null;
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistToExpand.id);
				return;
			} else if (playlistToExpand != null) {
				Resources appRes = getResources();
				if (appRes != null) {
					// The expander gets only the ID and title here; the folder, URL, base path and
					// file name are copied onto it from the source playlist before expand() runs.
					expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
					if (expander != null) {
						String[] appFiles = appRes.getStringArray(filesResID);
						String[] appTitles = appRes.getStringArray(titlesResID);
						String[] appDescriptions = appRes.getStringArray(descriptionsResID);
						String[] appTrackTypes = appRes.getStringArray(trackTypesResID);

						expander.path = playlistToExpand.folder;
						expander.url = playlistToExpand.url;
						expander.basePath = playlistToExpand.basePath;
						expander.fileName = playlistToExpand.fileName;
						expandedPlaylist = expander.expand(appFiles, appTitles, appDescriptions, appTrackTypes).build();
					}
				}
			}

			// Catches a cancel that arrives during expand() through onStartCommand or onDestroy.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told first, then the static field is replaced and the broadcast
				// sent, and the save comes last, so a failed save still leaves the expanded
				// playlist current.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					currentPlaylist = expandedPlaylist;
					
					broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				if (shouldSave) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
			// Saves whatever the last load or expansion left current; a null playlist ends in
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file, and sets a matching
	 * status for each case except cancelled or failed. The time is read before the load, so the
	 * time spent reading the file does not count toward the playlist's age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				final long currentTimeMillis = System.currentTimeMillis();

				fileStore.load(this, filename);

				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					return null;
				}

				// A non-positive maximum age accepts playlists of any age
				final long playlistAge = currentTimeMillis - fileStore.timestamp;
				// Example: with the one-day default of 86400000 and a stored timestamp 90000000 ms
				// before now, the age is 90000000, which is above the limit, so the result is
				// STALE. A timestamp in the future gives a negative age and is also STALE.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				final Playlist loadedPlaylist = fileStore.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about fresh playlists; stale or missing ones never
				// reach it.
				AudioService.onPlaylistLoaded(loadedPlaylist);
				
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;
	}
	
	/**
	 * Every path that does not reach SAVED, including a null playlist, a null or empty filename,
	 * or an IOException, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist theList, String filename) {
		if (theList != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The new loader wraps the playlist, and onDestroy leaves it running while the status
			// is SAVING.
			fileStore = new Playlist.PlaylistLoader(theList);
			
			if (fileStore == null) {
				return;
			}
			
			try {
				fileStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				
				broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the field and the stored copy; broadcastError reads the field, so callers set
	 * the status before broadcasting.
	 */
	private void setStatus(final PlaylistStatus s) {
		status = s;

		SharedPreferences statusPreferences = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager", MODE_PRIVATE);
		if (statusPreferences != null) {
			SharedPreferences.Editor statusPrefsEditor = statusPreferences.edit();
			if (statusPrefsEditor != null) {
				statusPrefsEditor.putString("STATUS", s.name());

				// Synchronous, so the status can be read back right away
				statusPrefsEditor.commit();
			}
		}
	}

	/**
	 * Lets components outside the service read the last status without binding to it. It returns
	 * UNKNOWN when nothing has been stored, and because the value lives in SharedPreferences it
	 * remains after the service is destroyed.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus current = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPreferences = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager", MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains("STATUS")) {
			current = PlaylistStatus.valueOf(statusPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return current;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		
		return current == PlaylistStatus.LOADING 
				|| current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus current = getStatus(context);
		
		return current == PlaylistStatus.SAVING 
				|| current == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String path) {
		// A maximum age of 0 accepts the stored playlist however old it is
		Intent result = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.LOAD", null, context, Audio41229_PlaylistManager.class);
		result.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", path);
		result.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return result;
	}

	/**
	 * The filename and ID extras are added only when they are not null, so receivers must allow
	 * for either one being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio41229_PlaylistManager() {
		super("Audio41229_PlaylistManager");
	}
	
	/**
	 * Matches the start of the action and broadcast strings above; the extra keys use a different
	 * prefix, without the Audio41229 part.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.";
	}
}
