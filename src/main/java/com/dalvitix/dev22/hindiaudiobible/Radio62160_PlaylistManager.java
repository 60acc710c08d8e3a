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
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate handler thread,
 * and reports the results through local broadcasts.
 */
public class Radio62160_PlaylistManager extends IntentService {

    /**
     * Static members
     */

    /**
     * In-memory instance of the current playlist.
     * This is a static field, so the {@link #playlist} will exist until the process is killed.
     */
    private static Playlist playlist = null;

    /**
     * Replaces the static playlist directly. The status is not changed, no broadcast is sent, and
     * a job already running keeps the Playlist it read at its start.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return playlist;
    }

    /**
     * Instance members
     */

    /**
     * A broadcast manager for notifying activities when processing completes.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set true when a "CANCEL" request arrives.
     * Either the Expansion or Loading routine may be in midstream.
     */
    private volatile boolean cancelled;

    /**
     * Loader instance for loading and saving playlists
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Builder instance for expanding playlists
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * The current status of this Service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio62160_PlaylistManager() {
        super("Radio62160_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain a handle to the broadcast manager, for broadcasting the results of background operations.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // STOP any background operations
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left alone. Only a load gets its cancel policy changed here.
            if (storage != null && (storage.isRunning() || storage.isPending()))
                storage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        // An expansion is cancelled in every status.
        if (builder != null && (builder.isRunning() || builder.isPending()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Callback method invoked whenever the system has instantiated this Service and requested its startup.
     * <p></p>
     * We use this to respond to a request to CANCEL processing.<br/>
     * Any other intent is passed through to the default implementation:
     * {@link #onHandleIntent(Intent)}
     *
     * @param intent an Intent requesting a background processing job
     * @param flags Data about this request for a background processing job
     * @param startId An incrementing integer to help Android track background processing jobs.
     * @return {@link #onStartCommand(android.content.Intent, int, int)}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check here for "CANCEL" so it is not queued behind the running job
        if (intent != null && ACTION_CANCEL_PROCESSING.equals(intent.getAction())) {
            // Signal that the processing should stop.
            cancelled = true;
            // Stop any load in progress
            if (storage != null) {
                // onStartCommand runs on the main thread while the job runs on the worker thread.
                // The volatile storage and builder fields let this request reach the objects that
                // job is using.
                storage.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
            // Stop any expansion in progress
            if (builder != null) {
                builder.cancel();
            }
            // Once set, cancelled stays true for this service instance. Later LOAD and EXPAND
            // requests handled by the same instance report cancellation.
            stopSelf();
        }

        // CANCEL is still passed on, so it is also queued and later reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link Context#startService(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without changing the status.
        if (intent != null) {
            final String action = intent.getAction();

            // The "LOAD" operation attempts to load an existing Playlist from the filesystem.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                // Default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Check for an intent with an empty filename
                if (filename == null || "".equals(filename)) {
                    // A null or empty filename is rejected before any file access. The error
                    // broadcast then has no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // TRY TO LOAD the playlist
                    Playlist p = loadPlaylist(filename, maxAge);

                    // Check if we got cancelled while loading the playlist
                    if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                        // Cancellation is checked after the load finishes, so a playlist read
                        // successfully is still dropped. A builder left over from an earlier
                        // EXPAND on this instance also counts.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        // If we got the requested playlist, then save it in memory, and send a broadcast
                        if (p != null) {
                            // Create an intent to announce the load
                            if (p != null) {
                                // The static playlist is replaced only after a load that is not
                                // cancelled and returns a non-null Playlist.
                                final Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save playlist in memory
                                playlist = p;

                                // Add params about the playlist just loaded
                                loadedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                                // Send the broadcast
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // FAILED to load the playlist, so broadcast a "NOT_LOADED" message
                            final Intent failedIntent = new Intent();
                            // The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays
                            // LOADING if the loader reported an error, and it is FRESH if
                            // toPlaylist returned null.
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOTLOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Add params about the playlist that failed to load
                            failedIntent.putExtra(EXTRA_STATUS, status.name());
                            failedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                            // Send the broadcast
                            broadcastManager.sendBroadcast(failedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // The "EXPAND" operation builds the tracks of the current Playlist from string-array resources.
                setStatus(PlaylistStatus.EXPANDING);

                // Check if there's an existing playlist
                final Playlist oldPlaylist = playlist;
                // The playlist is read once into oldPlaylist, so a later setCurrentPlaylist cannot
                // change the source while it is expanded.
                if (oldPlaylist == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;

                    // Get all params before we start
                    final String oldPlaylistId = oldPlaylist.id;
                    // All four resource IDs must be supplied. The default 0 is not a valid
                    // resource ID, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descripsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean autosave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // TRY TO EXPAND the playlist
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Starting a new builder instance because this will only track the status of this operation
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (builder != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descripsResId);
                                final String[] track_types = resources.getStringArray(trackTypesResId);
                                builder.path = oldPlaylist.folder;
                                builder.url = oldPlaylist.url;
                                builder.basePath = oldPlaylist.basePath;
                                builder.fileName = oldPlaylist.fileName;
                                expandedPlaylist = builder.expand(filenames, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // Check if the cancel() method tinkered with the builder
                    if (builder != null && builder.isCancelled()) {
                        // Cancellation is checked after build, so an expanded playlist is
                        // discarded and the static playlist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else {

                        // If we got the expanded playlist, then save it in memory, and send a broadcast
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Notify the player about the playlist
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // Create an intent to announce the expansion
                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Save playlist in memory
                                playlist = expandedPlaylist;

                                // Add params about the playlist just expanded
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                                // Send the broadcast
                                broadcastManager.sendBroadcast(expandedIntent);
                            }

                            // SAVE the playlist to the local filesystem
                            if (autosave) {
                                // Saving runs on the same worker thread after the EXPANDED
                                // broadcast. It moves the status on to SAVING, then SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // FAILED to expand the playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The "SAVE" operation saves the playlist in the local file system.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is in memory now. A null playlist or a missing filename
                // gives ERROR_SAVING.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_PLAYLIST_FILENAME));
            } else if (ACTION_CANCEL_PROCESSING.equals(action)) {
                // CANCEL is handled in onStartCommand
            }
        }
    }

    /**
     * Load a playlist from the local filesystem
     * @param filename name of the playlist file
     * @param maxAge maximum age in milliseconds; 0 or less skips the staleness check
     * @return the parsed {@link Playlist} instance, or null
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Use an instance-level variable instead of a method level variable to allow
        // cancelling the method.
        storage = new Playlist.PlaylistLoader();

        // Returns null on every failure path. The status set here tells the caller which failure
        // occurred.
        Playlist p = null;
        if (storage != null) {
            try {
                // Get time BEFORE loading the file
                final long now = System.currentTimeMillis();

                // Load the playlist from the local filesystem
                storage.load(this, filename);

                // The time is taken before the load, so a slow read does not add to the age. A
                // cancelled or failed load leaves the status at LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // Playlist loaded without any error.
                    // FIRST verify whether it's out of date.
                    long age = now - storage.timestamp;

                    // A maxAge of 0 skips this check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // With maxAge 86400000 (one day), a file stamped 25 hours ago gives an age
                        // of 90000000, which is STALE. A timestamp in the future gives a negative
                        // age, which is also STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // All is good.  Extract the playlist
                        p = storage.toPlaylist(this);
                        // FRESH is set even when toPlaylist returns null.
                        setStatus(PlaylistStatus.FRESH);
                        // Make sure the player has it loaded
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Save a playlist to the local filesystem.
     * @param p {@link Playlist} instance
     * @param filename name of the playlist file
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // While the status is SAVING, onDestroy does not change this loader's cancel policy.
            setStatus(PlaylistStatus.SAVING);
            // Use an instance-level variable instead of a method level variable to allow
            // cancelling the method.
            storage = new Playlist.PlaylistLoader(p);
            if (storage != null) {
                try {
                    // SAVE the updated playlist
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message that we saved the playlist to the local filesystem
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Add params about the playlist just saved
                    savedIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);

                    // Send the broadcast
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Save status to local storage so that other components can check it
     * @param status the new status of the Playlist
     */
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so other components calling getStatus see the new value
        // once this returns.
        this.status = status;
        // Save to local preferences storage
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, this.status.name());
                editor.commit();
            }
        }
    }

    /**
     * Obtain the playlist status from shared preferences
     * @return the current playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper serviceWrapper) {
        // Returns UNKNOWN when no status has ever been written. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = serviceWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static method to determine whether the playlist is currently being expanded
     * @param parent any Context that has access to the SharedPreferences
     * @return true if the PlaylistManager is expanding the playlist
     */
    static boolean isExpanding(ContextWrapper parent) {
        return (getStatus(parent) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper parent) {
        final PlaylistStatus status = getStatus(parent);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age is 0, so any cached file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio62160_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);    // 0 skips the staleness check
        return intent;
    }

    /**
     * Method to send a broadcast intent providing details about the error
     * @param filename the filename of the playlist when the error occurred
     * @param playlistId the id of the playlist when the error occurred
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the current field, so callers set the error status before
        // calling this.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add params about the playlist that failed
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out instead of being stored as null extras.
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Send the broadcast
        broadcastManager.sendBroadcast(errorIntent);
    }

    /*
     * Public static members
     */

    public static String getActionPrefix() {
        // A plain literal, so the static action fields can call this during class initialization
        // whatever their order.
        return "com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager.";
    }

    private static final String SHARED_PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Radio62160.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Intent ACTIONS to respond to
    public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_PROCESSING = getActionPrefix() + "action.CANCEL";

    // Intent EXTRA keys to receive processing parameters
    public static final String EXTRA_PLAYLIST_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use their own prefix and are not built from getActionPrefix. Senders and
     * receivers must use these constants.
     */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent EXTRA keys to report playlist status
    public static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast Intents to communicate progress
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOTLOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
