/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome as a local broadcast and recording progress in a shared-preferences
 * status. LOAD reads a saved file through Playlist.PlaylistLoader, rejects it if it is older than
 * the allowed age, and stores it in the static current playlist. EXPAND builds a new playlist from
 * four string-array resources with Playlist.PlaylistExpander, replaces the current playlist with
 * it and can then save it. SAVE writes the current playlist to a file. A CANCEL intent is handled
 * on the main thread in onStartCommand and flags whichever loader or expander the worker is using;
 * other components read progress through the static status helpers.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio337428_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and with other classes through the static accessors below. A
     * successful LOAD or EXPAND replaces it, and SAVE writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status passed to setStatus, used for broadcast extras and the
     * onDestroy check. It is volatile because onDestroy and onStartCommand run on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for both loading and saving, so it points at whichever of the two ran last.
     * It is volatile so a cancel on the main thread reaches the instance the worker just created.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only by a CANCEL intent and not cleared anywhere in this class. It is checked after a
     * load finishes and before an expansion starts.
     */
    private volatile boolean cancelled;

    public Audio337428_PlaylistManager() {
        super("Audio337428_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance, so it must exist before the first intent
        // reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loads in progress.
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled by setting its cancelPolicy field rather than by calling a
            // method. When status is SAVING, the loader is doing the save and is left to finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }

        // Stop any expansions in progress.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onStartCommand runs at once on the main thread, while
        // onHandleIntent would queue it behind the work it is meant to stop. The intent is still
        // passed to super, so it also reaches onHandleIntent later, where no branch matches and it
        // is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Stop any loads in progress.
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (expander != null) {
                    // Stop any expansions in progress.
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancel requests for
                // any loader or expander still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs an intent. Use the {@link #createLoadIntent} helper method to construct
     * the intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the maximum age defaults to 86400000 ms, which is 24
                // hours. createLoadIntent passes 0, and loadPlaylist skips the age check for any
                // value that is not positive.
                long maxAgeMillis = intent.getLongExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // Load the saved playlist.
                Playlist playlist = null;
                // A null or empty filename is reported as ERROR_LOADING without trying to load
                // anything.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander field keeps its value from an earlier EXPAND, so an expansion
                // cancelled earlier also makes this load end as CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is set before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new playlist.
                        Audio337428_PlaylistManager.currentPlaylist = playlist;
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    Intent i = new Intent();
                    i.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra says why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING if the loader reported failure without
                    // throwing, because loadPlaylist sets no status in that case.
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(i);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a snapshot of the current playlist. Its id is kept so error broadcasts
                // can name the source playlist even when no expanded playlist is built.
                Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistIdBeforeExpansion = p.id;

                    // Expand.
                    int filesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                    // The save flag needs the extra to be true and the filename to be non-empty. A
                    // null filename passes this test, and savePlaylist then reports it as
                    // ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        // Report the cancellation and stop.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before expand runs, so a CANCEL that arrives
                            // during the expansion can reach this expander.
                            expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copied so the expanded playlist keeps the source playlist's
                                // folder, url, base path and file name.
                                expander.path = p.folder;
                                expander.url = p.url;
                                expander.basePath = p.basePath;
                                expander.fileName = p.fileName;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Catches a cancel that arrived while expand was running. In that case the
                    // expanded playlist is discarded and the current playlist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdBeforeExpansion);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before currentPlaylist is replaced
                        // below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one only after
                            // AudioService has been notified and before the broadcast is sent.
                            Audio337428_PlaylistManager.currentPlaylist = expandedPlaylist;
                            i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdBeforeExpansion);
                    }
                } else {
                    // Expansion needs an already loaded current playlist. Without one, an error is
                    // broadcast with neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing filename is turned into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    /**
     * Load the given playlist.
     *
     * @param filename the filename of the playlist to load
     * @return the {@link Playlist} loaded from the file or null if it was not able to be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before the load, so the age is measured from when the request
                // began. For example, with maxAgeMillis 86400000 and a timestamp 90000000 ms
                // earlier, the age exceeds the limit, the status becomes STALE and null is
                // returned.
                long millis = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // cancelled or error
                } else {
                    long age = millis - loader.timestamp;
                    // A negative age means the stored timestamp is later than now, and it is also
                    // treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as the current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Save the given playlist.
     *
     * @param playlist the playlist to save
     * @param filename the filename to save as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Reuses the loader field for saving. Because status is SAVING while this runs, onDestroy
        // does not cancel the save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent i = new Intent();
            i.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
            // Success is broadcast only after save returns without an exception; a failure goes
            // out as an ERROR broadcast with status ERROR_SAVING.
            broadcaster.sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store status in the SharedPreferences file.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcastError that follows sends the new status name.
        this.status = status;
        // Saved with commit(), so getStatus sees the new value as soon as this returns. The value
        // also survives process death, so a process killed while LOADING or EXPANDING leaves
        // isLoadingOrExpanding true until the next setStatus.
        SharedPreferences sharedPref = getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieve status from the SharedPreferences file.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored yet. Otherwise the stored string is a
        // name written by setStatus through status.name(), and valueOf maps it back to the enum
        // constant.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(STATUS)) {
            s = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /**
     * @return true if a playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the stored status rather than the instance field, so they work from
        // any ContextWrapper without a reference to the running service.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if a playlist is being saved or expanded
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDED is not included, so the window between the end of an expansion and the start of
        // its save reports false.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent to load the specified playlist file without a max age.
     *
     * @param context  a Context
     * @param filename the simple filename of the playlist
     * @return the load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Setting the maximum age to 0 turns off the staleness test in loadPlaylist; leaving the
        // extra out would apply the 24-hour default instead.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.LOAD",
                null, context, Audio337428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Sends the current status name along with whichever of the filename and playlist id is
     * non-null, so receivers can tell which request failed and how.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

    public static String getActionPrefix() {
        // Every action and broadcast string in this class begins with this prefix; the extra keys
        // use a different one.
        return "com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.";
    }

    /**
     * Key under which setStatus stores, and getStatus reads, the status name.
     */
    private static final String STATUS = "STATUS";
}
