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
 * Audio service responsible for playlist management. Playlists can be loaded, expanded, and saved on request.
 * <p/>
 * NOTE: This service is NOT thread-safe. It should be run in a single background thread. That's the
 * behavior of IntentService by default, and this service depends on IntentService to behave that
 * way. If this service needs to behave differently, add proper synchronization.
 * <p/>
 * The following broadcasts are sent:
 * 1. PLAYLIST_LOADED - when a playlist is loaded.
 * 2. PLAYLIST_NOT_LOADED - when a playlist file cannot be loaded. The reason (e.g. NOT_FOUND, STALE
 *    or ERROR_LOADING) is sent as the status.
 * 3. PLAYLIST_EXPANDED - when a playlist is expanded.
 * 4. PLAYLIST_SAVED - when a playlist is saved.
 * 5. ERROR - when a request is cancelled or fails otherwise.
 */

public class Audio337453_PlaylistManager extends IntentService {
    // The singleton instance of Playlist that is managed by this service.
    private static Playlist currentPlaylist = null;

    // A broadcast manager for facilitating communication between this service and other components.
    private LocalBroadcastManager broadcastManager;

    // Status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread and read by the
     * worker running onHandleIntent, so they are volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    public Audio337453_PlaylistManager() {
        // This name is given to the worker thread that runs onHandleIntent.
        super("Audio337453_PlaylistManager");
    }

