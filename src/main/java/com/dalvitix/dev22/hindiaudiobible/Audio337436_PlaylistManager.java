/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * driven by the ACTION_ intents below. Results and failures go out as local broadcasts that carry
 * the filename, playlist id or status name. A playlist that loads or expands successfully is kept
 * in the static currentPlaylist, and later expand and save requests read it from there, so one of
 * those must come first. Every status change is also written to shared preferences, so other
 * components can poll getStatus without a reference to this service. CANCEL is handled on the main
 * thread in onStartCommand, so it takes effect while a job is still running.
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

public class Audio337436_PlaylistManager extends IntentService
{
    /**
     * Holds the last value passed to setStatus. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent writes it on the worker thread;
     * broadcastError also reads it to fill in EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Whichever loader was created last, by loadPlaylist or savePlaylist; the main thread reaches
     * it through this field to set its cancel policy.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset, so once a CANCEL arrives every later load or
     * expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by all instances of the service and outlives each one; a successful
     * load or expand replaces it.
     */
    private static Playlist currentPlaylist;


    public Audio337436_PlaylistManager()
    {
        super("Audio337436_PlaylistManager");
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every result and error is sent through
        // it, so receivers get in-process broadcasts only.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // While a save is in progress the loader is left untouched on shutdown; otherwise a load
        // that is still running or pending gets the CANCEL policy.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL can reach
        // a job that onHandleIntent is still working on instead of waiting behind it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Raise the flag before touching the helpers, so the worker sees cancellation even
                // when neither loader nor expander exists yet.
                cancelled = true;

                if (loader != null)
                {
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The intent is still handed to the IntentService queue, so CANCEL later arrives in
        // onHandleIntent as well, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is written first, so isLoadingOrExpanding reports true for the whole
                // load, including the failure paths below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename never reaches the loader; the error broadcast then
                // carries no filename extra, since broadcastError skips nulls.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // Returns null on any failure, and the specific reason is left in status; the
                    // branches below use both.
                    Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                    // Cancellation is checked before the result, so even a playlist that loaded
                    // completely is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast goes out, so a receiver that calls
                            // getCurrentPlaylist on PLAYLIST_LOADED already sees the new playlist.
                            Audio337436_PlaylistManager.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(Audio337436_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(Audio337436_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Sent for a null result without cancellation; EXTRA_STATUS carries the
                        // reason loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(Audio337436_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(Audio337436_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist from an earlier load or
                // setCurrentPlaylist; with none, it ends below as ERROR_EXPANDING with neither
                // filename nor id.
                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    boolean savePlaylist = false;

                    String playlistId = playlist.id;

                    // The four ids default to 0, and Resources.getStringArray throws for an id it
                    // cannot find, so callers must supply all four extras.
                    int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x00000000);
                    int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x00000000);
                    int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x00000000);
                    int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x00000000);

                    Playlist expandedPlaylist;
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a non-empty filename;
                    // savePlaylist also refuses a null filename.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        savePlaylist = true;
                    }

                    // Returns early, so no expander is created and the id comes from the playlist
                    // read above.
                    if (cancelled)
                    {
                        expandedPlaylist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // A new expander replaces the field, so a CANCEL arriving from here on
                            // calls cancel on the expander that is actually running.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] trackTypes = resources.getStringArray(resIdTrackTypes);

                                // The source location fields are copied over so the built playlist
                                // keeps the original's folder, url, base path and file name.
                                expander.path = playlist.folder;
                                expander.url = playlist.url;
                                expander.basePath = playlist.basePath;
                                expander.fileName = playlist.fileName;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                expandedPlaylist = null;
                            }
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }

                    // As with loading, the expander's cancel flag takes precedence over a non-null
                    // result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The audio service is told before the broadcast goes out and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null)
                        {
                            // broadcast the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later
                            // ACTION_SAVE without expansion writes this version.
                            Audio337436_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(Audio337436_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save the expanded version if requested.
                        if (savePlaylist)
                        {
                            // Runs after the EXPANDED broadcast, so status moves on from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * @return the loaded playlist, or null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
    {
        Playlist playlist = null;

        // Assigned to the field, not a local, so onStartCommand and onDestroy can set this
        // loader's cancel policy while load is running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is read before load, so the age below does not include the time spent
                // reading the file.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with the default max age 86400000 and a timestamp 90000000 ms
                    // before timeNow, the age is 90000000, which is above the limit, so the result
                    // is STALE and null. A timestamp later than timeNow gives a negative age and
                    // is also stale.
                    long age = timeNow - loader.timestamp;
                    // A max age of zero or less turns the age check off, so any playlist that read
                    // without error counts as FRESH.
                    if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // ahead of the general one to keep NOT_FOUND distinct.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Publishes PLAYLIST_SAVED on success; any other outcome reaches the error path at the end.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built from the playlist and replaces the field, so onDestroy's SAVING
            // check keeps this loader from being cancelled on shutdown.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returns here so the error status and broadcast below apply only to invalid
                // arguments or an IOException.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Each status is also written under "STATUS" so getStatus and the is... helpers can read
     * it from any context, even after this instance has gone.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first, so broadcastError in this same thread reports the new status.
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) 
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so by the time setStatus returns, getStatus in
                // another component reads the new value.
                editor.commit();
            }
        }
    }


    /**
     * Falls back to UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
        {
            // Only enum names written by setStatus are stored under this key, so valueOf turns
            // them back into the same constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * Both helpers read the persisted status, not the field, so they work from any context,
     * including when no instance of the service exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * The max age is 0, which turns the staleness check off, so a load started this way is never
     * rejected as STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio337436_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this to put the right
        // reason into the broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    public static String getActionPrefix()
    {
        // Gives PACKAGE_NAME.SHORT_NAME.PlaylistManager., the common prefix of every ACTION_ and
        // BROADCAST_ string. It does not match the EXTRA_ keys, which leave out SHORT_NAME.
        return PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.";
    }


    private static final String PACKAGE_NAME = "com.dalvitix.dev22.hindiaudiobible";
    private static final String SHORT_NAME = "Audio337436";
    /**
     * setStatus and getStatus both use this name, so they must keep sharing it.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager";

    /**
     * Extra keys are built from PACKAGE_NAME alone, without SHORT_NAME, so the same keys are used
     * in requests and in broadcasts.
     */
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.action.CANCEL";

    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so receiver filters may declare that category
     * and still match.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + "." + SHORT_NAME + ".PlaylistManager.broadcast.ERROR";
}
