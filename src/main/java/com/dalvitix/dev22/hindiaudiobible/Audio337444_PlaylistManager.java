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
 * An {@link IntentService} subclass for loading, expanding and saving a playlist on a separate
 * handler thread. Results are sent as local broadcasts. To cancel the load or expand process,
 * send an intent with action ACTION_CANCEL.
 */
public class Audio337444_PlaylistManager extends IntentService {
    /* Intent actions. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /* Extra keys that can be added to intents used to call this service. */
    private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Extra keys that are added to broadcasts sent by this service. */
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible." + "PlaylistManager.extra.STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and write these fields
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so any load or expand still queued on this instance after a cancel also ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later expand or save depends on it.
     */
    private static Playlist currentPlaylist; // Only 1 playlist at a time.

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio337444_PlaylistManager() {
        super("Audio337444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Ask the loader to stop if it is still busy, unless the playlist is being saved.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expansion
     * that is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // It's upto the loader to decide how to stop the loading process (if it is still loading) when
                // ACTION_CANCEL is received.
                if (loader != null)
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;

                if (expander != null)
                    expander.cancel();

                // Stop the service.
                stopSelf();
            }
        }

        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // One day.
                Playlist pl;

                // Null and empty filenames are both rejected; a null filename gives an error
                // broadcast with no filename extra.
                if (filename != null && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    // The filename was empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked before the null test, so a cancelled load reports CANCELLED_LOADING even
                // if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null means stale, not found or a read error, and the status carries which. If
                // the loader stopped without cancelling, no new status was set and LOADING is
                // reported.
                if (pl == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Return the status of the service (e.g. "NOT_FOUND").
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    // Using a local broadcast here ensures that only this app will be able to receive the broadcast.
                    broadcastManager.sendBroadcast(broadcast);

                    return;
                }

                if (pl != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is replaced only on a successful load.
                    currentPlaylist = pl;

                    // Return the filename and playlist ID.
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    // Using a local broadcast here ensures that only this app will be able to receive the broadcast.
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever the last load or expansion left; with none, it fails
                // as ERROR_EXPANDING.
                final Playlist pl = currentPlaylist;

                if (pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // All four ids must be supplied. 0 is not a valid resource id, and getStringArray
                // throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off quietly. A null filename passes this check,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                } else if (pl != null) {
                    // Use resources from the current context to expand the playlist.
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);

                        if (expander != null) {
                            // Extract resources.
                            String fileUrls[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);

                            // Set the expander's properties before expanding.
                            expander.path = pl.folder;
                            expander.url = pl.url;
                            expander.basePath = pl.basePath;
                            expander.fileName = pl.fileName;

                            expandedPlaylist = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null result, so cancellation takes precedence over an
                // expansion error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pl.id);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expandedPlaylist;

                        // Return the playlist ID.
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        // Using a local broadcast here ensures that only this app will be able to receive the broadcast.
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Save the expanded playlist.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, or a null or empty filename, this ends in
                // ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // At this point, the service won't be loading or expanding so just ignore this action.
            }
        }
    }

    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio337444.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio337444_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the staleness check, so a file loaded this way is never stale.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 means file will never be stale.

        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist pl = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file is not counted in its age.
                final long currentMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                // After a cancel or failure, null is returned and the status is left unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Decide if the file is stale.
                    final long fileAge = currentMillisecs - loader.timestamp;

                    // The intent extra value for maxAgeMillisecs can be 0 which means file will
                    // never be stale.
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) // File isn't stale.
                    {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(pl);

                    } else {
                        // File is stale.
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Returned with a value of null if the file was stale, or if there was an error or cancellation.
        return pl;
    }

    private void savePlaylist(Playlist pl, String filename) {
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field so onDestroy and cancel act on the saving loader; the SAVING
            // status stops onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(pl);

            if (loader == null)
                return;

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Return the filename.
                broadcast.putExtra(EXTRA_FILENAME, filename);

                // Using a local broadcast here ensures that only this app will be able to receive the broadcast.
                broadcastManager.sendBroadcast(broadcast);

                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on invalid input or after an IOException; a successful save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // Return the service's status.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        // Return the filename for a load or save error.
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);

        // Return the playlist ID for an expansion error.
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        // Using a local broadcast here ensures that only this app will be able to receive the broadcast.
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Persisted so other components can read the status after this instance is destroyed. commit
     * writes synchronously, so a later getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus stat) {
        this.status = stat;

        // Store the status in SharedPreferences for later retrieval.
        final SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Get the status that is stored in SharedPreferences.
        final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name is not an enum
                // constant, for example after a constant is renamed.
                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    /**
     * These helpers report the last persisted status, not whether the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
}
