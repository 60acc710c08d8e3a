/*
 * Loads, expands and saves playlists on an IntentService worker thread, reports each outcome as a
 * local broadcast, and records a status both in a volatile field and in SharedPreferences. CANCEL
 * is handled in onStartCommand on the main thread, so it can flag work already running. LOAD,
 * EXPAND and SAVE run one at a time in onHandleIntent. LOAD fills the static current playlist,
 * EXPAND reads it and replaces it with the expanded result, and SAVE writes it out, so EXPAND and
 * SAVE need a prior successful LOAD or setCurrentPlaylist. Other components read the stored status
 * through static helpers that only consult the preference.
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
 * Queued intents run one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread, which is why the fields they share are volatile.
 */
public class Audio41236_PlaylistManager extends IntentService {

    // IntentService Actions.
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.action.";
    /**
     * Actions are matched with equals; an intent with any other action gets only the superclass
     * queueing and then matches no branch in onHandleIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    /**
     * CANCEL takes effect in onStartCommand before it is queued; if it is later delivered to
     * onHandleIntent it matches no branch there.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // LocalBroadcast actions.
    private static final String BROADCAST_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Error broadcasts carry EXTRA_STATUS with the current status name, plus the filename or
     * playlist id when the caller supplies one.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Extras shared by IntentService intents and LocalBroadcast intents.
    static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of zero or less turns off the freshness check in loadPlaylist; createLoadIntent
     * always sends 0.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * These extras must name string-array resources; a missing extra yields 0, and getStringArray
     * then throws Resources.NotFoundException on the worker thread.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; savePlaylist separately
     * rejects a null or empty filename.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    // Shared preferences holding the last status.
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Defaults: one day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Local Broadcast Manager.
    private LocalBroadcastManager broadcastManager;

    // Current overall playlist manager status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current working playlist loader and expander classes.
    private volatile Playlist.PlaylistLoader playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Once set by a CANCEL, nothing in this class resets it; LOAD and EXPAND check it.
     */
    private volatile boolean cancelled = false;

    // Current Playlist which is loaded and expanded.
    private static Playlist currentPlaylist = null;

    // Static setter/getter methods for currentPlaylist.
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * The name given to super becomes the name of the worker thread.
     */
    public Audio41236_PlaylistManager() { super("Audio41236_PlaylistManager"); }

