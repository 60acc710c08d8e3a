/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by action
 * intents, and reports each outcome through local broadcasts. A LOAD reads a saved playlist and
 * checks its age, an EXPAND builds a fuller playlist from four string-array resources, and a SAVE
 * writes the current playlist to a named file; an EXPAND can chain into a save. The finished
 * playlist is kept in a static field shared by these jobs and the rest of the package, and
 * AudioService is told about each loaded or expanded playlist. Every step records a status both in
 * memory and in shared preferences, where static helpers read it back. CANCEL is acted on as soon
 * as it arrives rather than waiting in the job queue.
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

public class Audio41225_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success,
     * EXPAND and SAVE read it as their input, and package code can read or set it through the
     * accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds whichever loader ran last, for a load or a save, so that onDestroy and CANCEL can
     * reach it; volatile because those run on the main thread while jobs run on the worker thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status set; onDestroy and broadcastError read this field, while
     * the static queries read the copy saved in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the life of this service
     * instance and any later LOAD or EXPAND in it reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    /**
     * The name given to IntentService is used for its worker thread.
     */
    public Audio41225_PlaylistManager() {
        super("Audio41225_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); // gets the LocalBroadcastManager instance we'll
        // use to send broadcasts back to Activities
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left alone, so destroying the service does not
        // interrupt a write; loads still in progress are told to cancel.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null &&
                    (fileLoader.isPending() || fileLoader.isRunning())) {
                fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect even while the worker is busy with an earlier job.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The CANCEL intent is still passed on to the queue below, where onHandleIntent
                // ignores it.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which
                // turns the age check off.
                final long maxAgeMilliseconds = intent.getLongExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty file name skips loading entirely and reports ERROR_LOADING with
                // the name (if any) in the error broadcast.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMilliseconds);

                    // Cancellation is checked after loadPlaylist returns and wins over its result,
                    // so a playlist that did load is discarded if CANCEL arrived meanwhile.
                    if (cancelled ||
                            (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                        return;
                    }

                    // A null playlist means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, or
                    // left LOADING if the loader came back cancelled or failed; the status name is
                    // sent so receivers can tell these apart.
                    if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(
                                "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS",
                                status.name());
                        notLoadedIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                                playlistFileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }

                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed load keeps
                        // the previous playlist available for EXPAND and SAVE.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                                playlistFileName);
                        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever the last successful LOAD or EXPAND stored; with none,
                // it reports ERROR_EXPANDING with neither file name nor ID.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Resource IDs of the string arrays that hold the playlist contents
                    final int filesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Additional parameters for saving
                    final String saveFileName = intent.getStringExtra(
                            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a non-empty name; a missing (null) name still
                    // passes this test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveFileName) &&
                            intent.getBooleanExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {

                                // The arrays are read in this order and passed to expand in the
                                // same order: files, titles, descriptions, track types.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's fields into the expander
                                expander.path = playlist.folder;
                                expander.url = playlist.url;
                                expander.basePath = playlist.basePath;
                                expander.fileName = playlist.fileName;

                                // The source playlist's folder, URL, base path and file name are
                                // set on the expander before expand and build run.
                                expandedPlaylist = expander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // A cancel from CANCEL or onDestroy during expand is detected here and
                    // reported with the playlist ID taken before expanding.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced and the
                        // broadcast sent, so receivers of PLAYLIST_EXPANDED can read the new
                        // playlist through getCurrentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving runs on the same worker call, so status passes EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, and a separate PLAYLIST_SAVED or error
                        // broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playlistFileName = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // Saves the static playlist as it stands; if nothing has been loaded or expanded,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFileName);
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the saved
     * copy is fresh; every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliseconds) {

        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileLoader != null) {
            try {
                // Time is taken before loading, so age is measured from the start of the load, not
                // its end.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, playlistFileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    final long savedTime = fileLoader.timestamp;
                    final long age = now - savedTime;

                    // Example: with maxAge 86400000 and a file saved 90000000 ms ago, age exceeds
                    // maxAge and the result is STALE; a timestamp in the future (negative age) is
                    // also stale, and maxAge 0 or less skips the check so any saved copy counts as
                    // fresh.
                    if (maxAgeMilliseconds > 0L && (age < 0 ||
                            age > maxAgeMilliseconds)) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // fresh
                        playlist = fileLoader.toPlaylist(this);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation, so it may hear of a playlist that is then reported as
                        // cancelled.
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

    /**
     * On success sends PLAYLIST_SAVED and returns; a null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the name.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {

        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the fileLoader field, so onDestroy and CANCEL now see the saving loader;
            // onDestroy leaves it running because status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(
                        "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                        playlistFileName);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * commit writes synchronously, so a static query made right after this call from another
     * component sees the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final String preferencesName = "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager";
        SharedPreferences preferences = getSharedPreferences(preferencesName, 0);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, which outlives the service, so it shows the last status set
     * even after the service has stopped; with nothing stored it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String preferencesName = "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager";
        SharedPreferences preferences = context.getSharedPreferences(preferencesName, 0);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit LOAD intent for this service.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.action.LOAD", null,
                context, Audio41225_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", playlistFileName);
        // A max age of 0 disables the staleness check, so a playlist loaded through this intent is
        // accepted however old it is.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name; LOAD paths pass the file name and
     * EXPAND paths pass the playlist ID, and a null value leaves that extra out.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                    playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }


    /**
     * Every action and broadcast name in this class starts with this prefix, but the extra keys
     * use a different one.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio41225.PlaylistManager.";
    }

}
