/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, with the intent action choosing the job. A loaded or expanded playlist is kept in a
 * static field. Other code reads and replaces that field through the package-level accessors, and
 * expand and save use it as their input. Each job reports its outcome as a local broadcast
 * carrying the file name, the playlist id or the status name. Every status change is also written
 * to private shared preferences, so the static status queries can read the last state from any
 * context. Cancel intents are acted on in onStartCommand before they are queued, so they can flag
 * the running job through the volatile loader, expander and cancelled fields.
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

public class Audio337459_PlaylistManager extends IntentService {
    /**
     * Loader of the latest load or save. onStartCommand and onDestroy read it on the main thread
     * while the worker thread replaces it, which is why it is volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared, so once set, every later load or expand
     * handled by this service instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Last value passed to setStatus. It is sent as the STATUS extra of error and not-loaded
     * broadcasts, and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared across service instances. It is set by a successful load or expand
     * and by setCurrentPlaylist, and it is the playlist that expand and save work on.
     */
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Cuts the action prefix at its last dot, which is its trailing one, so the preferences file
     * is named after the prefix without that dot.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_NAME = ACTION_PREFIX.substring(
            0, (ACTION_PREFIX.lastIndexOf(".")));
    private static final String PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY = "STATUS";

    private static final String BROADCAST_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Audio337459_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audio337459_PlaylistManager.class.getSimpleName());
    }

    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio337459_PlaylistManager.sharedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Does not wait for the worker thread; it only sets cancel flags on the loader and expander,
     * which may still be in use by a running job.
     */
    @Override
    public void onDestroy() {
        // Abort a running read or write unless the playlist is being saved
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending()))
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        // The expander is cancelled whatever the status is, so an expand that was going to save
        // afterwards is stopped too.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread for every start request before IntentService queues it, which lets a
     * cancel reach the job already running on the worker thread. The cancel intent is still queued
     * by the super call and does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_CANCEL.equals(ACTION)) {
                cancelled = true;
                if (loader != null)
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                if (expander != null)
                    expander.cancel();
                // Called without a start id, so it does not wait for other requests that are
                // already queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String ACTION = intent.getAction();
            if (ACTION_LOAD.equals(ACTION)) {
                // Stored before the file name is checked, so isLoadingOrExpanding reports true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent. createLoadIntent always sends 0, which turns off the age check in
                // loadPlaylist.
                final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000L);
                Playlist playlist = null;
                // An empty name is still put in the error broadcast, but a null one leaves the
                // filename extra out.
                if (FILENAME == null || "".equals(FILENAME)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(FILENAME, null);
                } else {
                    playlist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
                    // Checked before the result, so a cancel during the read reports
                    // CANCELLED_LOADING even if a playlist came back. AudioService has already
                    // been notified by loadPlaylist in that case. A cancelled expander left over
                    // from an earlier expand in this instance also marks the load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(FILENAME, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedBroadcastIntent = new Intent();
                            playlistLoadedBroadcastIntent.setAction(
                                                            BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedBroadcastIntent.addCategory(
                                                            Intent.CATEGORY_DEFAULT);
                            // Replaced only on success and before the broadcast, so receivers can
                            // fetch the new playlist through getCurrentPlaylist.
                            sharedPlaylist = playlist;
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                            playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                                    playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returns null. The status is then NOT_FOUND,
                        // STALE or ERROR_LOADING, or still LOADING when the loader reports failure
                        // without throwing.
                        Intent playlistNotLoadedBroadcastIntent = new Intent();
                        playlistNotLoadedBroadcastIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, FILENAME);
                        broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(ACTION)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expands whatever playlist is shared at the moment this job runs. With none, the
                // job ends with ERROR_EXPANDING and an error broadcast that has neither a file
                // name nor an id.
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is missing.
                    final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test because only the empty string is excluded.
                    // savePlaylist then rejects the null name with ERROR_SAVING after the expanded
                    // broadcast has already gone out.
                    final boolean SAVE_AFTER_EXPANDING = "".equals(FILENAME) == false &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this job started ends it before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander for each job, kept in the field so that a cancel
                            // intent or onDestroy can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                        playlist.title);
                            if (expander != null) {
                                final String[] FILES = r.getStringArray(FILES_RES_ID);
                                final String[] TITLES = r.getStringArray(TITLES_RES_ID);
                                final String[] DESCRIPTIONS = r.getStringArray(DESCRIPTIONS_RES_ID);
                                final String[] TRACK_TYPES = r.getStringArray(TRACK_TYPES_RES_ID);
                                // The loaded playlist's asset folder, url, base path and file name
                                // carry over to the expanded one.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.path = playlist.folder;
                                playlistExpander.url = playlist.url;
                                playlistExpander.basePath = playlist.basePath;
                                playlistExpander.fileName = playlist.fileName;
                                // expand takes the four string arrays read from resources, and
                                // build produces the new playlist that replaces the shared one
                                // below.
                                expandedPlaylist = playlistExpander.expand(FILES, TITLES,
                                                                DESCRIPTIONS, TRACK_TYPES)
                                                                .build();
                            }
                        }
                    }
                    // A cancel during expand takes precedence over a built playlist, so nothing is
                    // shared, broadcast or saved. The reported id is the id of the source
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist; sharedPlaylist is replaced only
                        // afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedBroadcastIntent = new Intent();
                            playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so that receivers read the expanded
                            // playlist.
                            sharedPlaylist = expandedPlaylist;
                            playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
                        }
                        // Saving runs inside this same job after the expanded broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (SAVE_AFTER_EXPANDING)
                            savePlaylist(expandedPlaylist, FILENAME);
                    } else {
                        // Reached when resources were unavailable or expand produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(ACTION)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist as it is when this queued job runs, which can differ
                // from when the intent was sent if a load or expand was handled in between.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(ACTION)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only if the read succeeds and the file is young enough; otherwise it
     * returns null and leaves the reason in status. Age is the time taken just before the read
     * minus the loader's timestamp, and a maxAge of 0 or less skips the check. For example, with
     * maxAge 86,400,000 a file stamped 90,000,000 ms before now is STALE, and a file stamped in
     * the future gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before reading so that onStartCommand and onDestroy can cancel
        // this read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed())
                    ;
                else {
                    final long AGE_MILLISECS = now - loader.timestamp;
                    if (maxAge > 0 && (AGE_MILLISECS < 0 || AGE_MILLISECS > maxAge))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built from it. A successful write ends with SAVED and a
     * saved broadcast. A missing playlist or name, or a write that throws, ends with ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while the status is SAVING, so onDestroy leaves this write
            // alone, while a cancel intent still sets its cancel policy.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent playlistSavedBroadcastIntent = new Intent();
                    playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
                    // Returning here skips the shared error path below, which only an IOException
                    // reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Keeps the status both in the field, for broadcasts and onDestroy, and in private
     * preferences, where getStatus reads it. commit writes synchronously, so the stored value is
     * current before the job continues.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws for a stored string that
     * is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                cw.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains(PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY))
                status = PlaylistStatus.valueOf(prefs.getString(
                                PLAYLIST_MANAGER_PREFERENCES_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the stored status, so they reflect the most recent setStatus call even
     * when asked from another component. An expand that saves afterwards ends as SAVED or
     * ERROR_SAVING, not EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends a max age of 0, so loadPlaylist skips the staleness check and accepts a file of any
     * age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio337459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every error broadcast carries the current status name, so callers set the status first. The
     * filename and id extras are added only when they are non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(BROADCAST_ERROR);
        errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
