/*
 * Runs playlist loading, expanding and saving as queued background work, reports each outcome
 * through local broadcasts, and writes a status name to private shared preferences so other
 * components can poll it through the static status helpers. A load reads a stored playlist with
 * Playlist.PlaylistLoader, accepts it only if it is recent enough, and publishes it as the shared
 * current playlist. An expand takes that current playlist as a skeleton, fills it from four
 * string-array resources, hands the result to AudioService and may then save it. Cancel intents
 * are handled at once in onStartCommand, which sets a flag and cancels the active loader or
 * expander; the worker thread checks these afterwards, which is why those fields are volatile.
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

public class Audio337457_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value passed to setStatus; broadcastError puts its name into every error
     * broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and by each save, so during a save it is the object writing the file.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing in this class clears the flag, so once set it affects every later intent handled by
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives a single service instance; successful loads and expands replace it,
     * while expand and save read it.
     */
    private static Playlist currentPlaylist = null;

    public Audio337457_PlaylistManager() {
        super("Audio337457_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();

        // Get local broadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left running; the
        // expander is cancelled in every state.
        if (status != PlaylistStatus.SAVING) {
            // Stop the PlaylistLoader
            if (loader != null)
                if (loader.isPending() || loader.isRunning())
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        // Stop the PlaylistExpander
        if (expander != null)
            if (expander.isPending() || expander.isRunning())
                expander.cancel();

        super.onDestroy();
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect without
     * waiting behind the work it is meant to stop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            if (Audio337457_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                // Stop the PlaylistLoader
                if (loader != null)
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;

                // Stop the PlaylistExpander
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }

        // The cancel intent is still handed to super, which queues it; onHandleIntent then takes
        // no action for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // With no extra the limit is one day; createLoadIntent passes 0, which turns the
                // age check off.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MILLISECS_PER_DAY); // default maximum age: one day
                // broadcastError omits a null filename, so a missing name sends no FILENAME extra,
                // while an empty one sends the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age_millisecs);

                // Cancellation is checked before the result, so a playlist that finished loading
                // is still dropped and the FRESH status is overwritten with CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // Broadcast the loaded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before sending, so receivers calling
                        // getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, or still LOADING when the loader reported failure.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taking one snapshot keeps the skeleton fixed even if setCurrentPlaylist is
                // called while this intent runs.
                Playlist skeleton = currentPlaylist;
                if (skeleton == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String skeleton_playlist_id = skeleton.id;
                // Each id defaults to 0, which is not a valid resource id, so callers must supply
                // all four for getStringArray to succeed.
                final int files_res = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                final int titles_res = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                final int descriptions_res = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                final int types_res = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // A null filename passes this check, so with the flag set savePlaylist still runs,
                // rejects the name and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeleton.id);
                    return;
                } else if (skeleton != null) {
                    Resources res = getResources();
                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(skeleton.id, skeleton.title);
                        if (this.expander != null) {
                            String[] files = res.getStringArray(files_res);
                            String[] titles = res.getStringArray(titles_res);
                            String[] descriptions = res.getStringArray(descriptions_res);
                            String[] types = res.getStringArray(types_res);
                            // Rejoin static and dynamic Playlist data
                            this.expander.path = skeleton.folder;
                            this.expander.url = skeleton.url;
                            this.expander.basePath = skeleton.basePath;
                            this.expander.fileName = skeleton.fileName;
                            playlist = this.expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, skeleton_playlist_id);
                } else if (playlist != null) {
                    // Status becomes EXPANDED before AudioService is told, so a status query made
                    // from that callback already reports it.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist here.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        // Broadcast the expanded playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later save intent writes the
                        // expanded version, not the skeleton.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving comes after the broadcast, so the status moves on from EXPANDED to
                    // SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, skeleton_playlist_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Returns the playlist only when it loads and is fresh. Age is now minus the loader's
     * timestamp; for example, with the one-day limit of 86400000 ms, a file stamped two days
     * earlier has age 172800000, exceeds the limit and yields STALE and null. A negative age also
     * counts as stale unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
            try {
                // The time is taken before reading, so time spent loading does not add to the
                // computed age.
                final long now = System.currentTimeMillis();

                // Load
                loader.load(this, filename);

                // These exits return null without touching the status, which stays LOADING.
                if (loader.isCancelled() || loader.hasFailed())
                    return null;

                // Determine age
                long age = (now - loader.timestamp);

                if (max_age_millisecs <= 0L || (age >= 0L && age <= max_age_millisecs)) {
                    // Build the playlist
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService hears only about fresh playlists, and hears about them before
                    // the loaded broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so this handler must stay
                // first for NOT_FOUND to be reported.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader, which becomes the loader field. Success returns early.
     * Invalid input or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast an intent after saving the playlist
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here skips the error reporting below.
                return; // normal exit point
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so by the time any following broadcast is sent, getStatus
     * already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Write the status to prefs
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefs_editor = prefs.edit();
            if (prefs_editor != null) {
                prefs_editor.putString("STATUS", status.name());
                prefs_editor.commit();
            }
        }
    }

    /**
     * Yields UNKNOWN until a status has been stored. In this class only setStatus writes the key,
     * using a constant's name, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Default to UNKNOWN
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the saved status from prefs
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, not the field, so they work from any context without a
     * running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A limit of 0 takes the max_age_millisecs <= 0 branch in loadPlaylist, so a stored playlist
     * is accepted whatever its age.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio337457_PlaylistManager.class);

        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L); // 0L == no age limit

        return intent;
    }

    /**
     * The status is read from the field at send time, so callers set it first; null arguments
     * leave out their extras.
     */
    private void broadcastError(String filename, String skeleton_playlist_id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        if (skeleton_playlist_id != null)
            broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", skeleton_playlist_id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Actions and broadcast names start with this prefix, but extras use EXTRA_PREFIX, which is a
     * separate string and not derived from it.
     */
    private static final String PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager.";

    // Name of the prefs file holding the status
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337457.PlaylistManager";

    // Intents for this class
    private static final String ACTION_LOAD = PREFIX + "action.LOAD",
            ACTION_EXPAND = PREFIX + "action.EXPAND",
            ACTION_SAVE = PREFIX + "action.SAVE",
            ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Extras and broadcasts
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.",
            BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * 24 × 60 × 60 × 1000 = 86400000 milliseconds.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Accessor to retrieve the intent action prefix for broadcasts.
     */
    public static String getActionPrefix() {
        // Broadcast actions are this prefix plus "broadcast." and a name such as PLAYLIST_LOADED,
        // so receivers build their filters from it.
        return PREFIX;
    }
}
