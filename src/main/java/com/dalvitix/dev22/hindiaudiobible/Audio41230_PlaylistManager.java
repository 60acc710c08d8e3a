/*
 * Runs playlist load, expand and save jobs as an IntentService whose actions are getActionPrefix
 * plus a suffix. Cancel intents are handled in onStartCommand as soon as they arrive; the other
 * actions are queued and run one at a time in onHandleIntent. Load reads a saved playlist through
 * a PlaylistLoader and checks its age, expand builds a fuller playlist from four string-array
 * resources through a PlaylistExpander, and save writes a playlist through a fresh loader. The
 * static currentPlaylist carries one job's result into the next, each status change is also
 * written to shared preferences for the static query helpers, and outcomes go out as local
 * broadcasts.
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

public class Audio41230_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread in onHandleIntent but read by onDestroy on the main thread,
     * hence volatile; it is also sent as the status extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;
    /**
     * Replaced by every load and every save, and kept in a field so the cancel path and onDestroy
     * can reach a job that is still running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never cleared in this class, so later load and expand jobs
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: a successful load or expand replaces it, a
     * save writes it, and setCurrentPlaylist lets other code seed it before an expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent,
     * so every broadcast below can use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The name given to super labels the worker thread; status starts as UNKNOWN in memory only,
     * and preferences are untouched until setStatus runs.
     */
    public Audio41230_PlaylistManager() {
        super("Audio41230_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not asked to cancel; any other running or pending loader is only
        // flagged through its cancel policy, while the expander is cancelled directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when each intent arrives, before it is queued, so a cancel can
        // flag the loader and expander while an earlier job is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Stops the service, and onDestroy then applies its own checks to the loader and
                // expander.
                this.stopSelf();
            }
        }

        // The super call queues the intent for onHandleIntent, where a cancel action does nothing
        // further.
        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String actionPrefix = getActionPrefix();
            final String action = intent.getAction();
            if ((actionPrefix + ACTION_LOAD).equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename ends the job as ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);

                    // Cancellation is tested before the null result, so a cancelled load is
                    // reported as CANCELLED_LOADING through the error broadcast rather than as not
                    // loaded.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Reaching here means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING, and that status name travels in the extra so receivers
                        // can tell the cases apart.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_NOT_LOADED);
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra(EXTRA_STATUS, status.name());
                        loadIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(loadIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadIntent = new Intent();
                            loadIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_LOADED);
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new one.
                            currentPlaylist = playlist;
                            loadIntent.putExtra(EXTRA_FILENAME, filename);
                            loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                }
            } else if ((actionPrefix + ACTION_EXPAND).equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);

                // Expanding works only on whatever playlist a previous load or expand, or
                // setCurrentPlaylist, left in the static field.
                Playlist chunkedPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (chunkedPlaylist != null) {
                    playlistId = chunkedPlaylist.id;
                    // Each resource id falls back to 0 when its extra is missing, so callers need
                    // to supply all four ids.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag and a filename that is not empty; a null filename still
                    // passes, because "".equals(null) is false, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the job before any resources
                    // are read or an expander is built.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, chunkedPlaylist.id);
                        return;
                    } else if (chunkedPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(chunkedPlaylist.id, chunkedPlaylist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(resIdFiles);
                                String[] titles = res.getStringArray(resIdTitles);
                                String[] descriptions = res.getStringArray(resIdDescriptions);
                                String[] trackTypes = res.getStringArray(resIdTrackTypes);

                                // The folder, url, base path and file name come from the chunked
                                // playlist, so the expanded playlist keeps the same location data.
                                this.expander.path = chunkedPlaylist.folder;
                                this.expander.url = chunkedPlaylist.url;
                                this.expander.basePath = chunkedPlaylist.basePath;
                                this.expander.fileName = chunkedPlaylist.fileName;

                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Tested before the result, so an expander cancelled mid-run reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order matters here: status becomes EXPANDED, AudioService is told, then
                        // currentPlaylist is replaced and broadcast, and only then does the
                        // optional save move the status on to SAVING and SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandIntent = new Intent();
                            expandIntent.setAction(actionPrefix + BROADCAST_PLAYLIST_EXPANDED);
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(expandIntent);
                        }

                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + ACTION_SAVE).equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename becomes ERROR_SAVING inside savePlaylist.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ((actionPrefix + ACTION_CANCEL).equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; for STALE, NOT_FOUND, ERROR_LOADING
     * or cancellation it returns null and leaves the status to tell which.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field as well so a cancel arriving during load can set the cancel policy
        // on this same loader.
        Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed, nothing to return
                    if (loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long savedTime = loader.timestamp;
                    // A maxAge of 0 or less skips the check. A timestamp in the future also counts
                    // as stale. For example, with maxAge 86400000 and a timestamp 25 hours old,
                    // now - savedTime is 90000000, which is greater than maxAge, so the result is
                    // STALE.
                    if ((maxAge > 0) && ((now - savedTime < 0) ||
                            (now - savedTime > maxAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts it.
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // before the general one or NOT_FOUND would never be set.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename up front, so the loader always gets
     * real input; on success status becomes SAVED and the filename is broadcast, and on
     * IOException it becomes ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);

            // Kept in the field while status is SAVING, which makes onDestroy leave this save
            // alone.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    this.loader.save(this, filename);

                    this.setStatus(PlaylistStatus.SAVED);
                    Intent saveIntent = new Intent();
                    saveIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and the stored copy together; commit writes synchronously,
     * which runs on the worker thread since every caller is reached from onHandleIntent.
     */
    private void setStatus(PlaylistStatus value) {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status, so it works from any context, even with no service running, and
     * reports UNKNOWN when nothing has been stored; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            // The value may come from an earlier run of the service, since nothing here clears it
            // when a job ends.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while the stored status is exactly EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    /**
     * True for LOADING or EXPANDING; finished states such as FRESH or EXPANDED give false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean loading = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    /**
     * True for SAVING or EXPANDING; SAVED or ERROR_SAVING give false.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean saving = false;

        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    /**
     * An explicit intent to this service; the max age of 0 makes any saved playlist count as FRESH
     * whatever its timestamp, and the filename is only checked later in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD,
                null, context, Audio41230_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    /**
     * Always carries the current status name, which tells receivers which job failed and why;
     * filename and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every action and broadcast string is this prefix plus a suffix, for example the prefix
     * followed by ACTION_LOAD, while the extras below use their own full names.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.";
    }

    /**
     * Action suffixes only; compare against getActionPrefix() plus one of these, as onStartCommand
     * and onHandleIntent do.
     */
    public static final String ACTION_LOAD = "action.LOAD";
    public static final String ACTION_EXPAND = "action.EXPAND";
    public static final String ACTION_SAVE = "action.SAVE";
    public static final String ACTION_CANCEL = "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a PlaylistStatus name, readable with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Broadcast suffixes, sent only through the local broadcast manager with the action prefix in
     * front.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * Preferences file holding the status, opened in private mode, 0, by both setStatus and
     * getStatus.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    // One day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

}
