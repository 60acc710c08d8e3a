/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status name to shared preferences so
 * other components can poll progress through getStatus. Loading reads a file through
 * Playlist.PlaylistLoader and checks its age. Expanding builds a new playlist from currentPlaylist
 * plus four string-array resources, using Playlist.PlaylistExpander. Saving writes currentPlaylist
 * through a loader. Expand and save both read the static currentPlaylist, so a successful load or
 * a setCurrentPlaylist call must come first; otherwise they report ERROR_EXPANDING or
 * ERROR_SAVING. Cancel requests are handled on arrival in onStartCommand by flagging the loader or
 * expander that is already running.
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
 * Loads and saves playlists on a separate thread, and
 * performs playlist expansion for the Audio within a background service.
 */
public class Audio337442_PlaylistManager extends IntentService {
    /**
     * Returned only by getActionPrefix; every action and broadcast string below starts with it,
     * but the extra keys do not.
     */
    static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.";
    static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them, and each one
     * carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name, so receivers can tell a stale file from a missing one or from a
     * cancelled operation.
     */
    static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The preferences file holds the single key KEY_STATUS, which setStatus writes and getStatus
     * reads.
     */
    static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager";
    static final String KEY_STATUS = "STATUS";

    /**
     * Mirrors the last value stored by setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread changes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives a service instance, which is destroyed once its queue empties and
     * recreated on the next start.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and checked by the worker; nothing here resets it,
     * so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the operation most recently started, whether load or save, so the main-thread cancel
     * paths can reach it while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio337442_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio337442_PlaylistManager");
    }

    /**
     * Lets other code supply the playlist that later expand and save requests will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the local broadcast manager to send intents
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel the loader and expander operations if they are running;
    // a running save is left to finish
    @Override
    public void onDestroy() {
        // savePlaylist also stores its loader in this field, so during SAVING the cancel policy is
        // left alone and the write can finish.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }

        // The expander is cancelled in every state, since saving never uses it.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // onStartCommand() is called before onHandleIntent().  We would like to
    // handle the onStartCommand() for cancel intents quickly by cancelling
    // the loader and expander operations immediately, when they may be
    // running.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after a load and before an expansion begins.
                cancelled = true;

                if (loader != null) {
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // cancelled handled quickly here so onHandleIntent(cancel intent) not necessary
                stopSelf();
            }
        }

        // The cancel intent is still queued here, but onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    // Handle the action specified in the Intent passed to startService()
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the file read, so isLoadingOrExpanding returns true to other
                // components during the load.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null name is left out of the error broadcast, while an empty one is included.
                if ( (fileName == null) || "".equals(fileName) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    // loadPlaylist sets the status itself: FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The result is dropped if the cancel flag is set, if the loader was
                    // cancelled, or if an expander left over from an earlier expand in this
                    // instance was cancelled.
                    if ( !cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                        if ( playlist != null ) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only when a load succeeds and was
                                // not cancelled.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status set by loadPlaylist tells receivers why nothing was
                            // loaded, for example STALE versus NOT_FOUND.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from a snapshot of the static field, so a setCurrentPlaylist call during
                // expansion does not change the source.
                Playlist playlist = currentPlaylist;
                String playlistId = "";
                if ( playlist != null ) {
                    playlistId = playlist.id;
                    // All four ids must be supplied. The default of 0 is not a valid resource id,
                    // and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null fileName passes the first test. For example, null with the flag set
                    // to true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expanded = null;

                    // A cancel that arrived before this intent ran stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // Stored in the field before expand() runs, so a cancel intent on the
                            // main thread can call expander.cancel() during expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if ( expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copied before expand() so the built playlist keeps the source's
                                // paths, asset folder, address and file name.
                                expander.basePath = playlist.basePath;
                                expander.path = playlist.folder;
                                expander.url = playlist.url;
                                expander.fileName = playlist.fileName;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expand() discards any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        // Was canceled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if ( expanded != null ) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before the
                            // broadcast goes out.
                            AudioService.onPlaylistExpanded(expanded);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replacing currentPlaylist means a later ACTION_SAVE writes the
                                // expanded playlist, not the source.
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if ( saveAfterExpanding ) {
                                // Runs inside the same intent, so the status goes from EXPANDED to
                                // SAVING and then SAVED or ERROR_SAVING, and PLAYLIST_SAVED
                                // follows the EXPANDED broadcast.
                                savePlaylist(expanded, fileName);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Load the playlist from the internal storage file identified by fileName if the file
     * exists and is no older than maxAgeMillis (any age when maxAgeMillis is not positive).
     * Returns the playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load leaves the status at LOADING and returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAgeMillis 86400000, a timestamp two days old gives an age of
                    // 172800000, and a timestamp 1000 ms in the future gives -1000; both lead to
                    // STALE. A limit of 0 accepts any age.
                    long age = now - loader.timestamp;
                    if ( maxAgeMillis <= 0
                            || (age >= 0 && age <= maxAgeMillis)
                            ) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // This runs before onHandleIntent checks for cancellation, so AudioService
                        // receives the playlist even when that check then reports
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /**
     * Saves the playlist to a file named fileName in the application's internal storage.
     * Broadcasts an intent to tell the listeners whether the operation completed or an error was encountered.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // These inputs fail without touching the loader field, and the file name is included in
        // the error broadcast when it is not null.
        if ( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any load loader in the shared field; the SAVING status set just above stops
            // onDestroy from cancelling this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader != null ) {
                try {
                    loader.save(this, filename);
                    // SAVED is stored only after save returns without an exception, and before the
                    // broadcast is sent.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the stored status is current before the broadcast that
     * follows a status change is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if ( prefsEditor != null ) {
                prefsEditor.putString(Audio337442_PlaylistManager.KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            if ( prefs.contains(Audio337442_PlaylistManager.KEY_STATUS) ) {
                status = PlaylistStatus.valueOf(prefs.getString(Audio337442_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the stored status, so it can be called from components other than the service.
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while the worker is reading a file or building an expanded playlist.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while a save is running, including a save started by EXPAND with
        // EXTRA_SAVE_AFTER_EXPANDING.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio337442_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the age check, so any existing file loads regardless of its
        // timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Includes the status just set, so receivers can tell which operation failed and how; the file
     * name and id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Exposes the shared start of the action and broadcast names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
