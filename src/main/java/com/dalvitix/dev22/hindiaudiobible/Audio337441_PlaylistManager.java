/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread,
 * reporting each outcome through local broadcasts whose actions begin with ACTION_PREFIX.
 * onHandleIntent branches on the intent action. LOAD reads a file through a PlaylistLoader and
 * checks its age, EXPAND builds a larger playlist from string-array resources with a
 * PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist is shared
 * through static accessors and replaced after a successful load or expand. Every status change is
 * written to a field and to SharedPreferences so the static queries can read it from any context.
 * A CANCEL action is caught in onStartCommand on the main thread and flags the running loader and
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

public class Audio337441_PlaylistManager extends IntentService {
    private static final String STATUS = "STATUS";
    /**
     * Equals 86,400,000 ms; used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
    private static final String ACTION_PREFIX =
            "com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.";
    private static final String SHARED_PREF_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager";
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, while
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and not reset by any code here, so once set, each
     * later LOAD and EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio337441_PlaylistManager() {
        super("Audio337441_PlaylistManager");
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save that is under way is allowed
        // to finish when the service is destroyed.
        if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be handled here because onHandleIntent takes intents one at a time in
        // order, so a queued CANCEL would only be seen after the current work ended.
        if (null != intent && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                    intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // A max age of zero or less makes any saved age count as fresh in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS",
                                                    DEFAULT_MAX_AGE_MILLISECS);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAge);
            // cancelled may have been set by onStartCommand while loading
            if (cancelled || (null != loader && loader.isCancelled()) ||
                (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Status here is whatever loadPlaylist left, such as STALE or NOT_FOUND; if the loader
            // reported failure without throwing, it is still LOADING.
            if (null == playlist) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                notLoadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }

            if (null != playlist) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is swapped before sending, so a receiver that calls
                // getCurrentPlaylist sees the new playlist.
                currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                loadedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist oldPlaylist = currentPlaylist;
            if (null == oldPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String oldPlaylistId = oldPlaylist.id;
            // Each resource id defaults to 0 when the extra is absent; Resources.getStringArray
            // throws NotFoundException for an id that does not exist, so callers must supply all
            // four ids.
            final int filesResId =
                    intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            // A null filename passes the empty-string test; savePlaylist then rejects it and
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX +
                                                                    "SAVE_AFTER_EXPANDING",
                                                                    false));

            Playlist expandedPlaylist = null;
            // Checked before building, so an expand queued after a CANCEL does no resource work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (null != oldPlaylist) {
                final Resources resources = getResources();
                if (null != resources) {
                    // Kept in a field so onStartCommand and onDestroy can cancel it from the main
                    // thread while expand runs.
                    expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                    if (null != expander) {
                        final String[] entryFiles = resources.getStringArray(filesResId);
                        final String[] entryTitles = resources.getStringArray(titlesResId);
                        final String[] entryDescriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expanded playlist keeps the old playlist's asset folder and remote
                        // addresses; only the entries are added.
                        expander.path = oldPlaylist.folder;
                        expander.url = oldPlaylist.url;
                        expander.basePath = oldPlaylist.basePath;
                        expander.fileName = oldPlaylist.fileName;
                        // The four arrays are passed in the same order as their resource ids.
                        expandedPlaylist = expander.expand(entryFiles, entryTitles,
                                                               entryDescriptions,
                                                               trackTypes).build();
                    }
                }
            }
            // the expander may have been cancelled by onStartCommand or onDestroy
            if (null != expander && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }
            if (null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist, before currentPlaylist is
                // swapped below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            if (null != expandedPlaylist) {
                final Intent expandedIntent = new Intent();
                expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Swapped before the broadcast, as in the LOAD branch, so receivers read the
                // expanded playlist.
                currentPlaylist = expandedPlaylist;
                expandedIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                broadcastManager.sendBroadcast(expandedIntent);
            }

            // Saving follows the EXPANDED broadcast, so status moves on to SAVING and then SAVED
            // or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if none has been loaded, savePlaylist reports
            // ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
            savePlaylist(playlist, filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        // Kept in a field so a CANCEL or onDestroy can set its cancel policy during load.
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // Taken before load, so the time spent loading does not add to the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // stop if loading was cancelled or failed
                if (loader.isCancelled() || loader.hasFailed()) {
                    // playlist is still null here, so the caller sees a failed or cancelled load
                    // as no playlist.
                    return playlist;
                }

                final long age = now - loader.timestamp;
                // A timestamp in the future gives a negative age and counts as stale. Example: with
                // maxAge 86,400,000 and a timestamp 25 hours ago, the age is 90,000,000, which exceeds
                // maxAge, so the status is STALE.
                final boolean isFresh = maxAge <= 0 || (age >= 0 && age <= maxAge);
                if (isFresh) {
                    // load the playlist
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader wrapping the playlist; onDestroy sees status SAVING
            // and leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                final Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(savedIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // saved stays false for a null playlist, a null or empty filename, or an IOException while
        // writing, and each of these ends as ERROR_SAVING.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Mode 0 is private mode; commit writes synchronously, so the stored status is current
        // before the next step of the worker runs.
        final SharedPreferences pref = this.getSharedPreferences(SHARED_PREF_NAME, 0);
        if (null != pref) {
            final SharedPreferences.Editor prefEdit = pref.edit();
            if (null != prefEdit) {
                prefEdit.putString(STATUS, status.name());
                prefEdit.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref= context.getSharedPreferences(SHARED_PREF_NAME, 0);
        if (null != pref && pref.contains(STATUS)) {
            // valueOf would throw for a name that is not a constant, but setStatus only ever
            // stores enum names.
            retVal = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a reference to the
     * running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.EXPANDING == status;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Builds an explicit intent, so it is delivered to this service regardless of other filters.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                                              Audio337441_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 marks any saved timestamp as fresh, so a load started this way never ends
        // as STALE.
        loadIntent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastError(String filename, String oldPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names the reason, for example ERROR_LOADING, CANCELLED_EXPANDING or
        // ERROR_SAVING.
        errorIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        // Filename and playlist id are added only when known; the EXPAND errors pass the old
        // playlist's id and no filename.
        if (null != filename) {
            errorIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (null != oldPlaylistId) {
            errorIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", oldPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Receivers append suffixes such as broadcast.PLAYLIST_LOADED or broadcast.ERROR to this to
     * match the actions sent here.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