    // Setter for the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Getter for the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is left to finish. savePlaylist sets SAVING before it assigns the writer to
     * fileLoader, and that order must be kept for this check to spare the writer.
     */
    @Override
    public void onDestroy() {
        // Cancel the file loader if it is still busy, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        // Cancel the expansion if it is still running.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so CANCEL takes effect while the
     * worker is still busy, not after the queued work. The flag is never cleared and lasts for
     * this service instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (fileLoader != null) {
                fileLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            stopSelf();
        }

        // CANCEL is still queued to the worker, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.LOAD".equals(action)) {
            // 1. Set status to LOADING.
            // 2. Extract parameters.
            // 3. Call helper method to load the playlist.
            // 4. If null, broadcast failure.
            // 5. Broadcast success.

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
            // Without the extra the limit is 86400000 ms, or 24 hours. A value of 0 or less turns
            // the age check off, as createLoadIntent does.
            final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            // A missing or empty filename fails before any file access, and ERROR_LOADING is sent
            // in the ERROR broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation outranks the result. A playlist that finished loading is then dropped,
            // and the current playlist stays unchanged.
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);

            } else if (playlist == null) {
                // Failed to load: broadcast PLAYLIST_NOT_LOADED with the current status as the reason.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This carries the status loadPlaylist left: NOT_FOUND, STALE, ERROR_LOADING, or
                // still LOADING when the loader failed without throwing.
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } else {
                // Success: broadcast PLAYLIST_LOADED.
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced only on success, so any failure keeps the
                    // previous one.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.EXPAND".equals(action)) {
            // 1. Set status to EXPANDING.
            // 2. Get the existing (skeleton) playlist.
            // 3. Extract the parameters.
            // 4. Expand the playlist with the track resources.
            // 5. If null or cancelled, broadcast failure.
            // 6. Set status to EXPANDED and broadcast success.
            // 7. If SAVE_AFTER_EXPANDING is true, then save the playlist to file.

            setStatus(PlaylistStatus.EXPANDING);

            boolean shouldSave = false;

            String playlistId = null;
            int mediaFilesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = "";

            // EXPAND needs a playlist already set by an earlier LOAD. The static field outlives
            // service instances within the process.
            Playlist currentPlaylist = getCurrentPlaylist();  // skeleton playlist to flesh out
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist newPlaylist = null;
            Resources res = getResources();

            if (currentPlaylist != null) {
                playlistId = currentPlaylist.id;
                // All four array ids must be supplied. The default 0 is not a valid resource id,
                // and getStringArray throws Resources.NotFoundException for it.
                mediaFilesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // A null filename passes the empty check, so with the flag set the save still runs
                // and ends in ERROR_SAVING. Only an empty string skips the save.
                shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            }

            // This is checked before the resource arrays are read, so a cancel that arrived
            // earlier skips the work.
            if (cancelled) {
                // Cancelled before the expansion started.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist == null ? null : currentPlaylist.id);
                return;
            } else if (currentPlaylist != null && res != null) {
                // Expand the current playlist using the track resources.
                playlistBuilder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                if (playlistBuilder != null) {
                    String[] mediaFileNames = res.getStringArray(mediaFilesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] types = res.getStringArray(trackTypesResId);
                    Playlist.PlaylistExpander expander = playlistBuilder;
                    // Only id and title go through the constructor. Any further Playlist field
                    // that should survive expansion has to be copied here.
                    expander.path = currentPlaylist.folder;
                    expander.url = currentPlaylist.url;
                    expander.basePath = currentPlaylist.basePath;
                    expander.fileName = currentPlaylist.fileName;
                    newPlaylist = expander.expand(mediaFileNames, titles, descriptions, types).build();
                }
            }

            // As with LOAD, a cancel during the build outranks a built playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist == null) {
                // failed to expand: broadcast ERROR
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);

                // Success: broadcast PLAYLIST_EXPANDED.
                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the skeleton as the shared current playlist.
                    setCurrentPlaylist(newPlaylist);
                    broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // Save if necessary.
                if (shouldSave) {
                    // The save runs after PLAYLIST_EXPANDED on the same worker. It moves status on
                    // to SAVED or ERROR_SAVING and sends its own broadcast.
                    savePlaylist(newPlaylist, filename);
                }
            }

        } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.SAVE".equals(action)) {
            // 1. Set status to SAVING.
            // 2. Extract the filename.
            // 3. Get the current playlist.
            // 4. Call helper method to save the playlist to the file.

            setStatus(PlaylistStatus.SAVING);

            String filename = null;
            Playlist playlist;

            filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
            playlist = getCurrentPlaylist();
            // A null playlist or a null or empty filename throws nothing here. savePlaylist sets
            // ERROR_SAVING and broadcasts ERROR.
            savePlaylist(playlist, filename);
            // NOTE: savePlaylist() will broadcast SAVED on success; ERROR on failure
        } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    // Implementation for the LOAD action.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Initialize the loader.
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // The clock is read before the file, so a slow read does not add to the file's
                // age.
                final long currentTimeMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);

                // If the loader was cancelled or failed without throwing, null is returned and
                // status stays LOADING.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    // Nothing was loaded; return null.
                } else {
                    // With the 24-hour default, a file stamped 90000000 ms (25 h) before the read
                    // is STALE. A stamp later than now gives a negative age, which is also STALE.
                    final long fileAgeMillis = currentTimeMillis - fileLoader.timestamp;

                    if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                        // File is too stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // It is successfully loaded.
                        result = fileLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist, and this happens
                        // before the LOADED broadcast is built.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Implementation for the SAVE action.
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Once fileLoader is replaced, a CANCEL sets the cancel policy on this writer, not on
            // the earlier reader.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    // SAVED is set only when write returns without throwing.
                    setStatus(PlaylistStatus.SAVED);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (success) {
            // broadcast PLAYLIST_SAVED
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else {
            // broadcast ERROR
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Utility method to record the current stage of the playlist management workflow, e.g.,
    // loading, expanding, or saving.
    private void setStatus(PlaylistStatus status) {
        // onDestroy and the broadcasts use the in-memory value, and the static getters read the
        // copy in SharedPreferences. commit() writes synchronously, so the stored status is
        // current before the next step.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString("STATUS", status.name());
            editor.commit();
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager", MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The status is stored as the enum constant name, so renaming or removing a constant
            // makes valueOf throw IllegalArgumentException for a value saved earlier. The value
            // persists across process restarts and changes only through setStatus.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    // Check whether the playlist is currently being expanded.
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Check whether the playlist is currently being loaded or expanded.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Returns true if a save or an expansion is underway.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Creates an explicit Intent for this service to LOAD a playlist from a file.
    static Intent createLoadIntent(Context context, String filename) {
        // This explicit intent is bound to this service class.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.action.LOAD", null, context, Audio337453_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // don't bother checking age

        return intent;
    }

    // Utility method to centralize broadcasting of ERROR events.
    private void broadcastError(String filename, String playlistId) {
        // STATUS is read from the field when the intent is built, so every caller sets status
        // first. FILENAME and PLAYLIST_ID are left out when null.
        Intent intent = new Intent();
        intent.setAction("com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    // Prefix of this service's Intent actions.
    public static String getActionPrefix() {
        // Action and broadcast strings start with this prefix. Extra keys use a different one,
        // without Audio337453.
        return "com.dalvitix.dev22.hindiaudiobible.Audio337453.PlaylistManager.";
    }
}
