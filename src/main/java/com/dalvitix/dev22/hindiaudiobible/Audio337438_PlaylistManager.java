/*
 * Runs playlist work (load, expand, save) on an IntentService worker thread and reports each
 * outcome to in-app receivers as local broadcasts. onHandleIntent handles queued intents one at a
 * time. A CANCEL intent is acted on immediately in onStartCommand, which sets flags that the
 * worker checks after each step. A static current playlist is shared across calls: LOAD and EXPAND
 * replace it, and EXPAND and SAVE read it, so those two depend on an earlier load or on
 * setCurrentPlaylist. Every status change is also written to SharedPreferences, so other
 * components can query it through the static helpers without binding to the service.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dalvitix.dev22.hindiaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev22.hindiaudiobible.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading and expanding the
 * playlist for this app.
 */
public class Audio337438_PlaylistManager extends IntentService {
    /**
     * Each load and each save creates a new loader here, so onDestroy and CANCEL always act on the
     * latest one; it is volatile because CANCEL runs on the main thread while the worker uses it.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and can be read by other classes in
     * the package between intents.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * broadcastError and the NOT_LOADED broadcast send this field's name, so every branch sets the
     * status before it broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * @see android.app.IntentService
     */
    public Audio337438_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio337438_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked for cancel while the status is SAVING, so a save under way is
        // not given the cancel policy when the service is destroyed.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning() || loader.isPending())) {
            loader.cancelPolicy = PlaylistLoader.CancelPolicy.CANCEL;
        }

        if (expander != null  && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelPolicy = PlaylistLoader.CancelPolicy.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also runs onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent later matches it and
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, which is 24 hours; a value of 0 or less
                // turns off the staleness check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A missing or empty filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null and would otherwise be reported as PLAYLIST_NOT_LOADED.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new one.
                            Audio337438_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the current playlist, usually the one the last LOAD
                // stored.
                Playlist playlistToExpand = Audio337438_PlaylistManager.getCurrentPlaylist();
                String originalPlaylistId = null;
                Playlist expandedPlaylist = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                final String saveFilename;
                final boolean saveAfterExpanding;

                if (playlistToExpand != null) {
                    originalPlaylistId = playlistToExpand.id;

                    filesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    saveFilename = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
                    // Saving needs a non-empty filename and the flag. A missing filename (null)
                    // still passes the empty-string test, so savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? true : false;

                    // A CANCEL that arrived before expansion began ends the intent here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new PlaylistExpander(
                                playlistToExpand.id
                                , playlistToExpand.title
                            );

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expander copies the source playlist's location fields so the
                                // expanded playlist keeps the same folder, URL, base path and file
                                // name.
                                expander.path = playlistToExpand.folder;
                                expander.url = playlistToExpand.url;
                                expander.basePath = playlistToExpand.basePath;
                                expander.fileName = playlistToExpand.fileName;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // As with loading, cancellation is checked before the result, so a cancelled
                    // expand is reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first; the current playlist is replaced and
                        // receivers are told only after that.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio337438_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no filename or playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist is current, savePlaylist sets ERROR_SAVING and broadcasts the
                // error.
                savePlaylist(Audio337438_PlaylistManager.getCurrentPlaylist()
                    , intent.getStringExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                    // handled in onStartCommand
                }
        }
    }

    /**
     * Returns a playlist only on a fresh, successful load; in every other case it returns null and
     * leaves the reason in the status. The loader is stored in the field so a CANCEL arriving
     * mid-load can reach it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new PlaylistLoader();

        Playlist playlist = null;

        if (loader != null) {
            try {
                // The time is taken before loading. Example: with a timestamp of 1000, a now of
                // 90000000 and a maximum of 86400000, the age is 89999000, which is over the
                // limit, so the result is STALE and null.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // On cancel the status stays LOADING and null is returned; a loader error sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the loader's timestamp is later than the request time;
                    // that is also treated as stale.
                    if (maxAgeMillis > 0
                        && (age < 0 || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before IOException because it is a subclass and
                // would otherwise be handled as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Any failure (null playlist, null or empty filename, or an IOException) leaves saved false
     * and ends in ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null
            && filename != null && !"".equals(filename)) {
            // The status is set again here so the save after an expand is also recorded as SAVING.
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced so onDestroy sees the saving loader together with the SAVING
            // status and leaves its cancel policy alone.
            loader = new PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is persisted so that other components can query it
        SharedPreferences settings = getSharedPreferences(getActionPrefix()
            .substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status has ever been stored; it reads the same preferences file that
     * setStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences settings
            = contextWrapper.getSharedPreferences(getActionPrefix().substring(0
                , getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS"
                , PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);

        return (playlistStatus == PlaylistStatus.LOADING
            || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
            || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A maximum age of 0 makes loadPlaylist accept the saved playlist however old its
        // timestamp is.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null
            , context, Audio337438_PlaylistManager.class);
        intent.putExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * The status name comes from the field, and the filename and playlist id are added only when
     * they are not null, so receivers must check for each extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The trailing dot lets callers append names such as "action.LOAD" directly; the intent extras
     * use their own literal key prefix, which is not built from this method.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio337438.PlaylistManager.";
    }
}
