/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a stored playlist, keeps it only
 * if it is recent enough, and makes it the process-wide current playlist. An expand builds a new
 * playlist from four string-array resources plus the current playlist's properties, hands it to
 * AudioService, and can then save it. Each step records a PlaylistStatus both in a field and in
 * shared preferences, and the static helpers read it back from there. Cancel requests are handled
 * on the main thread by signalling the loader and expander the worker is using.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in a background thread. Playlists are expanded, saved, and
 * loaded, each action handled by an IntentService instance. Receive these service requests as intents to perform
 * background playlist-related operations. Tell clients of results by broadcasting appropriate messages.
 */
public class Audio41235_PlaylistManager extends IntentService
{
    /**
     * Set in onCreate, so it exists before any request reaches onHandleIntent or broadcastError.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * broadcastError copies its name into every error notice.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class, so later load and expand requests
     * handled by the same service instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader made by the latest load or save, so a cancel or onDestroy acts on that one;
     * each operation makes a new loader rather than reusing one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives each service instance and is shared across the process; a successful
     * load or expand sets it, and expand and save read it as their source.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other classes in the package install the playlist that a later expand or save request
     * will start from.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audio41235_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio41235_PlaylistManager()
    {
        super("Audio41235_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loader cancellation is skipped while the status is SAVING, so a save already under way is
     * not cut short; a running or pending expander is cancelled in every case.
     */
    @Override
    public void onDestroy()
    {
        // If a save operation is not in progress, and if a playlist is currently being loaded or is being saved,
        // try to cancel and stop the loader.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        }

        // Stop the expander if it is still at work.
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread when a request arrives, before it is queued, so a cancel takes
     * effect at once instead of waiting behind the job in progress; the cancel intent still goes
     * to super and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }
                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the cancel checks on the
                // loader and expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so load, expand and
     * save never run at the same moment within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day (86,400,000 ms); createLoadIntent
                // sends 0, which accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename))
                {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The loaded result is dropped if a cancel arrived during loading, whether
                    // seen through the flag, the loader, or an expander left from an earlier
                    // request.
                    if (!cancelled && (loader == null || !loader.isCancelled() )&& (expander == null || !expander.isCancelled()))
                    {
                        if (loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null)
                            {
                                final Intent notice = new Intent();
                                notice.setAction(BROADCAST_PLAYLIST_LOADED);
                                notice.addCategory(Intent.CATEGORY_DEFAULT);

                                // The playlist becomes current before the notice is sent, so
                                // receivers of the broadcast can fetch it with getCurrentPlaylist.
                                currentPlaylist = loadedPlaylist;
                                notice.putExtra(EXTRA_FILENAME, filename);

                                notice.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(notice);
                            }
                        }
                        else
                        {
                            // Reached when loadPlaylist returned null; the status extra says why,
                            // for example STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                            // the loader failed without throwing.
                            final Intent notice = new Intent();
                            notice.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            notice.putExtra(EXTRA_STATUS, status.name());
                            notice.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notice);
                        }
                    }
                    else
                    {
                        // The status is set before broadcastError because the notice copies
                        // whatever status is current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the original playlist in its current state.
                final Playlist sourcePlaylist = getCurrentPlaylist();
                if (sourcePlaylist != null)
                {
                    final String id = sourcePlaylist.id;
                    // Each id defaults to 0 when absent, and 0 names no resource, so callers must
                    // send all four ids for getStringArray to succeed.
                    final int sourceFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int sourceTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int sourceDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int sourceTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME); // Only used if SAVE_AFTER_EXPANDING is true.
                    // Saving needs the flag and a filename that is not the empty string; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist.
                    final Playlist expandedPlaylist;
                    // A cancel that arrived before expansion starts skips the resource reads and
                    // the expander entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }
                    else if (sourcePlaylist != null)
                    {
                        final Resources resources = getResources();
                        if (resources == null)
                        {
                            expandedPlaylist = null;
                        }
                        else
                        {
                            // A new expander is made for each request, built from the source
                            // playlist's id and title.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null)
                            {
                                final String[] fileURLs = resources.getStringArray(sourceFilesResId);
                                final String[] titles = resources.getStringArray(sourceTitlesResId);
                                final String[] descriptions = resources.getStringArray(sourceDescsResId);
                                final String
                                        [] trackTypes = resources.getStringArray(sourceTrackTypesResId);

                                // Copy the source playlist's properties into the expander.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                // The volatile field is read once into a local, so these
                                // assignments and the expand call all use the same expander; these
                                // four fields, plus the id and title given to the constructor, are
                                // what the expander takes from the source.
                                currentExpander.path = sourcePlaylist.folder;
                                currentExpander.url = sourcePlaylist.url;
                                currentExpander.basePath = sourcePlaylist.basePath;
                                currentExpander.fileName = sourcePlaylist.fileName;

                                expandedPlaylist = currentExpander.expand(fileURLs, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // A cancellation reported by the expander wins over any playlist it built, so
                    // a cancelled expansion is never published.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // Order here: status EXPANDED, AudioService receives the playlist, it
                        // becomes current and is broadcast, then the optional save moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Feed the playlist into the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast that the expansion has finished.
                        if (expandedPlaylist != null)
                        {
                            final Intent notice = new Intent();
                            notice.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            notice.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            notice.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(notice);
                        }

                        // Save the expanded playlist to storage.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand and no id to put in the
                    // error notice.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current in the process at this moment, loaded or
                // expanded; a missing playlist or empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here; cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeded and its age is within maxAge, otherwise
     * null with the reason left in status. Example: with maxAge 86,400,000 and a stored timestamp
     * 90,000,000 ms before now, dataAge exceeds the limit, so status becomes STALE and null is
     * returned. A timestamp later than now gives a negative age, which is also stale unless maxAge
     * is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Time is taken before the read, so the time spent loading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                // Load the playlist and use it only if it is not older than maxAge (0 or less means any age).
                loader.load(Audio41235_PlaylistManager.this, filename);
                // When the loader was cancelled or failed without throwing, the status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long dataAge = now - loader.timestamp;
                    if (maxAge <= 0L || dataAge >= 0L && dataAge <= maxAge)
                    {
                        loadedPlaylist = loader.toPlaylist(Audio41235_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here on the worker thread, before the
                        // caller's cancellation check runs.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND and not as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Reports success with BROADCAST_PLAYLIST_SAVED and failure through broadcastError; the caller
     * gets no return value.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel request sets this save's cancel policy, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(Audio41235_PlaylistManager.this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Notify the client app that the save operation was successful.
                final Intent notice = new Intent();
                notice.setAction(BROADCAST_PLAYLIST_SAVED);
                notice.addCategory(Intent.CATEGORY_DEFAULT);
                notice.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notice);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The same text, with its trailing dot removed by substring(0, length - 1), names the shared
     * preferences file used by setStatus and getStatus.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.";
    }

    /**
     * commit() writes before returning; every caller runs on the worker thread, so the write does
     * not block the main thread.
     */
    private void setStatus(final PlaylistStatus value)
    {
        status = value;

        // Persist the status value, so it can be retrieved from a different instance of Audio41235 in another process.
        final SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text is not a PlaylistStatus name. The stored value stays after the service
     * stops, so it shows the last status any instance set.
     */
    static PlaylistStatus getStatus(final ContextWrapper activity)
    {
        // Retrieve the status value, so it can be retrieved from a different instance of Audio41235 in another process.
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                activity.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            final String enumName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            returnValue = PlaylistStatus.valueOf(enumName);
        }

        return returnValue;
    }

    static boolean isExpanding(final ContextWrapper activity)
    {
        return getStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * True during either step, letting callers tell whether a new current playlist may still
     * arrive.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper activity)
    {
        final PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Covers expanding too, since an expand can end with a save.
     */
    static boolean isSavingOrExpanding(final ContextWrapper activity)
    {
        final PlaylistStatus status = getStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Names this class directly, so the request reaches this service without an intent filter.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio41235_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A maximum age of 0 means the playlist is used whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Filename and id are attached only when not null, so receivers must treat both as optional;
     * the status extra is always present.
     */
    private void broadcastError(final String filename, final String id)
    {
        // Notify the client app that an operation failed, and include the current playlist status.
        final Intent notice = new Intent();
        notice.setAction(BROADCAST_ERROR);
        notice.addCategory(Intent.CATEGORY_DEFAULT);
        notice.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            notice.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            notice.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(notice);
    }

    /**
     * Playlist expand action.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Playlist save action.
     */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Playlist cancel action.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Playlist load action.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Names of the intent extras.
     */
    static final String
            EXTRA_FILENAME =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", // String
            EXTRA_FILES_RES_ID =
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", // STRING_ARRAY
            EXTRA_TITLES_RES_ID =
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", // STRING_ARRAY
    EXTRA_TRACK_TYPES_RES_ID =
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", // STRING_ARRAY
    EXTRA_DESCRIPTIONS_RES_ID =
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",// STRING_ARRAY
    EXTRA_PLAYLIST_ID =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID",
    EXTRA_SAVE_AFTER_EXPANDING =
                    "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", // Boolean
    EXTRA_MAX_AGE_MILLISECS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", // Long
    EXTRA_STATUS =
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", // String

    // Broadcast actions
    BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
    BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
    BROADCAST_PLAYLIST_EXPANDED =
                    getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
    BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
    BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
