/*
 * Runs playlist loading, expanding and saving as queued requests on the single worker thread of an
 * IntentService, and reports each outcome through local broadcasts. onHandleIntent dispatches by
 * action. Load reads a saved playlist through a loader and checks its age. Expand builds a fuller
 * playlist from four string-array resources and may save it afterwards. Save writes the current
 * playlist. The result is kept in a static field that getCurrentPlaylist exposes, and progress is
 * stored both in a volatile field and in private SharedPreferences so other components can poll
 * it. Cancel requests are handled on the main thread in onStartCommand.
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

public class Audio337462_PlaylistManager extends IntentService {
    // Actions
    static final String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.";
    /**
     * Request actions dispatched in onHandleIntent; load and expand are private and are started
     * from inside this class, for example through createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand rather than on the worker thread, so it can take effect while an
     * earlier request is still running.
     */
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";   // data will be in the extras FILENAME and PLAYLIST_ID
    /**
     * STATUS holds the PlaylistStatus name that explains why nothing was loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; // data will be in the extras STATUS and FILENAME
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure or cancellation, with STATUS always set and FILENAME or PLAYLIST_ID
     * added only when known.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras (their prefix differs from the action prefix)
    private static final String EXTRA_PREFIX = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.";
    /**
     * Value is a PlaylistStatus constant name, as written by status.name().
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";                         // for loading, expanding, and saving
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";      // for loading
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";                 // for expanding
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";               // for expanding
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";   // for expanding
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";     // for expanding
    /**
     * Saving after an expand also needs FILENAME, which names the target file.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";   // for expanding
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Currently loaded playlist
    private static Playlist currentPlaylist = null;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus; the persisted copy in SharedPreferences is what
     * other components read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Held in fields so the main thread (onStartCommand, onDestroy) can signal the object that the
     * worker thread is using. savePlaylist also reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Local Broadcast Manager
    private LocalBroadcastManager localBroadcastManager;

    public Audio337462_PlaylistManager() {
        // The name given to super names the IntentService worker thread.
        super("Audio337462_PlaylistManager");
    }

    /**
     * Replaces the shared playlist directly, without changing the status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate () {
        super.onCreate();

        // Get an instance of the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy () {
        // Try to cancel if (trying to) load or (trying to) save
        if(status != PlaylistStatus.SAVING) {
            // Skipped while saving so that a write in progress is not interrupted. The expander
            // below is cancelled in every state.
            if(playlistLoader != null)
                if(playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        // Try to cancel if (trying to) expand
        if(playlistExpander != null)
            if(playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs before super queues the intent, so the flags are set at once. The queued copy
            // later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // This flag is never reset on this instance, so later load or expand requests
                // handled by the same instance report as cancelled.
                cancelled = true;

                if(playlistLoader != null)
                    playlistLoader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                if(playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. createLoadIntent
                // overrides it with 0, which accepts a file of any age.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // An empty or missing name fails early with ERROR_LOADING, and no loader is
                // created.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // A cancel request, a cancelled loader, or a cancelled leftover expander each
                    // turn the result into CANCELLED_LOADING, even if a playlist was produced.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        if(loadedPlaylist != null){
                            // Stored before the broadcast so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;

                            // Notify of change
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, or
                        // ERROR_LOADING, including when the loader reported an error.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the shared field once so the whole expansion works on one playlist, even
                // if setCurrentPlaylist is called meanwhile.
                final Playlist loadedPlaylist = currentPlaylist;

                if(loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so that the error broadcasts further down can still name the source
                    // playlist.
                    final String loadedPlaylistId = loadedPlaylist.id;

                    // The ids default to 0 when an extra is missing, and Resources.getStringArray
                    // throws NotFoundException for an id that does not exist.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing FILENAME extra is null, which is not equal to "", so saving can be
                    // true; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saving = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        // Expand the loaded playlist
                        if(loadedPlaylist != null) {
                            final Resources resources = getResources();
                            if(resources != null) {
                                // Stored in the field before expand runs so that onDestroy or a
                                // cancel request can stop it mid-way.
                                playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                                if(playlistExpander != null) {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    final Playlist.PlaylistExpander expander = playlistExpander;
                                    // The expander inherits the location fields of the loaded
                                    // playlist, so the expanded result points at the same folder,
                                    // url and file.
                                    expander.path = loadedPlaylist.folder;
                                    expander.url = loadedPlaylist.url;
                                    expander.basePath = loadedPlaylist.basePath;
                                    expander.fileName = loadedPlaylist.fileName;

                                    expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority over a result: even a non-null expanded playlist
                    // is discarded here.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else {
                        if(expandedPlaylist != null) {   // Success
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told about the expanded playlist, before
                            // currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);     // Notify service

                            // Notify of change
                            if(expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced just before the broadcast so receivers read the
                                // expanded playlist through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if(saving) {
                                // Runs on the same worker pass, so the status goes from EXPANDED
                                // to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, saveToFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, loadedPlaylistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, because savePlaylist sets SAVING only once
                // its arguments pass the checks.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {   // Handled by: onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Creates a new loader for each request, replacing any earlier one, so cancel signals
        // reach only the current load.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // Read before the load, so the age is measured from the moment the request began.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);       // Throws FileNotFoundException if the file isn't found
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    // Example: with the one-day default, a timestamp 90,000,000 ms old gives an
                    // age above 86,400,000, so the status is STALE and null is returned. A
                    // timestamp in the future gives a negative age and is also STALE.
                    if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The service is told about the playlist before onHandleIntent stores it
                        // in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);   // Notify service
                    }
                } else if(!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnf) {
                // Must stay before the IOException catch, because FileNotFoundException is a
                // subclass and would otherwise be caught there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist aPlaylist, String filename) {
        boolean success = false;

        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if(aPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Wraps the playlist for writing and becomes the current loader, so onDestroy, seeing
            // status SAVING, leaves it alone.
            playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
            if(playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);

                // Notify of change
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // success stays false when the arguments were rejected or the write threw, and both cases
        // send the same error broadcast.
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus s) {
        status = s;

        // The preferences file is named by the action prefix, and getStatus reads the same file
        // from any context.
        final SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
        if(sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if(sharedPrefsEditor != null){
                sharedPrefsEditor.putString(STATUS_KEY, status.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Static so activities can query progress without a running instance. It returns UNKNOWN when
     * nothing was ever stored, and valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getActionPrefix(), MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains(STATUS_KEY))
            s = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

        return s;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so any saved file that loads without error is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio337462_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra reflects whatever setStatus last wrote, so callers set the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix that names the SharedPreferences file used by setStatus and getStatus.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
