/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a local broadcast. A load reads a stored playlist and accepts it
 * only if it is fresh enough. An expand takes the playlist held in the static currentPlaylist,
 * rebuilds it from four string-array resources and can then save it; a save writes currentPlaylist
 * to a file. Each step records a PlaylistStatus both in a field and in private SharedPreferences,
 * so other components can query it through the static helpers without a service instance. A cancel
 * intent is handled at once in onStartCommand on the main thread, where it sets volatile flags
 * that the worker checks after loading or expanding.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio41239_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager";
	
	// Actions handled by this service
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Load age limit in milliseconds. Zero or a negative value turns off the freshness check in
	 * loadPlaylist, and when the extra is absent the one-day default applies.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered inside this app's
	 * process get them.
	 */
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41239.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Static because IntentService stops once its queue is empty, so a later expand or save may
	 * run on a new instance that still needs the last loaded playlist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value persisted by setStatus; broadcastError reads this field for the STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	public Audio41239_PlaylistManager() {
		super("Audio41239_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader busy with a save is left to finish, while the expander is cancelled whatever
		// the status.
		if (status != PlaylistStatus.SAVING) { // a save can't be cancelled
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
				playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is handed to super, and onHandleIntent returns early on null.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}

		String action = intent.getAction();
		// Handling cancel here, rather than in the queue, lets it reach work that is already
		// running. super still queues the intent, but onHandleIntent does nothing with it.
		if (ACTION_CANCEL.equals(action)) {
			// If we got the cancel action, stop the service.
			cancelled = true;
			
			if (playlistStore != null)
				playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);

			// An empty or missing filename ends with ERROR_LOADING and an error broadcast that
			// carries no filename or id.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

			// This is checked after loading returns, so a cancel gives CANCELLED_LOADING even if a
			// playlist was read, and currentPlaylist is left unchanged.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// loadPlaylist has already set why nothing came back (NOT_FOUND, STALE, ERROR_LOADING
			// or still LOADING), and that status is sent so receivers can tell the cases apart.
			if (playlist == null) {
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_STATUS, status.name());
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
			}
			else {
				if (playlist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist.
					currentPlaylist = playlist;
					bcastIntent.putExtra(EXTRA_FILENAME, filename);
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding needs an earlier load or setCurrentPlaylist. The local copy keeps the same
			// original throughout, even if the static field changes.
			Playlist origPlaylist = currentPlaylist;
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist expandedPlaylist = null;
			// Each id must name a string-array resource, because getStringArray throws
			// Resources.NotFoundException for anything else, 0 included.
			int defaultResId = 0;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResId);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResId);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, defaultResId);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after the expand needs both the flag and a non-empty filename. A null
			// filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
			boolean shouldAlsoSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
			if (cancelled) {
				// Don't expand
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			else if (origPlaylist != null) {
				// Expand NOW, and never return until done
				Resources res = this.getResources();
				if (res != null) {

					// The expander is seeded with the original id and title, and the lines below
					// copy its folder, url, basePath and fileName, so the expanded playlist keeps
					// the same identity and location.
					playlistExpander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
					if (playlistExpander != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(trackTypesResId);

                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.path = origPlaylist.folder;
                        expander.url = origPlaylist.url;
                        expander.basePath = origPlaylist.basePath;
                        expander.fileName = origPlaylist.fileName;
						// Runs synchronously on the worker thread. A cancel arriving meanwhile
						// calls cancel() on this same expander, which the check below detects.
						expandedPlaylist = expander.expand(filenames, titles, descriptions, types).build();
					}
				}
			}
			
			// A cancel during expansion wins over any built result, so currentPlaylist stays the
			// original.
			if (playlistExpander != null && playlistExpander.isCancelled()) { // cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			
			if (expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylist.id);
				return;
			}
			else {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast goes out and before currentPlaylist is
				// replaced.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bcastIntent);
				}
			}
			
			if (shouldAlsoSave)
				savePlaylist(expandedPlaylist, filename);
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds at that moment, whether it was loaded or
			// expanded.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}
	
	/**
	 * Returns a playlist only when the load neither throws, fails nor is cancelled and the data is
	 * fresh; in every other case it returns null, with the status showing why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		// Kept in the field so onStartCommand and onDestroy can set its cancel policy while the
		// load runs.
		this.playlistStore = new Playlist.PlaylistLoader();
		
		if (playlistStore != null) {
			try {
				// Read before load, so time spent reading does not count toward the age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// With maxAgeMillis 86400000, data stored 3600000 ms earlier gives age
					// 3600000, which is fresh, while 90000000 ms earlier is STALE. A timestamp in
					// the future makes age negative, which counts as stale unless maxAgeMillis is
					// at most 0.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename ends with ERROR_SAVING and an error broadcast before any
		// loader is made.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Stored in the field, so onDestroy sees it and, while the status is SAVING, leaves its
		// cancel policy alone.
		this.playlistStore = new Playlist.PlaylistLoader(playlist);

		if (playlistStore == null)
			return;

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * commit() writes synchronously, so another component reading the status right after this call
	 * sees the new value. Each call goes to storage.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads SharedPreferences rather than an instance field, so it works when no service is
	 * running and returns the last status any instance recorded.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (sp != null && sp.contains("STATUS")) {
			String sStatus = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that matches no constant; only
			// setStatus writes this key.
			status = PlaylistStatus.valueOf(sStatus);
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Explicit intent for this service. The age limit of 0 makes loadPlaylist accept stored data
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio41239_PlaylistManager.ACTION_LOAD,
				null, context, Audio41239_PlaylistManager.class);
		intent.putExtra(Audio41239_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio41239_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	/**
	 * Filename and id are added only when non-null, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if (id != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(intent);
	}
}
