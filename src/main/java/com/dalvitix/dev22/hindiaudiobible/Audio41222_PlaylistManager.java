/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, reports each
 * outcome by local broadcast, and keeps the latest playlist in a static field that other
 * components read. onHandleIntent dispatches on the intent action. Load reads a file through a
 * PlaylistLoader and checks its age. Expand builds a larger playlist from four string-array
 * resources through a PlaylistExpander. Save writes the current playlist through a loader. Each
 * status change is kept in a volatile field and in private SharedPreferences, and a cancel request
 * is handled on the main thread in onStartCommand by flagging the worker and the active loader or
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio41222_PlaylistManager extends IntentService {

    /**
     * Actions, including the broadcast actions sent below, share ACTION_PREFIX, while extras use
     * the different EXTRA_PREFIX; receivers must match these exact strings.
     */
    private static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Public because receivers read these from the broadcasts this service sends; EXTRA_STATUS
     * carries a PlaylistStatus name.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Default maximum age of a loaded playlist: one day.
    private static final long REFRESH_PLAYLIST_MILLISECS = 86400000L;

    /**
     * @return The action name prefix for
     * {@link Audio41222_PlaylistManager} actions.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static so the loaded or expanded playlist outlives each service instance, which
     * IntentService stops once its queue is empty; the worker thread writes it and other
     * components read it without locking.
     */
    private static Playlist currentPlaylist = null;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so once set it also affects later load and expand requests handled by
     * this instance.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the object
     * the worker thread is using; savePlaylist also replaces loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the value setStatus stores in SharedPreferences; the broadcasts read it for their
     * status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio41222_PlaylistManager() {
        super("Audio41222_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every send path below uses it; broadcasts stay inside the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is not switched to CANCEL, so a write in progress is left
        // to finish when the service is destroyed; an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // loader or expander at once instead of waiting behind the current request; the cancel
        // intent is still passed to the superclass, and onHandleIntent treats it as a no-op.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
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

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is validated, so the stored status reads
                // LOADING for the whole request, including the empty-filename failure.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, REFRESH_PLAYLIST_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so even a fully loaded playlist is
                // discarded and reported as CANCELLED_LOADING if a cancel arrived meanwhile.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees it.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when loadPlaylist returns null without a cancel; the status extra
                    // tells why, such as STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the loader reported failure without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the current playlist, so a successful load must come before
                // it.
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;
                // All four resource ids must be supplied; a missing one defaults to 0, which is
                // not a valid resource id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag and a filename other than the empty
                // string; a null filename passes this test, but savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander is stored in the field before expanding so a cancel from
                        // the main thread can reach it mid-run; it takes the old playlist's title,
                        // folder, url and base path, and expand followed by build returns the new
                        // playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.title = oldPlaylist.title;
                            expander.path = oldPlaylist.folder;
                            expander.url = oldPlaylist.url;
                            expander.basePath = oldPlaylist.basePath;
                            newPlaylist = expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // As with loading, a cancel outranks a built playlist: the result is dropped and
                // CANCELLED_EXPANDING is broadcast with the old playlist id.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist, before it becomes current.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(newPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // This runs after the EXPANDED broadcast, and savePlaylist moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, or with no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ; // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * The new loader goes into the field before loading starts, so onStartCommand and onDestroy
     * can change its cancel policy while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        return loadPlaylist(loader, filename, maxAgeMillis);
    }

    private Playlist loadPlaylist(Playlist.PlaylistLoader loader, String filename, long maxAgeMillis) {
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                } else {
                    long diff = now - loader.timestamp;
                    // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
                    // diff exceeds the limit, so the status is STALE and null is returned. A
                    // timestamp in the future (diff below 0) is also stale, and maxAgeMillis of 0
                    // or less skips the check.
                    if (maxAgeMillis > 0 && (diff < 0l || diff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation and makes the playlist current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null or empty filename, or an IOException while saving all fall
        // through to ERROR_SAVING and an error broadcast; only success returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader for writing and stored in the field, and because
            // status is SAVING, onDestroy leaves this loader running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio41222.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so a getStatus call from another component sees the new
        // value once this returns.
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until some status has been stored. The stored value is the last one written
     * by any instance, so it outlives the service. valueOf throws IllegalArgumentException for a
     * name not in the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            final String name = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can use them
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds the intent a caller starts this service with; the max age of 0 means a loaded file is
     * accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio41222_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Every error broadcast carries the current status name so receivers can tell which step
     * failed. The filename and playlist id are added only when given: load and save errors pass
     * the filename, and expand errors pass the old playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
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
}
