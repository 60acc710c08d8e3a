/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist, rejects it as
 * stale when it is older than the allowed age, and keeps the result in the static currentPlaylist.
 * An expand builds a fuller playlist from four resource string arrays, starting from that stored
 * playlist; it can then save the result, and it replaces the static reference. Every step writes a
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so the static
 * getStatus helpers can be queried from other components without a service instance. A cancel
 * request is acted on at once on the main thread: it flags this instance, sets the loader's cancel
 * policy and cancels the expander.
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

public class Audio337435_PlaylistManager extends IntentService {

    // Actions this IntentService can perform
    public static final String ACTION_LOAD =
            Audio337435_PlaylistManager.getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            Audio337435_PlaylistManager.getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            Audio337435_PlaylistManager.getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            Audio337435_PlaylistManager.getActionPrefix() + "action.CANCEL";

    // Event broadcast string constants
    public static final String PLAYLIST_LOADED_EVENT =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_EVENT =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_EVENT =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_EVENT =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_EVENT =
            getActionPrefix() + "broadcast.ERROR";

    // Intent extra keys
    public static final String EXTRA_FILENAME =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";

    // Android SharedPreferences constants
    public static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Prefix of every action and event name above, so receivers must register for the full
     * prefixed strings.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager.";
    }

    /**
     * Static so it outlives this service instance and can be read by receivers through
     * getCurrentPlaylist(). It is set after a successful load or expand, and ACTION_EXPAND and
     * ACTION_SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Once set it stays set for the rest of this instance's life, so later queued commands on it
     * also see a cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds whichever loader ran last, for loading or for saving; onDestroy and the cancel path
     * act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    public Audio337435_PlaylistManager() {
        super("Audio337435_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only inside this app's process, and every event below is
        // sent through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        // Unlike the loader, an expander that is pending or running is cancelled whatever the
        // status.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    // This method is called once per startService call.
    // If commands are received in quick succession, they will be queued and
    // will complete in order. To interrupt a running operation, call
    // startService with an ACTION_CANCEL Intent, which is handled here at once
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set cancelled flag, cancel Loader and Expander
            cancelled = true;
            if (loader != null)
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            if (expander != null)
                expander.cancel();
            // stopSelf() with no start id asks the service to stop regardless of intents still
            // queued, which leads to onDestroy.
            stopSelf();
        }
        // The cancel intent is still passed on and queued by the superclass; onHandleIntent then
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // The default age is 24*60*60*1000 = 86,400,000 ms, one day. createLoadIntent
                // passes 0 instead, which turns the staleness check off.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns null for stale, missing, failed or cancelled loads, and status then
                    // tells which of these happened.
                    Playlist p = loadPlaylist(fileName, maxAgeMillisecs);
                    // Load could be canceled by a quick subsequent call to
                    // startService, or properly via cancel method stopping
                    // the loader/expander and the service
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (p != null) {
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_LOADED_EVENT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep a static reference so receivers can fetch
                            // the playlist from here
                            currentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcaster.sendBroadcast(i);
                        } else {
                            // The NOT_LOADED event carries the status name, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell those cases apart.
                            Intent i = new Intent();
                            i.setAction(PLAYLIST_NOT_LOADED_EVENT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_STATUS, status.name());
                            i.putExtra(EXTRA_FILENAME, fileName);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error event carries CANCELLED_LOADING, which replaces the LOADING
                        // status left behind by a loader that stopped mid-run.
                        broadcastError(fileName, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local so that a later change to the static field does not affect
                // this expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    // Nothing has been loaded that could be expanded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist;
                final String playlistId = playlist.id;
                // Missing ids default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so callers must pass all four array ids.
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // An empty filename disables saving but a null one does not: with null, save
                // depends on the extra alone, and savePlaylist then rejects the null and reports
                // ERROR_SAVING.
                final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Playlist could be canceled by a quick subsequent call to
                // startService, or properly via cancel method calling the
                // Expander's cancel method and stopping the service
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else {
                    final Resources res = getResources();
                    if (res == null)
                        expandedPlaylist = null;
                    else {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        if (expander == null)
                            expandedPlaylist = null;
                        else {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(
                                    titlesResId);
                            String[] descriptions = res.getStringArray(
                                    descriptionsResId);
                            String[] trackTypes = res.getStringArray(
                                    trackTypesResId);
                            do {
                                // Carry the playlist-wide settings over to the expander
                                expander.path = playlist.folder;
                                expander.url = playlist.url;
                                expander.basePath = playlist.basePath;
                                expander.fileName = playlist.fileName;
                                expandedPlaylist = expander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            } while (false);
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expander reports
                // CANCELLED_EXPANDING even if it did produce a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the broadcast goes out
                    // and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED_EVENT);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Keep a static reference so receivers can fetch
                        // the playlist from here
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving moves status from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, and sends its own event after PLAYLIST_EXPANDED_EVENT.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point; a null playlist or a null or
                // empty filename ends in ERROR_SAVING and an error event.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads fileName through a new PlaylistLoader and returns a Playlist only when the load
     * succeeds and is fresh enough. Every other outcome returns null and leaves the reason in
     * status.
     */
    private Playlist loadPlaylist(String fileName,
            long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so age is measured against the request time.
                // For example, with maxAge 86,400,000 a playlist stamped 90,000,000 ms earlier is
                // STALE; a timestamp in the future gives a negative age and is also STALE; maxAge
                // 0 accepts any age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Writes playlist to filename with a loader built from it and then sends PLAYLIST_SAVED_EVENT.
     * A null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING
     * and an error event.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader field lets onDestroy see this save, and while status is
            // SAVING it leaves the loader's cancel policy alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(PLAYLIST_SAVED_EVENT);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so the static queries below can read it
        SharedPreferences preferences = getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call from another component right
                // after this sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status that setStatus persisted in the same preferences file, or returns UNKNOWN
     * if nothing was stored. valueOf throws IllegalArgumentException for a stored name that is not
     * a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref;
        pref = context.getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.Audio337435.PlaylistManager",
                android.content.Context.MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_PLAYLIST_STATUS)) {
            String statusName = pref.getString(KEY_PLAYLIST_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * These helpers read only the persisted value, so any ContextWrapper of this app, such as an
     * Activity, can call them without holding a reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with max age 0, so the loaded
     * playlist is never rejected as stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio337435_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, ((long)0));
        return i;
    }

    /**
     * Sends ERROR_EVENT with the current status name, so callers set the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR_EVENT);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }

}
