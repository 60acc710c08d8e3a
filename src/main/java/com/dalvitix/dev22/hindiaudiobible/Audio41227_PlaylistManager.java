/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A successful load or expand replaces the static
 * currentPlaylist. Expanding works on that playlist, so a load must succeed first. Each step
 * writes its status both to a volatile field and to SharedPreferences, so other components can
 * poll it through getStatus. Cancel requests are handled on the main thread in onStartCommand and
 * flip flags that the worker checks after each long step.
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

public class Audio41227_PlaylistManager extends IntentService {

// CONSTANTS

    private static final String ACTION_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.";

    private static final String EXTRA_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";

    /**
     * SharedPreferences file that holds the last status under the key "STATUS"; written by
     * setStatus and read by the static getStatus helpers.
     */
    private static final String PREFS_NAME =
            "com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager";

    // one day
    private static final long PLAYLIST_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

    // input actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // output actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // input extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * A value of 0 or less accepts a saved playlist of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each of the four resource ids must name a string array; a missing extra reads as 0, which
     * getStringArray cannot resolve.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // output extras
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


// FIELDS

    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so every later load or expand handled by
     * this same instance reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so main-thread callbacks can cancel the work in progress; loader is replaced
     * on every load and every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;


// CONSTRUCTOR

    public Audio41227_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio41227_PlaylistManager");
    }



// PUBLIC QUERIES


    public static String getActionPrefix() {
        // Lets receivers build action strings that match the ones this service uses.
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio41227_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }



// INHERITED METHODS

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast, because every path in onHandleIntent sends through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // make sure we don't abort a save because the UI gets killed
        if (status != PlaylistStatus.SAVING) {

            // abort any active loading
            if (loader != null &&
                    (loader.isRunning() || loader.isPending())) {
                // Loads are stopped by changing the loader's policy, not by a cancel call;
                // loadPlaylist then sees isCancelled.
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }

        // abort any active expanding
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the intent that is running.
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
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        PLAYLIST_MAX_AGE_MILLISECS_DEFAULT);
                // An empty or missing filename stops the request before any loader is made, and
                // the error broadcast then carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves it at
                // LOADING when the loader reports failure without throwing.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                // Checked after loading finishes, so a cancel throws away even a playlist that
                // loaded fine. An expander cancelled by an earlier expand also counts here.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;

                } else if (loadedPlaylist != null) {
                    // broadcast that the playlist was loaded
                    if (loadedPlaylist != null) {
                        // Stored as current only on this path, so stale or failed loads keep the
                        // previous playlist.
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        outputIntent.putExtra(EXTRA_FILENAME, filename);
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(outputIntent);
                    }

                } else {
                    // broadcast that the playlist was not loaded for some reason
                    final Intent outputIntent = new Intent();
                    // The status extra explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or
                    // LOADING when the loader failed quietly.
                    outputIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    outputIntent.putExtra(EXTRA_STATUS, status.name());
                    outputIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(outputIntent);
                }


            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local so a concurrent setCurrentPlaylist cannot change the playlist
                // partway through.
                final Playlist startingPlaylist = currentPlaylist;
                if (startingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist expandedPlaylist = null;
                final String playlistId = startingPlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                    return;

                } else if (startingPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel the
                        // expansion.
                        expander =
                                new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.title);

                        if (expander != null) {
                            // read the expansion resources
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // set the base directories we want to use
                            expander.path = startingPlaylist.folder;
                            expander.url = startingPlaylist.url;
                            expander.basePath = startingPlaylist.basePath;
                            expander.fileName = startingPlaylist.fileName;

                            // expand the playlist
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation during expand() wins over any result that was built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // broadcast that the playlist was expanded
                    if (expandedPlaylist != null) {
                        final Intent outputIntent = new Intent();
                        outputIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // already see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        outputIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(outputIntent);
                    }

                    // Moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else {
                    // Reached when resources were null or build() returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }


            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING first keeps onDestroy from cancelling the loader; a null
                // currentPlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // save the current playlist
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }



// PRIVATE

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns a playlist only when it loaded and is fresh enough; in every other case it
        // returns null and records why in status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the age is measured from when the request started, not
                // from when the file was read.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel or quiet failure the status is left unchanged for the caller to
                // inspect.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 1000, now 5000 gives an age of 4000, which is fresh under
                    // the one-day default of 86400000. A timestamp later than now gives a negative
                    // age, which counts as stale unless the limit is 0 or less.
                    final long playlistAge = currentTimeMillis - loader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                            (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent makes it
                        // current.
                        AudioService.onPlaylistLoaded(playlist);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // playlist stays null
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                // playlist stays null
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Saves only when both the playlist and the filename are present; every other outcome,
     * including an IOException, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // save the playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // broadcast that the playlist was saved
                final Intent outputIntent = new Intent();
                outputIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
                outputIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(outputIntent);
                // Skips the error path that follows.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Uses commit rather than apply so the stored value is already on disk when other components
     * call getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status was ever written. Values are stored with name(), so renaming
     * an enum constant would make valueOf throw on an old value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Reads the persisted status, so it works from any component even after the service has
     * stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }


    /**
     * A max age of 0 makes the load accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio41227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * The current status is always included; filename and playlist id are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent outputIntent = new Intent();
        outputIntent.setAction(BROADCAST_ERROR);
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outputIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            outputIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            outputIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(outputIntent);
    }
}
