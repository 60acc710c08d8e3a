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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337434_PlaylistManager extends IntentService {

    // Set of valid actions for Intents (e.g. used in broadcasting intents)
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.";
    /**
     * Extras use this shorter prefix, not ACTION_PREFIX, so receivers must read them through these
     * constants and not build keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
    // Intent action for loading a playlist file
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    // Intent action for expanding a loaded playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Intent action for saving the loaded playlist to a file
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    // Intent to cancel a long-running file or expand operation
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Key of the intent extra that holds the filename of the playlist file that needs to load, or save to
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // Maximum age of loaded playlist (i.e. amount of time that has elapsed since local file last saved) in milliseconds
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // Flag indicating that the playlist should be saved after it has been expanded
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // Key of the intent extra holding the resource id of the string array containing audio track files
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    // Key of the intent extra holding the resource id of the string array containing audio track titles
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    // Key of the intent extra holding the resource id of the string array containing audio track descriptions
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    // Key of the intent extra holding the resource id of the string array containing track types
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    // Intent extra that holds the status of playlist operations
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // Intent extra that holds the ID of the playlist
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcasts from the service to registered receivers
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Exposes the prefix so other classes can match this service's broadcast actions without
     * copying the string.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    // Local Broadcast Manager used to send broadcasts to registered receivers
    private LocalBroadcastManager broadcastManager;

    // Status of the current operation; also persisted in shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist most recently loaded or expanded, shared through the static accessors
    private static Playlist loadedPlaylist;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread, and both read and replace these fields.
     */
    private volatile Playlist.PlaylistLoader fileOperation; // Intermediate, long-running operation to load/save playlist from/to a file
    private volatile Playlist.PlaylistExpander expander; // Intermediate, long-running operations to expand a playlist

    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives this service instance and is shared with every caller of
     * the accessors.
     */
    static void setCurrentPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    public Audio337434_PlaylistManager() {
        super("Audio337434_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left without the CANCEL policy when the service is destroyed;
        // loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileOperation != null && (fileOperation.isRunning() || fileOperation.isPending())) {
                fileOperation.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs intents one at a time on its worker thread, so a cancel must act here on
     * the main thread to reach an operation already running. The intent is still passed to super
     * and later reaches onHandleIntent() as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileOperation != null) {
                    fileOperation.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles all requests to expand, load, or save a Playlist.
     * The ACTION specified in the intent determines what type of operation is
     * performed:
     * 1. IF load: loads a playlist from a file.
     *    Uses MAX_AGE_MILLISECS to determine if file needs to be reloaded and notifies
     *    receivers through a broadcast upon successful/failed loading
     * 2. IF expand: builds an expanded playlist from string array resources,
     *    broadcasts that it was expanded and saves it if requested and a file name is given.
     * 3. IF save: saves the loaded playlist to a file if
     *    the file name in the intent is not blank.
     * 4. IF cancel: nothing is done here; cancellation is handled in onStartCommand()
     *
     * @param intent the intent associated with the ACTION performed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                Playlist playlist = null;

                // Invalid filename specified by function call
                if (filename == null ||
                        "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    playlist = loadPlaylist(filename, maxAge);
                }

                // Cancellation is checked after loading and wins even when a playlist was read.
                if (cancelled ||
                        (fileOperation != null && fileOperation.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A readable playlist is needed to continue, or the file needs to be reloaded
                if (playlist == null) {
                    // Broadcast status and exit
                    final Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    return;
                }

                if (playlist != null) {
                    // Broadcast the loaded playlist
                    final Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Also set the local variable representing loaded playlist
                    loadedPlaylist = playlist;

                    // Playlist ID for convenience in the handler (rather than entire Playlist object)
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Sent after loadedPlaylist is assigned, so a receiver can get the object from
                    // getCurrentPlaylist() and needs only the id.
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
            }
            // Expand a loaded playlist
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read the static field once so the whole expansion works on the same playlist
                // even if it is replaced meanwhile.
                final Playlist p = loadedPlaylist;

                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = p.id;

                Playlist expandedPlaylist = null;

                // A missing extra yields id 0, which getStringArray() rejects with
                // Resources.NotFoundException.
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename still passes here, and
                // savePlaylist() then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                else if (p != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand() and onDestroy() can cancel it
                        // while build() runs.
                        expander = new Playlist.PlaylistExpander(p.id, p.title);
                        if (expander != null) {
                            final String[] urls = resources.getStringArray(filesArrayResId);
                            final String[] titles = resources.getStringArray(titlesArrayResId);
                            final String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);

                            // Preserve the fields so that they can be copied to expanded playlist
                            expander.path = p.folder;
                            expander.url = p.url;
                            expander.basePath = p.basePath;
                            expander.fileName = p.fileName;

                            expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before the null result so a cancelled build is reported
                // as CANCELLED_EXPANDING, not as an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Playlist was not expanded
                else if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // At this point, playlist has definitely been expanded
                setStatus(PlaylistStatus.EXPANDED);

                // Receives expandedPlaylist, not the playlist as it was before expansion.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast the expanded playlist and pass
                // ID for convenience in the handler (rather than entire object)
                if (expandedPlaylist != null) {
                    final Intent playlistExpandedIntent = new Intent();
                    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Also set the local variable representing loaded playlist
                    loadedPlaylist = expandedPlaylist;

                    // loadedPlaylist now holds the expanded playlist, so a later ACTION_SAVE
                    // writes it.
                    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                    broadcastManager.sendBroadcast(playlistExpandedIntent);
                }

                // Runs after EXPANDED was broadcast, so a failed save then sets ERROR_SAVING and
                // sends a second, error broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            // Save the playlist (e.g. to a file)
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist, for example when nothing was loaded, ends in
                // ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /** Loads a playlist from the given file if it is not older than maxAgeMs (0 or less: any age) */
    private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
        Playlist p = null;
        // Stored in the field before load() so a cancel request can reach it.
        fileOperation = new Playlist.PlaylistLoader();

        if (fileOperation != null) {
            try {
                // The time is taken before load(), so time spent reading the file is not counted
                // in its age.
                final long now = System.currentTimeMillis();

                fileOperation.load(this, filename);

                if (!fileOperation.isCancelled() && !fileOperation.hasFailed()) {
                    // Example: saved at 1,000 and read at 5,000 gives an age of 4,000 ms. A
                    // negative age, a save time in the future, is rejected unless maxAgeMs is 0 or
                    // less.
                    final long fileAge = now - fileOperation.timestamp; // Age of the playlist file (i.e. elapsed time since last saved)
                    // createLoadIntent() passes 0, so those loads accept a file of any age.
                    if (maxAgeMs <= 0 ||
                        (fileAge >= 0 &&
                         fileAge <= maxAgeMs)) {
                        p = fileOperation.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                    // Data too old
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (fileOperation.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and must be caught first, or
                // Java will not compile the later catch.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    private void savePlaylist(final Playlist p, final String filename) {
        // Only a successful save returns early. A null playlist, a null or empty filename or an
        // IOException falls through to ERROR_SAVING and an error broadcast.
        if (p != null &&
                filename != null &&
                !"".equals(filename)) {

            // Set here as well because the expand path calls this method without passing through
            // ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field so a cancel request targets this save and no longer the earlier
            // load.
            fileOperation = new Playlist.PlaylistLoader(p);
            if (fileOperation == null) {
                return;
            }
            try {
                fileOperation.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast the information so that it can be picked up and passed to players
                final Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSavedIntent);

                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Problem occurred if regular execution didn't return from this point
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /** Set the status of loading or expanding the playlist file */
    private void setStatus(PlaylistStatus status) {
        // Global variable so that it can be queried if there's no state change
        this.status = status;

        // Store in shared preferences so that it can be queried when service is restarted
        SharedPreferences sharedPrefrences = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager", MODE_PRIVATE);
        // commit() writes synchronously, so the status is stored before the broadcast that
        // follows. Blocking is acceptable on the worker thread.
        if (sharedPrefrences != null) {
            SharedPreferences.Editor editor = sharedPrefrences.edit();
            if (editor != null) {
                // Stored by enum name. getStatus() parses it with valueOf(), so renaming a
                // constant breaks reading values already stored.
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Get the last status set by the playlist manager */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus resultStatus = PlaylistStatus.UNKNOWN;

        // Read from shared preferences so that it can be queried when service is restarted
        SharedPreferences sharedPrefrences = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefrences != null &&
                sharedPrefrences.contains("STATUS")) {
            String statusString = sharedPrefrences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException for a stored name that no longer matches a
            // PlaylistStatus constant.
            resultStatus = PlaylistStatus.valueOf(statusString);
        }

        return resultStatus;
    }

    /** Currently expanding playlist? */
    static boolean isExpanding (ContextWrapper context) {
        // These read the persisted status, so an operation cut off by a killed process can still
        // report LOADING, SAVING or EXPANDING.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * Creates and sets the arguments of an intent for loading a Playlist
     *
     * @param context the context
     * @param filename name of the file of the playlist to load
     * @return the created intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio337434_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the age check in loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates and broadcasts an error message -- useful for notifying when different types of
     * long-running operations (e.g. loading, expanding, saving) give errors. The current status
     * is sent along so that the errors can be distinguished.
     *
     * @param errorFilename name of the file involved in the error (when appropriate, can be null)
     * @param errorPlaylistId id of the playlist involved in the error (when appropriate, can be null)
     */
    private void broadcastError(String errorFilename, String errorPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell which operation failed, since all failures share one
        // action.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (errorFilename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, errorFilename);
        }
        if (errorPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }
}
