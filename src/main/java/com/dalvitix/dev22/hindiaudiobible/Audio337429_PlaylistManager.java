/*
 * Loads a playlist file, fills a loaded playlist out from string-array resources, and writes
 * playlists back to files, all inside one queued background service. A load request runs
 * loadPlaylist, which can reject cached data older than the requested age, then stores the result
 * as the static current playlist. Expand and save requests read that static playlist, so a load or
 * setCurrentPlaylist must come first. Each step records a PlaylistStatus through setStatus, and
 * outcomes reach listeners as local broadcasts whose extras carry that status, the filename or the
 * playlist id. Cancel requests skip the queue in onStartCommand and flag the running loader or
 * expander, and onHandleIntent checks these once the work returns.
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
 * IntentService that handles load, expand and save requests one at a time on its worker thread.
 * Results go out as local broadcasts, and the status is also stored in shared preferences so other
 * components can read it through getStatus.
 */
public class Audio337429_PlaylistManager extends IntentService {
	/**
	 * Request actions: LOAD, EXPAND and SAVE are queued for onHandleIntent, while CANCEL takes
	 * effect in onStartCommand before it is queued.
	 */
	private static final String ACTION_LOAD =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.action.CANCEL";
	/**
	 * Outcome broadcasts sent through the local broadcast manager; ERROR and PLAYLIST_NOT_LOADED
	 * carry the status name so receivers can tell which step failed or was cancelled.
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys; unlike the action strings these lack the Audio337429 segment, so senders must
	 * use these constants rather than build keys from getActionPrefix.
	 */
	private static final String EXTRA_FILENAME =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used as the shared-preferences file name, with PREF_STATUS as the only key written to it.
	 */
	private static final String PREF_PREFIX =
			"com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000, the cache age limit a load uses when its intent has no max-age extra.
	 */
	private static final long DAY_MILLIS = 86400000L;

	/**
	 * Static so it outlives each service instance, which IntentService destroys once its queue
	 * drains; load and expand replace it, expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	//Constructor required for Android
	public Audio337429_PlaylistManager() {
		super("Audio337429_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio337429_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The volatile status is read once so the test uses a single value. While SAVING, the
		// loader is the object writing the file (see savePlaylist), so it is left to finish.
		PlaylistStatus status = this.status;
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Handled here rather than in onHandleIntent because queued intents run one at a time,
			// so a cancel would wait behind the very load it targets.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent resultIntent;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecsForCachedData =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecsForCachedData);
				// Checked before the null test so a cancelled load reports CANCELLED_LOADING even
				// when no playlist came back.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					resultIntent = new Intent();
					resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				} else {
					if (playlist != null) {
						resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by the last load or expand; with none, it
				// fails with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				boolean saveExpandedPlaylist = false;
				Playlist expandedPlaylist = null;
				// Each id must name a string-array resource; 0, the default when an extra is
				// missing, names none.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename passes the empty-string test, in which case savePlaylist
				// later reports ERROR_SAVING.
				saveExpandedPlaylist = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				if (playlist != null) {
					final Resources res = getResources();
					if (res != null) {
						playlistExpander =
								new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesId);

							final String[] titles = res.getStringArray(titlesId);
							final String[] descriptions = res.getStringArray(descriptionsId);
							final String[] trackTypes = res.getStringArray(trackTypesId);

							// Carry the playlist's own properties over to the expanded copy
							final Playlist.PlaylistExpander expander = playlistExpander;
							expander.path = playlist.folder;
							expander.url = playlist.url;
							expander.basePath = playlist.basePath;
							expander.fileName = playlist.fileName;
							expandedPlaylist = expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation takes priority over a null result, as in the load branch.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// AudioService hears of the expanded playlist before the broadcast and before
					// the current playlist is replaced.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						resultIntent = new Intent();
						resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs on the same worker thread after the broadcast, so status moves
					// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveExpandedPlaylist) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static playlist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecsForCachedData) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before load so the load's own duration does not add to the
				// computed age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean expired = false;
				// A cancelled or failed load leaves the playlist null and the status at LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example with the default limit of 86400000: a timestamp 25 hours old gives
					// an age of 90000000, which exceeds it, so the status becomes STALE and null
					// is returned. A timestamp after now gives a negative age and also counts as
					// stale; a limit of 0 or less skips the check.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecsForCachedData > 0 &&
							(age < 0 || age > maxAgeMillisecsForCachedData)) {
						setStatus(PlaylistStatus.STALE);
						expired = true;
					}
					if (!expired) {
						playlist = playlistLoader.toPlaylist(this);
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

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving, which is how onDestroy and a cancel request can
		// reach a save in progress.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			Intent intent;
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status. commit writes synchronously,
		// so getStatus from elsewhere sees the new value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) {
			return;
		}
		ed.putString(PREF_STATUS, status.name());
		ed.commit();
	}

	/**
	 * Reads the persisted value, so any component with a context can call it even when the service
	 * is not running; an absent key gives UNKNOWN, and valueOf throws if the stored name matches
	 * no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 turns off the expiry check in loadPlaylist, so this load accepts cached data
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio337429_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status field, so callers set the status first; the filename and id extras are left
	 * out when null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Every ACTION_ constant begins with this string, so receivers can match this service's
	 * actions and broadcasts by prefix.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev22.hindiaudiobible.Audio337429.PlaylistManager.";
	}

}
