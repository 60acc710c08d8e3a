/*
 * An IntentService that, on request, loads a stored playlist, expands the held playlist from
 * string-array resources, or saves it, and reports each outcome as a local broadcast. Requests are
 * handled one at a time on the IntentService worker thread in onHandleIntent, while cancel
 * requests are caught earlier in onStartCommand on the main thread, which sets a flag and stops
 * the active loader or expander. Results reach clients through a static field that is set just
 * before the success broadcast, and reach AudioService through its static callbacks. The status
 * lives in a volatile field and is mirrored into shared preferences, so static helpers can read it
 * without a service instance. An expand needs a playlist held from an earlier load or expand, and
 * a save writes whichever playlist is held.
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
 * Background service that loads, expands and saves the playlist and reports
 * the results as local broadcasts.
 */
public class Audio41218_PlaylistManager extends IntentService {
    // The last loaded or expanded playlist, handed to clients after the matching broadcast
    private static Playlist loadedPlaylist;
    /**
     * Static, so the held playlist outlives each service instance; it is replaced only after a
     * successful load or expand.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // Sends the results to clients
    private LocalBroadcastManager broadcastManager;

    // Current status; also persisted in the shared preferences so it can be queried statically
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set once a cancel request has arrived
    private volatile boolean cancelled;

    // playlistStorage loads or saves the playlist, playlistExpander expands it from resources
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio41218_PlaylistManager() {
        super("Audio41218_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A pending or running load is stopped through its cancel policy, but only when no save is
        // under way, so a save can still finish; a pending or running expansion is cancelled in
        // every case.
        if ( (status != PlaylistStatus.SAVING) && (playlistStorage != null) &&
            (playlistStorage.isPending() || playlistStorage.isRunning())
           ) {
            playlistStorage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        if ( (playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs before the intent is queued, so a cancel takes effect even while onHandleIntent is
     * busy with an earlier request; the cancel intent is still queued by super, and onHandleIntent
     * has no branch for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Stop whatever loading, expanding or saving is in progress
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // stopSelf() without a start id ends the service, which leads to onDestroy and its
                // own cancellation checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default is 86,400,000 ms; createLoadIntent passes 0 instead, which
                // turns off the age check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);  // One day old

                // A missing or empty name is rejected before any loader is created; a null name
                // also leaves the filename extra out of the error broadcast.
                if ( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The flag may have been set by onStartCommand while the load ran, so
					// cancellation is checked first and wins even if a playlist came back.
					if (cancelled || ( (playlistStorage != null) && playlistStorage.isCancelled() ) ||
						( (playlistExpander != null) && playlistExpander.isCancelled() ) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(playlist);    // Hand the result to the clients
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
                        // The broadcast carries the status left by loadPlaylist, such as STALE or
                        // NOT_FOUND, so clients can tell an old file from a missing one.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
					}
                }
            }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the held playlist only; without one the error broadcast
                // carries neither a filename nor a playlist id.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist playlist = null;
                String playlistId = loadedPlaylist.id;
				// A missing extra yields id 0, which no resource has, so getStringArray below
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off, but a null name passes this test; savePlaylist
                // then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander is seeded with the held playlist's id and title.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Carry the folder and addresses over, so the expanded playlist finds
                            // its bundled tracks.
                            expander.path = loadedPlaylist.folder;
                            expander.url = loadedPlaylist.url;
                            expander.basePath = loadedPlaylist.basePath;
                            expander.fileName = loadedPlaylist.fileName;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
					}
				}

				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build() returned a playlist.
				if ( (playlistExpander != null) && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
				}
				else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before clients get the broadcast, and is passed the
                    // expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the held one before the broadcast, so a
                        // later save writes the expanded form.
                        setLoadedPlaylist(playlist);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

                    // The save runs on this same worker thread after the EXPANDED broadcast and
                    // sends its own SAVED or ERROR broadcast afterwards.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
				}
				else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
				}
			}
            else if (ACTION_SAVE.equals(action)) {
                // With no held playlist or no filename, savePlaylist goes straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
        }
	}

    /**
     * The loader is kept in a field so that onStartCommand and onDestroy can cancel it while
     * load() runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistStorage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStorage != null) {
            try {
                // The clock is read before loading, so age is measured from when the request
                // started.
                long millisecsNow = System.currentTimeMillis();
                playlistStorage.load(this, filename);

                // On cancellation or failure the method returns null and leaves the status as it
                // is.
                if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
                    // cancelled or error reading.  Leave status as is, it describes the issue
                } else {
                    // Example: with maxAgeMillisecs 86,400,000 and a timestamp 90,000,000 ms old,
                    // the age exceeds the limit and the result is STALE; a timestamp 5,000 ms in
                    // the future gives -5,000, also STALE; a limit of 0 skips both tests.
                    long ageMillisecs = millisecsNow - playlistStorage.timestamp;
                    if ( (maxAgeMillisecs > 0) && ( (ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs) ) ) {
                        // Too old, or saved with a time in the future
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh file is converted, and AudioService hears of it before
                        // onHandleIntent sends the LOADED broadcast.
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException fnf_ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException io_ex) {
                io_ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A successful save returns early after the SAVED broadcast; a null playlist, a null or empty
     * name, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist != null) && (filename != null) && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces playlistStorage; while the status is
            // SAVING, onDestroy leaves it alone.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null) {
                return;
            }
            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException io_ex) {
                io_ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String PREFERENCES_FILENAME = "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager";
    private static final String PREFERENCES_KEY_STATUS = "STATUS";
    /**
     * commit() writes synchronously, so once this returns, getStatus from any context sees the new
     * value.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        // Persist the status so it can be queried without a running service
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCES_KEY_STATUS, new_status.name());
                editor.commit();
            }
        }
    }

    // Reads the status persisted by setStatus()
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_KEY_STATUS)) {
                statusValue = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return statusValue;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    /**
     * Both helpers read the persisted status, so they reflect the last recorded state rather than
     * whether a service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Builds an explicit intent aimed at this service, with the age check disabled.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null , context, Audio41218_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // 0 to ignore age; otherwise check time and return status STALE if older

        return intent;
    }

    /**
     * The status extra is read from the field, so callers set the status first, as every call here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * All action and broadcast names start with this prefix, while extras use the different
     * EXTRA_PREFIX, so receivers can filter on actions without matching extras.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41218.PlaylistManager.";
    // Extras use a prefix of their own
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";   // Use this to get an existing playlist
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";   // Use this to expand the playlist from the resources
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";   // Use this to save the loaded/expanded playlist to a file
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";   // Use this to cancel anything in progress
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Broadcast names share the action prefix and are told apart from requests by their
     * "broadcast." segment.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX  + "extra.STATUS";

    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
}
