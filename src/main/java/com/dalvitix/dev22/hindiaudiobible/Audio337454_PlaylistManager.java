/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while a CANCEL request is acted on at once in onStartCommand on the main thread. Each step
 * writes a PlaylistStatus into shared preferences, so other components can read progress through
 * the static getStatus helpers without binding to the service. Results go out as local broadcasts.
 * A loaded or expanded playlist is stored in the static current-playlist slot, which later EXPAND
 * and SAVE requests read, so a playlist must be loaded or set before either of those can succeed.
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

/*
 * Background service that loads, expands and saves playlists. Its progress is
 * kept as a PlaylistStatus in the shared preferences and reported through
 * local broadcasts.
 */
public class Audio337454_PlaylistManager extends IntentService {

    public Audio337454_PlaylistManager() {
        super("Audio337454_PlaylistManager");
    }

    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy and onStartCommand
     * read state on the main thread. Its name is also copied into error and not-loaded broadcasts,
     * so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One field serves both loading and saving: loadPlaylist and savePlaylist each replace it with
     * a new loader, so it always refers to the most recent operation.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared in this class, so it stays true for the rest
     * of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives any one service instance and is shared with other classes
     * through the accessors below.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While status is SAVING the loader is left alone, so a save in progress is not asked to
        // stop when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here because IntentService queues intents behind the running one.
            // Waiting for onHandleIntent would only act after the current load or expand had
            // finished.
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
        // The CANCEL intent is still passed on and queued, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent. A value of 0, as createLoadIntent
                // sends, turns off the age check in loadPlaylist.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TTL_DAY);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation is checked after loading and wins even if a playlist was
                    // returned, so a late CANCEL still yields CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast_intent = new Intent();
                                broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                                broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast_intent);
                            }
                        } else {
                            // No playlist without cancellation: status holds what loadPlaylist
                            // left, such as STALE, NOT_FOUND or ERROR_LOADING. It stays LOADING if
                            // the loader failed without throwing. The status name lets receivers
                            // tell these apart.
                            final Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast_intent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // EXPAND works on the current playlist, so it needs an earlier successful LOAD or
                // a setCurrentPlaylist call.
                final Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlist_id = currentPlaylist.id;
                // The four resource ids name parallel string arrays and default to 0 when the
                // extra is missing, so callers must supply each one.
                final int files_res_id =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. For example, a null filename with
                // the flag true still saves, then savePlaylist rejects it and reports
                // ERROR_SAVING.
                final boolean save_after_expanding =
                    !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(files_res_id);
                            final String[] titles = resources.getStringArray(titles_res_id);
                            final String[] descriptions = resources.getStringArray(descriptions_res_id);
                            final String[] track_types = resources.getStringArray(track_types_res_id);
                            // The expander takes the current playlist's folder, url, base path and
                            // file name before expanding, alongside the id and title given to its
                            // constructor.
                            expander.path = currentPlaylist.folder;
                            expander.url = currentPlaylist.url;
                            expander.basePath = currentPlaylist.basePath;
                            expander.fileName = currentPlaylist.fileName;
                            // The four arrays are passed to expand, and build then produces the
                            // playlist used in the checks below.
                            playlist = expander.expand(
                                files, titles, descriptions, track_types)
                                .build();
                        }
                    }
                }
                // A CANCEL arriving during expand or build marks the expander as cancelled. That
                // takes precedence over a built playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current just
                    // below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the playlist becomes current before the broadcast is
                        // sent.
                        setCurrentPlaylist(playlist);
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast_intent);
                    }
                    // Saving runs only after the EXPANDED broadcast, so status then moves on to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (save_after_expanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Uses whatever playlist is current. A null playlist or a missing filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already acted on in onStartCommand, so the queued copy needs no work.
                ;
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, did not fail and is fresh enough.
     * Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or left at
     * LOADING. Only a fresh playlist is passed to AudioService.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long retrieval_moment = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age_milliseconds = retrieval_moment - loader.timestamp;
                    // Example: with a maximum age of 86400000 and a timestamp 25 hours old, the
                    // age is 90000000, which is greater, so the playlist is STALE. A negative age,
                    // meaning a timestamp later than now, is also treated as too old. A maximum of
                    // zero or less skips the check.
                    boolean too_old =
                        (max_age_milliseconds > 0) &&
                        ((age_milliseconds < 0) || (age_milliseconds > max_age_milliseconds));
                    if (too_old) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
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
     * Wraps the playlist in a new loader and writes it to the file. Success gives SAVED and a
     * saved broadcast. A missing playlist or filename, or an IOException, gives ERROR_SAVING and
     * an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean can_save = ((playlist != null) &&
                          (filename != null) && !"".equals(filename));
        if (can_save) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast_intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then persists the name with commit, which writes synchronously on the
     * calling worker thread. Readers of the preferences therefore see the new value once this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferences_editor = preferences.edit();
            if (preferences_editor != null) {
                preferences_editor.putString(PLAYLIST_STATUS, status.name());
                preferences_editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
     * if the stored text is not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = cw.getSharedPreferences(
            PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PLAYLIST_STATUS)) {
            String status_name = preferences.getString(PLAYLIST_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(status_name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a LOAD or EXPAND request is in its running phase. Any finished state, such as
     * FRESH or EXPANDED, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.LOADING) ||
                    (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Covers SAVING and EXPANDING. SAVED and ERROR_SAVING give false.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Builds an explicit LOAD intent for this service with a maximum age of 0, so the loaded
     * playlist is used however old its timestamp is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c,
                    com.dalvitix.dev22.hindiaudiobible.Audio337454_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return i;
    }

    /**
     * Reports the current status field, so callers set the status first. Filename and playlist id
     * extras are added only when non-null. For example, an EXPAND with no current playlist sends
     * neither.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * The trailing dot lets the action and broadcast names below be appended directly.
     */
    static public String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager.";
    }
    static private final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static private final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static private final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static private final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix.
     */
    static private final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    static private final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static private final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static private final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    static private final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";

    // Shared preferences file holding the persisted status (no trailing dot, unlike the action prefix).
    static private final String PREFERENCES_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337454.PlaylistManager";
    /**
     * Key within that preferences file under which the status name is stored.
     */
    static private final String PLAYLIST_STATUS = "STATUS";

    // The equivalent to natural milliseconds in a standard Earth solar day (rotation time).
    static final long EARTH_DAY = 86400000;
    /**
     * Default maximum age for LOAD requests that carry no max-age extra.
     */
    static final long TTL_DAY = EARTH_DAY;

    /**
     * Broadcast actions sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this app's process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

}