    @Override
    public void onCreate()
    {
        // Called once when the service is first created.
        super.onCreate();
        // All broadcasts go through this manager, so it must exist before onHandleIntent runs,
        // which onCreate guarantees.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If this Service is being destroyed while loading or expanding a playlist,
        // then stop that with a CANCEL. A running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // A load that is running or pending is stopped by switching its cancel policy, not by
            // a method call; this is skipped while status is SAVING so that a save through the
            // same loader field can finish.
            if (playlistStore != null &&
                    (playlistStore.isRunning() || playlistStore.isPending())) {
                playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the current status is.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        // Call the superclass onDestroy and clean up.
        super.onDestroy();
    }

    /**
     * Runs on the main thread before queueing, so a CANCEL reaches the loader and expander while
     * onHandleIntent may still be busy with them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called for each call to startService.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) playlistStore.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                if (playlistExpander != null) playlistExpander.cancel();
                // The service stops while intents other than this one may still be waiting.
                stopSelf(); // initiate the call to onDestroy
            }
        }
        // The superclass queues the intent, including CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();

            // Handle LOAD.
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Try to load the local playlist.
                Intent broadcastIntent = null;
                Playlist loadedPlaylist = null;
                boolean loadSuccess = false;
                // A null or empty filename gives ERROR_LOADING; with null, the error broadcast has
                // no filename extra.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    loadSuccess = loadedPlaylist != null;
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Special case. If cancelled, replace broadcastIntent.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This check comes after loadPlaylist returns, so a cancelled load has already
                    // run to completion and may already have updated AudioService; only the
                    // broadcast is replaced by a CANCELLED_LOADING error.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Broadcast status of the load and update the static class variable if load was successful.
                if (loadSuccess) {
                    // On success the loaded playlist becomes the current playlist before the
                    // broadcast, so receivers can read it through getCurrentPlaylist.
                    if (loadedPlaylist != null && loadedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the currentPlaylist static class member.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    }
                } else {
                    // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader reported failure without
                    // throwing.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                }

                if (broadcastIntent != null) {
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            // Handle EXPAND.
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Intent broadcastIntent = null;
                Playlist expandedPlaylist = null;

                // Get the source playlist for expanding.
                Playlist sourcePlaylist = currentPlaylist;
                // EXPAND works only on a playlist already set by LOAD or setCurrentPlaylist.
                if (sourcePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // equals with a null filename is false, so a missing filename still passes this
                // test; savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Special case. If cancelled, replace expandedPlaylist.
                if (cancelled) {
                    // A CANCEL received before expansion starts skips the work entirely and
                    // reports the source playlist id.
                    expandedPlaylist = null;
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {

                    // Expand the playlist.
                    if (sourcePlaylist != null) {
                        // Expand the stored playlist.
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding, so a CANCEL arriving on the
                            // main thread can reach this expander mid-run.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {

                                // Get the resources given to expand this playlist.
                                final String[] fileList = res.getStringArray(filesResId);
                                final String[] titlesList = res.getStringArray(titlesResId);
                                final String[] descriptionsList = res.getStringArray(descriptionsResId);
                                final String[] trackTypesList = res.getStringArray(trackTypesResId);

                                // Expand the playlist.
                                playlistExpander.path = sourcePlaylist.folder;
                                // The folder and source fields are copied from the source; id and
                                // title go to the constructor.
                                playlistExpander.url = sourcePlaylist.url;
                                // The expander gets the source's folder as path, plus its url,
                                // basePath and fileName.
                                playlistExpander.basePath = sourcePlaylist.basePath;
                                playlistExpander.fileName = sourcePlaylist.fileName;
                                // The four arrays are passed together to expand, and build turns
                                // the result into the new playlist.
                                expandedPlaylist = playlistExpander.expand(
                                        fileList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }
                }

                // Special case. If cancelled, replace broadcastIntent.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // A cancel during expansion discards any result, leaving currentPlaylist as
                    // the unexpanded source.
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }

                // Set status and current playlist if expansion was successful.
                if (expandedPlaylist != null) {
                    // AudioService is told about the expanded playlist before the broadcast and
                    // before currentPlaylist is replaced.
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService playlist needs updating.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // Broadcast and set currentPlaylist.
                    if (expandedPlaylist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the currentPlaylist static class member.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Save the playlist.
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                } else {
                    // Reached when resources or the expander were unavailable, or build returned
                    // null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                }
            }

            // Handle SAVE.
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever is current; a null playlist or a missing filename ends in
                // ERROR_SAVING through savePlaylist.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and is fresh; in
     * every other case it returns null after setting a status that explains why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Try to load the playlist store. Return null if not loaded.
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) return null;
        try {
            // Load the playlist.
            long currentTimeMillis = System.currentTimeMillis();
            // The current time is taken just before this call, so the time the load takes is not
            // counted toward the playlist's age.
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                return null;
            }
            // Check age.
            long loadAge = currentTimeMillis - playlistStore.timestamp;
            // With maxAge 86400000 and a stored timestamp 1000 ms before the load began, loadAge
            // is 1000 and the playlist is fresh; a timestamp in the future gives a negative age
            // and counts as stale, unless maxAge is 0 or less.
            if (maxAgeMillis <= 0 || (loadAge >= 0 && loadAge <= maxAgeMillis)) {
                // Load was successful and not stale.
                loadedPlaylist = playlistStore.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // Update AudioService with the loaded playlist.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else {
                updateStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) { updateStatus(PlaylistStatus.NOT_FOUND); }
        catch (IOException e) { e.printStackTrace(); updateStatus(PlaylistStatus.ERROR_LOADING); }
        // Null for a stale, missing, unreadable, cancelled or failed load.
        return loadedPlaylist;
    }

    /**
     * Builds a new loader from the playlist, replacing playlistStore, and writes it to the named
     * file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set here as well because the EXPAND path calls this method directly, without passing
            // through the SAVE branch.
            updateStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Success returns early; every other path falls through to the error report below.
                return;
            } catch (IOException e) { e.printStackTrace(); }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException from save.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The parameter shadows the field, so the assignment uses this; commit writes synchronously,
     * so the stored status is current before any broadcast that follows. Mode 0 is MODE_PRIVATE.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String status_name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(status_name);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * Each of these helpers reads the stored preference once and compares it against the named
     * states.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) return true;
        return false;
    }

    /**
     * A max age of 0 disables the staleness check, so a stored playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio41236_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Reads the status field, which is why every caller updates the status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Lets other classes build action strings that match the constants above.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
