/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * getStatus and its helpers without binding. The loaded or expanded playlist lives in a static
 * field shared with the rest of the app, and expand works from it, so a load or setCurrentPlaylist
 * must come first. Cancel requests are caught in onStartCommand before they are queued, and reach
 * the running loader or expander through volatile fields.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio337445_PlaylistManager extends IntentService
{
    private static final String ACTION_LOAD = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set by a cancel request on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the work onHandleIntent is
     * running; savePlaylist also replaces loader with a saving instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Mirror of the last status written by setStatus; sendErrorBroadcast and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Shared by every service instance and by callers of the static accessors; a successful load
     * or expand replaces it, and the save action writes it out.
     */
    private static Playlist playlist;

    public Audio337445_PlaylistManager()
    {
        super("Audio337445_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio337445_PlaylistManager.playlist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Loader work is cancelled only when not saving, so a save in progress is not cancelled
        // here; the loader is stopped by setting its cancel policy rather than by a call.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
        if (builder != null && (builder.isPending() || builder.isRunning()))
            builder.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // IntentService runs onStartCommand on the main thread while onHandleIntent may still be
        // busy with an earlier intent, so cancel is handled here to reach running work at once;
        // the intent is still passed to super, which queues it, and its queued branch does
        // nothing.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is recorded before validation so pollers see work in progress; a missing
                // or empty filename then ends as ERROR_LOADING with an error broadcast.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day: 60*60*24*1000 = 86,400,000 ms; createLoadIntent sends 0,
                // which turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else
                {
                    Playlist p = loadPlaylist(filename, maxAge);
                    // The expander field is checked as well, so an expander cancelled during an
                    // earlier expand in this service instance also marks this load as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (p != null)
                    {
                        if (p != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast is sent, so
                            // getCurrentPlaylist already returns it when receivers react.
                            playlist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Reached when loadPlaylist returned null without a cancel; EXTRA_STATUS
                        // carries the status it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local reference to the static playlist, so a setCurrentPlaylist call
                // meanwhile does not change what is expanded; its id is kept for error broadcasts.
                final Playlist playlist = Audio337445_PlaylistManager.playlist;
                if (playlist != null)
                {
                    final String playlistId = playlist.id;
                    // Each array id falls back to 0 when absent, and 0 is not a valid resource id,
                    // so all four must be supplied for expandPlaylist's getStringArray calls.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag; a missing filename still passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING.
                    final boolean autosave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist p = null;
                    // A cancel that arrived before this point ends the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        p = res != null ? expandPlaylist(res, playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
                    }
                    // After expansion only the expander's own cancel flag is consulted.
                    if (builder != null && builder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (p != null)
                    {
                        // The audio service is notified first, then the static playlist is
                        // replaced and the expanded broadcast sent, all before any autosave
                        // starts.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        if (p != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio337445_PlaylistManager.playlist = p;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (autosave)
                        {
                            savePlaylist(p, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever the static field holds; with no playlist loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist p = playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // A saved playlist older than maxAge (or dated in the future) counts as stale
                    long age = now - loader.timestamp;
                    // Example with the default one-day maxAge: a file stamped two days ago has age
                    // 172,800,000 ms, above 86,400,000, so it is STALE and p stays null; with
                    // maxAge 0 every file read without failure is accepted.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file is converted, and AudioService hears of it before
                        // onHandleIntent broadcasts it.
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast
        // carrying the filename.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and replaces the loader field, which
            // onDestroy leaves alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    /**
     * Carries the playlist's folder, URL, base path and file name over to the expanded
     * playlist.
     */
    private Playlist expandPlaylist(Resources res, Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
    {
        Playlist p = null;
        // Stored in the field before the arrays are read so onStartCommand and onDestroy can
        // cancel it while expand runs; it starts from the source playlist's id and title.
        builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
        if (builder != null)
        {
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            builder.path = playlist.folder;
            builder.url = playlist.url;
            builder.basePath = playlist.basePath;
            builder.fileName = playlist.fileName;
            p = builder.expand(files, titles, descriptions, trackTypes).build();
        }
        return p;
    }

    private void setStatus(PlaylistStatus status)
    {
        // commit writes synchronously, so the status is persisted before this returns and a
        // getStatus call from another component sees it at once.
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is
        // turned back into a PlaylistStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read the persisted status, so they reflect the last step this service recorded
     * even when it is not running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * maxAge 0 makes loadPlaylist skip the staleness check, so any file of that name that loads
     * without failure is accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio337445_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return serviceIntent;
    }

    /**
     * Each error broadcast carries the current status name, letting receivers tell cancelled
     * outcomes from errors; filename and playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The action and broadcast names above start with this prefix; the extra keys use a different
     * one.
     */
    public static String getActionPrefix()
    {
        return "com.dalvitix.dev22.hindiaudiobible.Audio337445.PlaylistManager.";
    }
}
