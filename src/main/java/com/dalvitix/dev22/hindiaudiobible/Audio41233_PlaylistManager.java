/*
 * Runs playlist jobs one intent at a time on a background worker. LOAD reads a saved playlist file
 * and checks its age. EXPAND builds a full playlist from the current playlist plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each result is reported
 * through local broadcasts, and the latest playlist is kept in a static field that other classes
 * read through getCurrentPlaylist. Every status change is also written to private shared
 * preferences, so static helpers such as isLoadingOrExpanding can query it. A CANCEL intent is
 * handled at once in onStartCommand, on the main thread, by flagging the running loader or
 * expander.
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

public class Audio41233_PlaylistManager extends IntentService {
    /**
     * Action, extra and broadcast names form the contract with callers and receivers, so renaming
     * any of them breaks matching; the extra keys use a different prefix from the actions.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager.";
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41233.PlaylistManager";
    private static final String STATIC_EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
    private static final String STATIC_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
    private static final String FILENAME_EXTRA = STATIC_EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA = STATIC_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID_EXTRA = STATIC_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = STATIC_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = STATIC_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = STATIC_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = STATIC_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
    private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
    private static final String ERROR_BROADCAST = STATIC_BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_LOADED_BROADCAST = STATIC_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = STATIC_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = STATIC_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST = STATIC_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String STATUS_EXTRA = STATIC_EXTRA_PREFIX + "STATUS";
    private static final String PLAYLIST_ID_EXTRA = STATIC_EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Mirrors the last value stored by setStatus; it is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * The most recent loader, replaced by each load and each save; the main thread reads it to set
     * its cancel policy.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by CANCEL in onStartCommand and never cleared, so for the rest of this instance's
     * life LOAD ends as CANCELLED_LOADING and EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives service instances: set by setCurrentPlaylist and by the loaded and
     * expanded notifications, read by EXPAND as the skeleton and by SAVE as the playlist to write.
     */
    private static Playlist loadedPlaylist = null;



    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }
    public Audio41233_PlaylistManager() {
        super("Audio41233_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader that is running a save is left alone so a save in progress is not cut short;
        // only a load gets its cancel policy set.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches a job that
        // onHandleIntent is still working on; the CANCEL intent still goes to super and later
        // reaches onHandleIntent, which ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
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
        if (LOAD_ACTION.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra(FILENAME_EXTRA);
            // The default age limit is one day in milliseconds; createLoadIntent always sends 0,
            // which turns expiry off.
            final long maxAgeMilliseconds = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
            if (file == null || "".equals(file)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(file, null);
                return;
            }
            final Playlist playlist = loadPlaylist(file, maxAgeMilliseconds);
            // Checked after loading returns because a cancel can arrive while loadPlaylist runs; a
            // playlist loaded by then is neither stored in loadedPlaylist nor broadcast.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(file, null);
                return;
            }
            if (playlist != null) {
                notifyPlaylistLoaded(playlist, file);
            } else {
                // The broadcast carries the status that says why: STALE, NOT_FOUND or
                // ERROR_LOADING, including when the loader reported failure without an exception.
                notifyPlaylistNotLoaded(playlist, file);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs an earlier LOAD or setCurrentPlaylist call; without one it fails with
            // ERROR_EXPANDING and an error broadcast that carries no file or ID.
            Playlist skeleton = loadedPlaylist;
            if (skeleton == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String skeletonID = skeleton.id;
            // All four IDs must name string-array resources; the default 0 names none, and
            // getStringArray throws Resources.NotFoundException for an ID with no resource.
            final int filesResID = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            final int titlesResID = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            final int descriptionsResID = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            final int trackTypesResID = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String file = intent.getStringExtra(FILENAME_EXTRA);

            // Saving follows only when the caller asked for it and the name is not the empty
            // string; a missing name still reaches savePlaylist, which then reports ERROR_SAVING.
            boolean mustSave = !"".equals(file) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, skeletonID);
                return;
            } else if (skeleton != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel it
                    // mid-expansion; it starts from the skeleton's id and title and takes the
                    // skeleton's location fields below.
                    expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.title);
                    if (expander != null) {
                        final String[] streamFiles = res.getStringArray(filesResID);
                        final String[] trackTitles = res.getStringArray(titlesResID);
                        final String[] trackDescriptions = res.getStringArray(descriptionsResID);
                        final String[] trackTypes = res.getStringArray(trackTypesResID);
                        expander.path = skeleton.folder;
                        expander.url = skeleton.url;
                        expander.basePath = skeleton.basePath;
                        expander.fileName = skeleton.fileName;
                        playlist = expander
                                .expand(streamFiles, trackTitles, trackDescriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Cancellation wins over a built playlist: even if build returned one, a cancelled
            // expander means it is discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, skeletonID);
                return;
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the expanded playlist before notifyPlaylistExpanded
                // swaps it in for loadedPlaylist.
                AudioService.onPlaylistExpanded(playlist);
                notifyPlaylistExpanded(playlist);

                if (mustSave) {
                    savePlaylist(playlist, file);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, skeletonID);
            }
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = loadedPlaylist;
            final String file = intent.getStringExtra(FILENAME_EXTRA);
            // Saves whatever loadedPlaylist holds at this moment; if that is null, savePlaylist
            // reports ERROR_SAVING.
            savePlaylist(playlist, file);
        } else if (CANCEL_ACTION.equals(action)) {
        }
    }
    /**
     * Reads the file with a fresh loader and sets the status that explains the outcome. It returns
     * the playlist only when the outcome is FRESH; every other outcome returns null.
     */
    private Playlist loadPlaylist(final String file, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the file is read, so the age is measured from when
                // loading began.
                long nowMilliseconds = System.currentTimeMillis();
                loader.load(this, file);
                // A cancelled or failed read leaves the result null; a failed read sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    //If maxAgeMilliseconds is zero or negative, don't expire the playlist
                    long ageMilliseconds = nowMilliseconds - loader.timestamp;
                    // With the one-day default of 86400000, a timestamp 25 hours old gives an age
                    // of 90000000, which is over the limit, so STALE. A timestamp in the future
                    // gives a negative age and is also STALE.
                    if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);


                        // AudioService learns of the playlist here, before the LOAD branch checks
                        // for cancellation and before loadedPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Needs a playlist and a non-empty file name. On success it returns early after SAVED and the
     * saved broadcast; bad input or an IOException falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String file) {
        try {
            if (playlist != null && file != null && !"".equals(file)) {
                setStatus(PlaylistStatus.SAVING);
                // Because loader now holds a saving loader, onDestroy checks for SAVING before
                // setting a cancel policy.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    notifyPlaylistSaved(file);
                }
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }
    /**
     * Updates the field and stores the status name under the STATUS key. commit writes
     * synchronously, so a getStatus call from another component sees the new value once this
     * returns. Broadcasts copy the field, so the status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }
    private void notifyPlaylistLoaded(Playlist playlist, String file) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast so receivers calling getCurrentPlaylist get this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, file);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void notifyPlaylistNotLoaded(Playlist playlist, String file) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        intent.putExtra(FILENAME_EXTRA, file);

        broadcastManager.sendBroadcast(intent);
    }
    private void notifyPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the skeleton with the expanded playlist before broadcasting, so receivers
            // and later SAVE intents get the full playlist.
            loadedPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void notifyPlaylistSaved(String file) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, file);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * File name and playlist ID are added only when non-null, so receivers must treat both as
     * optional; the status always comes from the field.
     */
    private void broadcastError(String file, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (file != null) {
            intent.putExtra(FILENAME_EXTRA, file);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Reads the stored status so any component can check progress; it gives UNKNOWN when nothing
     * has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * These helpers count EXPANDING as busy for both kinds of work, since an expansion can end in
     * a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static Intent createLoadIntent(Context context, String file) {
        final Intent intent = new Intent(LOAD_ACTION, null, context, Audio41233_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, file);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);	//Never expire
        return intent;
    }
    /**
     * Exposes the prefix that every action and broadcast name here starts with, so other code can
     * recognise them.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
