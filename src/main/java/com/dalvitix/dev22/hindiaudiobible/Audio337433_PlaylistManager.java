/*
 * Loads a playlist file, expands the current playlist from four string-array resources and saves a
 * playlist, reporting each outcome through local broadcasts. A successful load or expand goes into
 * the static currentPlaylist, which EXPAND and SAVE read, so a LOAD has to succeed first. Each
 * step writes a PlaylistStatus both to a volatile field and to SharedPreferences, where the static
 * getStatus helpers read it. CANCEL sets the cancelled flag and flags the loader and expander, and
 * the worker checks them after the work returns. AudioService is told of loads and expansions
 * before the broadcasts go out.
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
 * Runs LOAD, EXPAND and SAVE one at a time on a single worker thread. CANCEL is handled in
 * onStartCommand on the main thread, because a queued CANCEL would only reach onHandleIntent after
 * the running job had finished.
 */
public class Audio337433_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onStartCommand and onHandleIntent; each one is the string from
     * getActionPrefix followed by action and the short name.
     */
    public static class Action {
        public static final String LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.LOAD";
        public static final String SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.SAVE";
        public static final String EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.EXPAND";
        public static final String CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.CANCEL";
    }

    /**
     * PLAYLIST_LOADED carries FILENAME and PLAYLIST_ID, PLAYLIST_NOT_LOADED carries STATUS and
     * FILENAME, PLAYLIST_EXPANDED carries PLAYLIST_ID and PLAYLIST_SAVED carries FILENAME; ERROR
     * is built by broadcastError.
     */
    public static class Broadcast {
        public static final String ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.ERROR";
        public static final String PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_SAVED";
    }

    /**
     * Keys for request and broadcast extras. FILENAME and STATUS are used in both directions,
     * MAX_AGE_MILLISECS is read by LOAD, and the four resource-ID keys and SAVE_AFTER_EXPANDING
     * are read by EXPAND.
     */
    public static class Extra {
        public static final String FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        public static final String PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
        public static final String FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    }

    /**
     * Static, so it outlives this service instance. It is replaced only after a successful load or
     * expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Replaces the shared playlist directly, with no status change and no broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called; the service sets it
     * before sending the matching broadcast.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set in onCreate. Every broadcast goes through this LocalBroadcastManager, so it reaches only
     * receivers registered with it in this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status is also written to SharedPreferences, so getStatus can read it from other
     * components while this service is not running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Volatile because it is set on the main thread and read on the worker thread. It is never
     * cleared, so every later LOAD or EXPAND handled by this instance reports cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Replaced for each load or save, so CANCEL and onDestroy always reach the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set for each EXPAND and never cleared, so onStartCommand and onDestroy can cancel the
     * expansion in progress.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     */
    public Audio337433_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio337433_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader holds the save in progress. It is left to run rather than being
        // marked cancelled.
        if ((status != PlaylistStatus.SAVING)
            && loader != null
            && (loader.isPending() || loader.isRunning())) {
            // A loader is cancelled by setting its cancelPolicy rather than by a method call.
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if (expander != null
            && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // IntentService's onDestroy quits the worker looper, so the flags are set before it runs.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Flags the running loader and expander directly; the worker thread checks them after
            // the work returns. stopSelf() also stops handling of intents still waiting in the
            // queue.
            if (Action.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Either one may still be null if this instance has not started that kind of job;
                // the cancelled flag alone then covers later jobs.
                if (loader != null) {
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time, so the jobs never overlap on
        // status, loader or expander.
        if (intent != null) {
            // Exactly one branch runs per intent; a null or unknown action is ignored.
            final String action = intent.getAction();
            if (Action.LOAD.equals(action)) {
                // Written first, so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // Defaults to 86400000 ms (24 h). Zero or a negative value disables the staleness
                // check.
                final long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
                // An empty filename is still sent as the FILENAME extra; a null filename is left
                // out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // When filename is null, the error carries only STATUS.
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation may arrive while the load runs, so it is checked only after the
                    // load returns. A cancelled expander left over from an earlier EXPAND also
                    // counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // No status is set here, because loadPlaylist has already set FRESH.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Broadcast.PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(Extra.FILENAME, filename);
                            broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING. If the
                        // loader fails without an exception, STATUS is still LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Extra.STATUS, status.name());
                        broadcastIntent.putExtra(Extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (Action.EXPAND.equals(action)) {
                // Status stays EXPANDING until the expansion returns. It then becomes
                // CANCELLED_EXPANDING, EXPANDED or ERROR_EXPANDING, and after EXPANDED it can move
                // on to SAVING.
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot, so a reassignment during expansion does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    // Kept so that the cancel and error broadcasts below can name the source
                    // playlist.
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // All four resource IDs are required. The default of 0 makes getStringArray
                    // throw Resources.NotFoundException, which is not caught here.
                    final int filesResId = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                    // A null FILENAME passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                            !"".equals(intent.getStringExtra(Extra.FILENAME))) &&
                            intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
                    final String filename = intent.getStringExtra(Extra.FILENAME);
                    // A CANCEL received before this point stops the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the work starts, so a CANCEL that arrives
                            // meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] fileStrings = resources.getStringArray(filesResId);
                                final String[] titleStrings = resources.getStringArray(titlesResId);
                                final String[] descStrings = resources.getStringArray(descriptionsResId);
                                final String[] typeStrings = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits these fields from the source
                                // playlist.
                                expander.basePath = sourcePlaylist.basePath;
                                expander.path = sourcePlaylist.folder;
                                expander.url = sourcePlaylist.url;
                                expander.fileName = sourcePlaylist.fileName;
                                playlist = expander.expand(fileStrings, titleStrings, descStrings, typeStrings).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand is caught here, and the expanded
                    // playlist, if any, is discarded without being stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        // A null result from build() is reported as ERROR_EXPANDING with the
                        // source playlist's id.
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before currentPlaylist is
                            // replaced.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs after the EXPANDED broadcast. It moves status on to
                            // SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // EXPAND needs a current playlist, so a LOAD must succeed first. This error
                    // carries neither FILENAME nor PLAYLIST_ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Action.SAVE.equals(action)) {
                // Unlike the LOAD and EXPAND branches, this branch never reads the cancelled flag.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Extra.FILENAME);
                // Saves whatever is current. A null playlist leads to ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (Action.CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, failed or cancelled; status
     * records which. The playlist is returned only when it is fresh.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Assigned to the field before loading, so CANCEL and onDestroy can flag it while the load
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from when the request started.
                final long now = System.currentTimeMillis();
                // A cancelled or failed load sets no status here and returns null; the caller
                // tells these cases apart by checking the cancel flags.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long timeSinceLastUpdate = now - loader.timestamp;
                    // A timestamp in the future also counts as stale. Example: with a maxAge of
                    // 86400000, a timestamp 25 h old gives an age of 90000000, which is STALE.
                    if (maxAgeMillisecs > 0 && (timeSinceLastUpdate < 0 || timeSinceLastUpdate > maxAgeMillisecs)) {
                        // Reached only when maxAgeMillisecs is positive; createLoadIntent sends 0,
                        // so its loads never end here.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // toPlaylist runs only for a fresh load, and FRESH is set after it
                        // returns.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the LOADED broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                // FileNotFoundException is a subclass of IOException, so this catch has to stay
                // before the general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                // The stack trace goes to standard error; callers learn of the failure only
                // through ERROR_LOADING.
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure, including a null playlist or an empty or null filename, ends in ERROR_SAVING
     * and an error broadcast. Success returns early to skip that.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again because EXPAND also reaches this method.
            setStatus(PlaylistStatus.SAVING);
            // The field now holds a loader that wraps the playlist, so CANCEL reaches the save
            // rather than an earlier load, while onDestroy leaves it alone because status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Broadcast.PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(Extra.FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException ioException) {
                // No status is set in this catch; control falls through to ERROR_SAVING below.
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The preferences name and the "STATUS" key must match getStatus. commit() writes
     * synchronously on the calling thread.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, so a broadcastError straight after reads the new status.
        this.status = status;
        final String PLAYLIST_MANAGER = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager";
        final SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                // Stored as the enum constant's name, which getStatus parses with valueOf.
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. valueOf throws IllegalArgumentException if the
     * stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final String PLAYLIST_MANAGER = "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager";
        final SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            // The default given to getString never applies, because contains() has already been
            // checked.
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each call reads SharedPreferences afresh through getStatus, so the answer reflects the last
     * setStatus from any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True throughout an EXPAND that has SAVE_AFTER_EXPANDING set, since status goes from
     * EXPANDING through EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so a stored playlist is used whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent with action LOAD and no data URI, addressed to this service.
        final Intent intent = new Intent(
                Action.LOAD,
                null,
                context,
                Audio337433_PlaylistManager.class);
        intent.putExtra(Extra.FILENAME, filename);
        // The value has to be a long: getLongExtra does not read an int extra and would fall back
        // to its 86400000 default.
        intent.putExtra(Extra.MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * STATUS is always present. FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Broadcast.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so setStatus has to come before every call.
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extra.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the Action and Broadcast names, but not the Extra names, which lack "Audio337433.".
     */
    public static String getActionPrefix() {
        // Appending action.LOAD or broadcast.ERROR to this string gives the matching constant.
        return "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.";
    }
}
