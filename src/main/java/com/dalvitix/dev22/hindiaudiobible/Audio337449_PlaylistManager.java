/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a saved playlist file, EXPAND
 * builds a larger playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Results go out as local broadcasts (loaded, not loaded, expanded,
 * saved, error) that carry the filename, the playlist id or the status name. The loaded or
 * expanded playlist is held in a static field, and EXPAND and SAVE work on whatever that field
 * holds, so a successful LOAD or a call to setCurrentPlaylist must fill it first. Each step
 * records its PlaylistStatus both in a field and in private shared preferences, and the static
 * status queries read the preferences without a service reference.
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

/**
 * Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never overlap.
 * CANCEL is acted on in onStartCommand on the main thread as soon as it arrives.
 */
public class Audio337449_PlaylistManager extends IntentService
{

    /**
     * Static, so the playlist outlives each service instance. It is replaced only after a
     * successful LOAD or EXPAND, or through setCurrentPlaylist, and it is left unchanged on
     * failure or cancellation.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds the last status that was set. broadcastError and the not-loaded broadcast read its
     * name, and onDestroy checks it for SAVING. It is volatile because the worker thread writes it
     * and main-thread callbacks read it.
     */
    private volatile PlaylistStatus status;
    /**
     * The expander and loader of the current job. They are written on the worker thread and read
     * on the main thread by onStartCommand and onDestroy, which cancel them, so they are volatile.
     */
    private volatile Playlist.PlaylistExpander builder;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent, and the LOAD and EXPAND branches check it. Nothing here clears it,
     * so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio337449_PlaylistManager()
    {
        super( "Audio337449_PlaylistManager" );
        // UNKNOWN is set only in memory. The stored preference keeps whatever an earlier instance
        // wrote until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist( Playlist playlist )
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
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left alone, so a save in progress is not given
        // the CANCEL policy. In any other status, a running or pending loader gets that policy.
        if ( status != PlaylistStatus.SAVING )
        {
            if ( loader != null )
                if ( loader.isRunning() || loader.isPending() )
                    loader.cancelPolicy = (Playlist.PlaylistLoader.CancelPolicy.CANCEL);
        }
        // The expander is cancelled whatever the status is.
        if ( builder != null )
            if ( builder.isPending() || builder.isRunning() )
                builder.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, so CANCEL takes effect
     * while a LOAD or EXPAND is still running.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( Audio337449_PlaylistManager.Action.CANCEL.equals( action ) )
            {
                cancelled = true;
                if ( loader != null )
                    loader.cancelPolicy = (Playlist.PlaylistLoader.CancelPolicy.CANCEL);
                if ( builder != null )
                    builder.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, goes to the IntentService queue. If a CANCEL reaches
        // onHandleIntent, it matches none of the actions there and does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if ( intent != null )
        {
            final String action = intent.getAction();
            if ( Audio337449_PlaylistManager.Action.LOAD.equals( action ) )
            {
                setStatus( PlaylistStatus.LOADING );
                String filename = intent.getStringExtra( Audio337449_PlaylistManager.Extra.FILENAME );
                // A missing extra sets a limit of one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. A
                // value of 0 or less turns the age check off.
                long maxAgeMilliSecs = intent.getLongExtra( Audio337449_PlaylistManager.Extra.MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 );
                // A null filename is reported in an ERROR broadcast with no FILENAME extra,
                // because broadcastError skips null values.
                if ( filename == null || "".equals( filename ) )
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                    return;
                }
                Playlist newPlaylist = loadPlaylist( filename, maxAgeMilliSecs );
                // Cancellation overrides any result: a loaded playlist is dropped and
                // currentPlaylist stays as it was.
                if ( cancelled || (loader!=null && loader.isCancelled()) || (builder!=null && builder.isCancelled()))
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, null );
                }
                else if ( newPlaylist != null )
                {
                    if ( newPlaylist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( Audio337449_PlaylistManager.Broadcast.PLAYLIST_LOADED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // This is the only LOAD path that replaces currentPlaylist. The status
                        // stays FRESH, as loadPlaylist set it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra( Audio337449_PlaylistManager.Extra.FILENAME, filename );
                        broadcastIntent.putExtra( Audio337449_PlaylistManager.Extra.PLAYLIST_ID, newPlaylist.id );
                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( Audio337449_PlaylistManager.Broadcast.PLAYLIST_NOT_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra( Audio337449_PlaylistManager.Extra.STATUS, status.name() );
                    broadcastIntent.putExtra( Audio337449_PlaylistManager.Extra.FILENAME, filename );
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            }
            else if ( Audio337449_PlaylistManager.Action.EXPAND.equals( action ) )
            {
                setStatus( PlaylistStatus.EXPANDING );
                // Read once into a local, so the whole expansion works on one playlist even if
                // currentPlaylist is replaced in the meantime.
                Playlist basePlaylist = currentPlaylist;
                if ( basePlaylist == null )
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                else
                {
                    String basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra( Audio337449_PlaylistManager.Extra.FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( Audio337449_PlaylistManager.Extra.TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( Audio337449_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( Audio337449_PlaylistManager.Extra.TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( Audio337449_PlaylistManager.Extra.FILENAME );
                    // An empty filename turns saving off, but a null one does not. With a null
                    // filename and the flag true, savePlaylist later sets ERROR_SAVING and sends
                    // an ERROR broadcast after the expanded one.
                    boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( Audio337449_PlaylistManager.Extra.SAVE_AFTER_EXPANDING, false );

                    Playlist newPlaylist = null;
                    // A CANCEL that arrived before this point ends the job before any resources
                    // are read.
                    if ( cancelled )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylist.id );
                        return;
                    }
                    else if ( basePlaylist != null )
                    {
                        Resources res = getResources();
                        if ( res != null )
                        {
                            builder = new Playlist.PlaylistExpander( basePlaylist.id, basePlaylist.title );
                            if ( builder != null )
                            {
                                String[] files = res.getStringArray( filesResId );
                                String[] titles = res.getStringArray( titlesResId );
                                String[] descriptions = res.getStringArray( descriptionsResId );
                                String[] trackTypes = res.getStringArray( trackTypesResId );
                                // The base playlist's location fields are copied, so the expanded
                                // playlist is built with the same folder, url, base path and file
                                // name.
                                builder.path = basePlaylist.folder;
                                builder.url = basePlaylist.url;
                                builder.basePath = basePlaylist.basePath;
                                builder.fileName = basePlaylist.fileName;
                                newPlaylist = builder.expand( files, titles, descriptions, trackTypes ).build();
                            }
                        }
                    }

                    // The builder check comes first, so an expansion cancelled partway reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if ( builder != null && builder.isCancelled() )
                    {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, basePlaylistId );
                    }
                    else if ( newPlaylist != null )
                    {
                        // EXPANDED is stored before the broadcast, so a receiver that calls
                        // isExpanding already gets false.
                        setStatus( PlaylistStatus.EXPANDED );
                        // AudioService is passed the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded( newPlaylist );
                        if ( newPlaylist != null )
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( Audio337449_PlaylistManager.Broadcast.PLAYLIST_EXPANDED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra( Audio337449_PlaylistManager.Extra.PLAYLIST_ID, newPlaylist.id );
                            broadcastManager.sendBroadcast( broadcastIntent );
                        }
                        // Saving comes after the broadcast. Receivers get PLAYLIST_EXPANDED first,
                        // then PLAYLIST_SAVED or ERROR, while the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if ( saveAfterExpanding )
                            savePlaylist( newPlaylist, filename );
                    }
                    else
                    {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, basePlaylistId );
                    }
                }
            }
            else if ( Audio337449_PlaylistManager.Action.SAVE.equals( action ) )
            {
                // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( Audio337449_PlaylistManager.Extra.FILENAME ) );
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh. Otherwise it returns
     * null and leaves the reason in status (STALE, NOT_FOUND or ERROR_LOADING), or sets no new
     * status when the loader was cancelled. The loader is stored in the field before loading, so a
     * CANCEL that arrives during the load can reach it.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMilliSecs )
    {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if ( loader != null )
            try
            {
                // The time is taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                loader.load( this, filename );
                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    long age = now - loader.timestamp;
                    // Example: a limit of 3,600,000 ms, now 10,000,000 and a file timestamp of
                    // 5,000,000 give an age of 5,000,000, so the file is STALE and no playlist is
                    // returned. A timestamp later than now gives a negative age, which also counts
                    // as stale.
                    if ( maxAgeMilliSecs > 0 && ( age < 0 || age > maxAgeMilliSecs ) )
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        // Only a fresh file is turned into a playlist and handed to AudioService.
                        result = loader.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( result );
                    }
                }
                else if ( !loader.isCancelled() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch ( FileNotFoundException e )
            {
                // A missing file is kept apart from other read errors, so the not-loaded broadcast
                // can carry NOT_FOUND.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        return result;
    }

    /**
     * Writes the playlist to filename and sends PLAYLIST_SAVED with that filename, or sends an
     * ERROR broadcast with ERROR_SAVING. Both SAVE and EXPAND with saving call it.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
            return;
        }

        setStatus( PlaylistStatus.SAVING );
        // A loader built around the playlist takes over the loader field, so CANCEL and onDestroy
        // now see this one.
        loader = new Playlist.PlaylistLoader( playlist );
        if ( loader == null )
        {
            return;
        }
        try
        {
            loader.save( this, filename );
            setStatus( PlaylistStatus.SAVED );
            Intent intent = new Intent();
            intent.setAction( Audio337449_PlaylistManager.Broadcast.PLAYLIST_SAVED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            intent.putExtra( Audio337449_PlaylistManager.Extra.FILENAME, filename );
            broadcastManager.sendBroadcast( intent );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * The field is set before the preferences. Callers that broadcast right after this call rely
     * on the field already holding the new status.
     */
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;
        // Persisted with commit(), which writes before returning, so getStatus callers see the
        // new value without a service reference.
        SharedPreferences sharedPrefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if ( sharedPrefsEditor != null )
            {
                // Stored by enum name. Renaming a PlaylistStatus constant makes valueOf in
                // getStatus throw IllegalArgumentException for old stored values.
                sharedPrefsEditor.putString( PREF_STATUS, status.name() );
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Static, so other components can read the status without a service instance. Returns UNKNOWN
     * when no status has been stored. The stored value outlives the service, so after it stops
     * this still returns the last status, such as SAVED or STALE.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPrefs != null && sharedPrefs.contains( PREF_STATUS ) )
            result = PlaylistStatus.valueOf( sharedPrefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return result;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        return ( getStatus( context ) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        // LOADING and EXPANDING are the two statuses in which the worker is running a job that can
        // replace currentPlaylist.
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }

    static Intent createLoadIntent( Context context, String filename )
    {
        Intent result = new Intent( Audio337449_PlaylistManager.Action.LOAD, null, context, Audio337449_PlaylistManager.class );
        result.putExtra( Audio337449_PlaylistManager.Extra.FILENAME, filename );
        // A maximum age of 0 makes loadPlaylist skip the age check, so any readable file is
        // accepted whatever its timestamp.
        result.putExtra( Audio337449_PlaylistManager.Extra.MAX_AGE_MILLISECS, (long) 0 );
        return result;
    }

    /**
     * Sends the ERROR broadcast with the current status name, so callers must call setStatus first
     * for the name to match the failure. A null filename or id is left out of the intent.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent intent = new Intent();
        intent.setAction( Audio337449_PlaylistManager.Broadcast.ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( Audio337449_PlaylistManager.Extra.STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( Audio337449_PlaylistManager.Extra.FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( Audio337449_PlaylistManager.Extra.PLAYLIST_ID, playlistId );
        broadcastManager.sendBroadcast( intent );
    }


    /**
     * Actions and broadcasts share this prefix. For example, LOAD becomes PACKAGE_NAME followed by
     * ".action.LOAD".
     */
    public static String getActionPrefix()
    {
        return PACKAGE_NAME + ".";
    }

    /**
     * Intent actions this service acts on. onHandleIntent ignores any other action, and CANCEL is
     * acted on only in onStartCommand.
     */
    public static class Action
    {
        public static final String LOAD = getActionPrefix() + "action.LOAD";
        public static final String EXPAND = getActionPrefix() + "action.EXPAND";
        public static final String SAVE = getActionPrefix() + "action.SAVE";
        public static final String CANCEL = getActionPrefix() + "action.CANCEL";

        private Action()
        {
        }
    }

    /**
     * Actions of the broadcasts this service sends through LocalBroadcastManager. Receivers must
     * register with LocalBroadcastManager to get them.
     */
    public static class Broadcast
    {
        public static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        public static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
        public static final String ERROR = getActionPrefix() + "broadcast.ERROR";

        private Broadcast()
        {
        }
    }

    // Extras use a shorter prefix than actions and broadcasts
    public static class Extra
    {
        /**
         * FILENAME is read from incoming intents and also put on outgoing broadcasts. STATUS and
         * PLAYLIST_ID appear only on broadcasts.
         */
        public static final String FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
        public static final String MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + ".extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TRACK_TYPES_RES_ID";
        public static final String SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + ".extra.SAVE_AFTER_EXPANDING";
        public static final String STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
        public static final String PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";

        private Extra()
        {
        }
    }

    /**
     * Also used as the preference file name, so changing it changes both the action names and
     * where the status is stored.
     */
    private static final String PACKAGE_NAME = "com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager";
    private static final String EXTRA_PACKAGE_NAME = "com.dalvitix.dev22.hindiaudiobible.PlaylistManager";

    /**
     * The preference file name follows PACKAGE_NAME. Renaming it starts a new file, and getStatus
     * returns UNKNOWN until the next setStatus.
     */
    private static final String PREFS_NAME = PACKAGE_NAME;
    private static final String PREF_STATUS = "STATUS";

}
