/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and answers each with a local broadcast. A load reads a file through a PlaylistLoader, checks
 * its age and, if it is fresh, makes it the static current playlist. An expand builds a new
 * playlist from four string-array resources plus the current playlist's other properties, and can
 * go on to a save. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, where the static helpers read it back. Cancel requests skip the queue in
 * onStartCommand and flag the active loader or expander.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio41219_PlaylistManager extends IntentService {
    private volatile Playlist.PlaylistLoader playlistFile; // Loader for reading or writing a playlist file
    private volatile Playlist.PlaylistExpander playlistBuilder; // Loader for expanding a playlist from other data
    private LocalBroadcastManager broadcaster; // Channel for sending info to listeners
    private volatile boolean cancelled; // Set to true once a cancel action has been received
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // Current status of the current task

    private static Playlist currentPlaylist = null; // The most recently loaded or expanded playlist

    /** Action that loads a playlist file; answered by a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast. */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /** Action that expands the current playlist from string-array resources; answered by a PLAYLIST_EXPANDED or ERROR broadcast. */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** Action that saves the current playlist; answered by a PLAYLIST_SAVED or ERROR broadcast. */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** Action that cancels the running task; handled in onStartCommand(). */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /** An argument for ACTION_LOAD, ACTION_EXPAND, or ACTION_SAVE: Filename of the playlist to operate on.
     *  Ignored for ACTION_EXPAND if EXTRA_SAVE_AFTER_EXPANDING is false. */
    public static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";

    /** An argument for ACTION_LOAD: Maximum age of the playlist file in milliseconds before it is considered stale. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** An argument for ACTION_EXPAND: Resource ID of the string-array of track filenames. */
    public static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";

    /** An argument for ACTION_EXPAND: Resource ID of the string-array of track titles. */
    public static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";

    /** An argument for ACTION_EXPAND: Resource ID of the string-array of track descriptions. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** An argument for ACTION_EXPAND: Resource ID of the string-array of track types. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** An argument for ACTION_EXPAND: Specifies whether to perform an ACTION_SAVE operation after expanding the playlist. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent after a successful load with the filename and the loaded playlist's id; the playlist
     * itself is reached through getCurrentPlaylist().
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries the status enum name on NOT_LOADED and ERROR broadcasts, so a receiver can tell, for
     * example, STALE from NOT_FOUND.
     */
    public static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    /**
     * Playlist id on LOADED and EXPANDED broadcasts, and on ERROR broadcasts from an expand.
     */
    static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Sent when a load that was not cancelled ends without a playlist, because the file was
     * missing, stale, unreadable or reported as failed.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for invalid arguments, I/O failures and cancellations of any action; the cause is only
     * in EXTRA_STATUS.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Sent once the expanded playlist has become current, with its id.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent after a save completes, with the target filename.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio41219_PlaylistManager() {
        super("Audio41219_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, since every result goes out through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is flagged with the CANCEL policy when the service is
        // destroyed, but not while status is SAVING, so a save in progress is not flagged.
        if (status != PlaylistStatus.SAVING &&
            null != playlistFile &&
            (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        // The expander is cancelled whether it is still pending or already running.
        if (null != playlistBuilder &&
            (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent joins the worker queue, so a cancel reaches
        // the task running now instead of waiting behind it. The volatile flag and fields let the
        // two threads see each other's changes.
        if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistFile) {
                playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
            if (null != playlistBuilder) {
                playlistBuilder.cancel();
            }
            // The cancel intent is still passed to super below and so queued; onHandleIntent
            // ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding() reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // The default age limit is 3600000 * 24 = 86,400,000 ms, one day; a value of 0 or
                // less turns the age check off (see loadPlaylist).
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                3600000 * 24);
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError leaves
                // the filename extra out when it is null.
                if ((null == filename) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns, using the flag set by
                // onStartCommand or either worker's state. It wins even over a playlist that did
                // load, which is then dropped without becoming current.
                if (cancelled ||
                        (null != playlistFile && playlistFile.isCancelled()) ||
                        (null != playlistBuilder && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (null != loadedPlaylist) {
                        if (loadedPlaylist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only here, after loadPlaylist
                            // has already passed it to AudioService.
                            currentPlaylist = loadedPlaylist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(bintent);
                        }
                    } else // Unable to load file
                    {
                        // The status left by loadPlaylist explains the miss: NOT_FOUND, STALE,
                        // ERROR_LOADING, or still LOADING when the loader reported failure.
                        // Example: a file two days old with the default one-day limit gives STALE.
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra(EXTRA_STATUS, status.name());
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(bintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works from the current playlist; its id is kept in oldPlaylistId
                // for the error broadcasts that follow.
                final Playlist oldPlaylist = currentPlaylist;
                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String oldPlaylistId = oldPlaylist.id;
                // A missing resource-id extra gives 0, which getStringArray cannot resolve and
                // answers with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                        0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descsResId = intent
                        .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent
                        .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so autoSave can be true without a filename;
                // savePlaylist then ends with ERROR_SAVING.
                final boolean autoSave = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the expansion before any resource
                // is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field, not a local, so onStartCommand and onDestroy can
                        // cancel it while expand() runs.
                        playlistBuilder = new Playlist.PlaylistExpander(
                                oldPlaylist.id, oldPlaylist.title);
                        if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descs = resources.getStringArray(descsResId);
                            String[] types = resources.getStringArray(typesResId);
                            // Carry the remaining properties over from the current playlist
                            Playlist.PlaylistExpander builder = playlistBuilder;
                            builder.path = oldPlaylist.folder;
                            builder.url = oldPlaylist.url;
                            builder.basePath = oldPlaylist.basePath;
                            builder.fileName = oldPlaylist.fileName;
                            // expand() fills in the tracks from the four arrays and build()
                            // produces the new playlist, which does not become current until the
                            // broadcast below.
                            expandedPlaylist = builder.expand(files, titles, descs, types)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if expandedPlaylist was built.
                if (null != playlistBuilder && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives expandedPlaylist, before currentPlaylist is switched to it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(bintent);
                    }
                    // The save runs in this same worker call after the EXPANDED broadcast, so the
                    // status goes EXPANDED, SAVING, then SAVED or ERROR_SAVING, and a
                    // PLAYLIST_SAVED or ERROR broadcast follows.
                    if (autoSave) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current at this moment; a null playlist or filename
                // gives ERROR_SAVING.
                final String toFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, toFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing, it's handled by onStartCommand()
            }
        }
    }

    /**
     * Reads filename into a new loader held in playlistFile, so a cancel can reach it, and returns
     * the playlist only if it is fresh. Every other outcome returns null and sets a status giving
     * the reason, except cancellation or failure, which leave the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (null != playlistFile) {
            try {
                // The clock is read before the read starts, so time spent loading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Cancelled or failed reads fall through with null. Otherwise the age is now minus
                // the file's timestamp: with maxAge 86,400,000, an age of 90,000,000 ms is stale
                // and an age of 3,600,000 is fresh.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Do nothing
                } else if (maxAge > 0 && (now - playlistFile.timestamp < 0 || now - playlistFile.timestamp > maxAge))
                    // Stale file (or timestamp in the future): not good
                    setStatus(PlaylistStatus.STALE);
                else {
                    // File is fresh or freshness is disabled
                    loadedPlaylist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before this returns, and so before the caller makes the
                    // playlist current and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                // A missing file is caught before IOException, its superclass, so it keeps its own
                // NOT_FOUND status and is not logged.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Writes playlist to filename through a new loader that wraps it, and broadcasts
     * PLAYLIST_SAVED on success. The loader is stored in playlistFile while the status is SAVING,
     * which keeps onDestroy from flagging it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((null != playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (null != playlistFile) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_SAVED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(bintent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist or a null or empty filename is reported as an error without touching
            // any file.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps status in the volatile field for this instance's broadcasts and writes its name to
     * SharedPreferences, which the static status checks read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // The preferences file is named after the action prefix without its trailing dot; commit()
        // writes synchronously on the worker thread before the next step runs.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Replaces the playlist that ACTION_SAVE and ACTION_EXPAND work on; the field is static, so
     * every instance in the process shares it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns UNKNOWN until the first setStatus() has been stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so any component with a context can use them without
     * a reference to the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)  {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Each action and broadcast name is this prefix plus a suffix, e.g. getActionPrefix() +
     * "action.LOAD"; the extra keys use their own literal names instead.
     */
    public static String getActionPrefix() {
        return "com.dalvitix.dev22.hindiaudiobible.Audio41219.PlaylistManager.";
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with max age 0, which turns off the
     * freshness check so a file of any age loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio41219_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Every ERROR broadcast carries the current status name; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
