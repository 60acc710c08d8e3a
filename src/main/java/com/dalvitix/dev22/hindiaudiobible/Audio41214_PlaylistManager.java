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
 * Loads, expands and saves playlists.
 */
public class Audio41214_PlaylistManager extends IntentService {

    /**
     * The currently loaded playlist, if any.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Action and broadcast names share this prefix, but the extra keys below use the shorter
     * PREFIX, so senders and receivers must use the constants rather than rebuilding the strings.
     */
    public static final String ACTION_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.";

    // Name of the shared preferences holding the status
    private static final String PREFS_NAME =
            "com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager";

    // Actions
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    // Extras
    private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";

    /**
     * <b>Type:</b> String<br />
     * Extra key used with Intents for specifying the name of the Playlist file.
     */
    public static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";

    /**
     * <b>Type:</b> Int<br />
     * Extra key used when expanding a playlist for specifying the resource id of the String []
     * containing the filenames to expand.
     */
    public static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";

    /**
     * <b>Type:</b> Int<br />
     * Extra key used when expanding a playlist for specifying the resource id of the String []
     * containing the titles.
     */
    public static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";

    /**
     * <b>Type:</b> Int<br />
     * Extra key used when expanding a playlist for specifying the resource id of the String []
     * containing the descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * <b>Type:</b> Int<br />
     * Extra key used when expanding a playlist for specifying the resource id of the String []
     * containing the track types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * <b>Type:</b> String<br />
     * Extra key used in broadcasts for specifying the playlist ID of the playlist concerned.
     */
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

    /**
     * <b>Type:</b> String<br />
     * Extra key used in broadcasts for specifying the current playlist status.
     */
    public static final String EXTRA_STATUS = PREFIX + "extra.STATUS";

    /**
     * <b>Type:</b> Boolean<br />
     * Extra key used when expanding a playlist for specifying whether the playlist should be
     * saved to the filename specified by <code>EXTRA_FILENAME</code> after it has been
     * successfully expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * <b>Type:</b> Long<br />
     * Extra key used when loading a playlist for specifying the maximum age, in milliseconds,
     * for the playlist to still be loaded (e.g. if the age is zero, any playlist will be accepted;
     * if the age is 60000, only playlists that are 1 minute old or newer will be loaded).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";

    // Used for tracking the status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used for cancelling the service
    private volatile boolean cancelled;

    /**
     * Set in onCreate; every result and error intent built by this service is handed to it, so
     * only receivers in this process get them.
     */
    private LocalBroadcastManager broadcastManager;

    // Used to keep track of the playlist-loading or -saving task
    private volatile Playlist.PlaylistLoader playlistLoader;

    // Used to keep track of the playlist-expanding task
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio41214_PlaylistManager() {
        super(Audio41214_PlaylistManager.class.getSimpleName());
    }

    /**
     * Stores a playlist as the currently loaded playlist.
     *
     * @param playlist Playlist to store as loaded.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Also replaced by this service after every successful load or expand, so callers may see
        // their value overwritten.
        loadedPlaylist = playlist;
    }

    /**
     * @return The currently loaded playlist, if any.  Can be NULL.
     */
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every branch there ends by handing an
        // intent to it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress, whose status is SAVING, is not switched to CANCEL here, so it can
        // finish after the service is destroyed; loads and expansions are stopped.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle special commands
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // onStartCommand runs on the main thread while IntentService handles intents one by
            // one on its worker thread, so setting these here reaches a task that is still
            // running. The flag is only ever set, never cleared, so later work in this same
            // instance reports cancellation.
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            if (playlistExpander != null)
                playlistExpander.cancel();
            this.stopSelf();
        }
        // The cancel intent is still queued and reaches the empty ACTION_CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load a playlist
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in
                // an int. loadIntent passes 0 to accept any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty name gives ERROR_LOADING. A null name is left out of the
                // error intent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist sets the status itself, for example STALE, NOT_FOUND or FRESH.
                    // The NOT_LOADED intent below passes that status on.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Check cancellation status before reporting the result
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation takes precedence over a successful load, and the stored
                        // loaded playlist is then left unchanged.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the intent goes out, so
                            // receivers calling getCurrentPlaylist get the new playlist.
                            loadedPlaylist  = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            // Expand the playlist
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local hides the static field of the same name. The class-qualified write
                // further down is what updates the stored playlist.
                Playlist loadedPlaylist = getCurrentPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String origPlaylistId = loadedPlaylist.id;
                    // Each id defaults to 0 when absent and is passed to getStringArray unchanged.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Don't bother to run expander if cancelled
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        if (loadedPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Kept in a field so that onStartCommand and onDestroy, which run
                                // on the main thread, can cancel it.
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    // Copy the properties from the loaded playlist
                                    playlistExpander.path = loadedPlaylist.folder;
                                    playlistExpander.url = loadedPlaylist.url;
                                    playlistExpander.basePath = loadedPlaylist.basePath;
                                    playlistExpander.fileName = loadedPlaylist.fileName;
                                    // Folder, url, base path and file name are set on the expander
                                    // before expand() so the built playlist carries them.
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Check cancellation status but let caller know if an error occurred or if
                    // the operation was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancellation wins even if a playlist was built, and the stored loaded
                        // playlist is then left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the intent goes out, so receivers see the expanded
                            // playlist.
                            Audio41214_PlaylistManager.loadedPlaylist  = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist if requested
                        if (shouldSave) {
                            // Runs after the EXPANDED intent, so listeners receive it before the
                            // later SAVED or error intent.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                    }
                }
            // Save the playlist
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is stored as loaded. If nothing is stored, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            // Cancelling is handled in onStartCommand
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Load a playlist from the given file and convert it into a Playlist object.
     *
     * @param filename Filename of the playlist to load.
     * @param maxAgeMillis If greater than zero, a playlist can only be loaded if it is younger
     *                     than the number of milliseconds specified by this parameter.  For example,
     *                     if a value of 60,000 is passed, only a playlist that was modified within
     *                     the past 1 minute can be loaded.
     *
     * @return Playlist object if the playlist could be loaded; NULL if not.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Captured before load() so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // If loaded playlist is too old, don't load it
                    long age = now - playlistLoader.timestamp;
                    // With a max age of 60,000 and a timestamp 90,000 ms before now, the age is
                    // 90,000, so the result is STALE and null. A negative age, meaning timestamp is
                    // later than now, is also treated as STALE. A max age of 0 or less skips this
                    // check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the audio service of the loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else {
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND rather than ERROR_LOADING, so receivers can tell
                // the two apart.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save a Playlist object to the given file.
     *
     * @param playlist Playlist object to save.
     * @param filename Filename of the playlist to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field so that cancel and onDestroy can reach the save task.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                // Set before the intent goes out, so receivers calling getStatus read SAVED.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError reads it. Callers must therefore set
        // the status before reporting an error.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * @param context Context to use to access shared preferences.
     *
     * @return The current status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // If no status has been stored yet, UNKNOWN is returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context Context to use to access shared preferences.
     *
     * @return If the playlist manager is currently expanding a playlist, true; if not, false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context to use to access shared preferences.
     *
     * @return If the playlist manager is currently loading or expanding a playlist, true; if not,
     * false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Context to use to access shared preferences.
     *
     * @return If the playlist manager is currently saving or expanding a playlist, true; if not,
     * false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent with settings to load the specified playlist file, accepting a playlist
     * of any age.
     *
     * @param filename Filename of the playlist to load.
     *
     * @return Intent object that can be sent to the playlist manager service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio41214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the one-day default in onHandleIntent, so any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Broadcasts an error to anyone listening for the BROADCAST_ERROR broadcast.
     *
     * @param filename If not NULL, name of the file for which the error occurred.
     * @param playlistId If not NULL, id of the playlist for which the error occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at the time of the call, so the status must be set before this is
        // called.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The prefix used for this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Extra keys use PREFIX, not this value.
        return ACTION_PREFIX;
    }

}
