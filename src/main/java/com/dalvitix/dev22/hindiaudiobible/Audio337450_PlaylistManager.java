/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a saved
 * playlist file, EXPAND fills the current playlist with tracks from string-array resources, and
 * SAVE writes the current playlist back to a file. The result of each request goes out as a local
 * broadcast. The static currentPlaylist links the steps: LOAD sets it, and EXPAND and SAVE read
 * it, so a load or setCurrentPlaylist call must come first. Every status change is also written to
 * shared preferences, so the static getters can read it from any context. CANCEL is handled on the
 * main thread in onStartCommand by setting flags and cancelling the loader or expander that the
 * worker checks.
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
 * Loads, expands and saves playlists in the background and reports the
 * results as local broadcasts.
 */
public class Audio337450_PlaylistManager extends IntentService {
	
	/**
	 * The latest status, kept in memory as well. It is volatile because onDestroy reads it on the
	 * main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * getter and setter.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The loader used by the current load or save, replaced on each call. The main thread changes
	 * its cancelPolicy to stop it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The expander from the most recent EXPAND, kept so that a cancel request on the main thread
	 * can reach it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by the CANCEL action and never cleared by this class. The load and expand paths
	 * check it.
	 */
	private volatile boolean cancelled;

	public Audio337450_PlaylistManager() {
		// The simple class name becomes the name of the worker thread.
		super(Audio337450_PlaylistManager.class.getSimpleName( ));
	}
	
	static void setCurrentPlaylist( Playlist playlist ) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist( ) {
		return currentPlaylist;
	}

	 /*
     * (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate( ) {
    	super.onCreate();
        // Created before any intent is handled, because onHandleIntent, savePlaylist and
        // broadcastError all send through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy( ) {
    	
		// During a save the loader is not told to cancel, so a file write in progress is left to
		// finish. Only a load still running or pending gets the CANCEL policy.
		if ( status != PlaylistStatus.SAVING ) 
		{
			if ( playlistFile !=null && ( playlistFile.isRunning() || playlistFile.isPending() ) )
			{
				playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			}
		}
		// The expander is cancelled whatever the status is.
		if ( expander !=null && ( expander.isPending() || expander.isRunning( ) ) )
		{
    		expander.cancel();
		}
        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) 
    { 
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at
        // once, even while the worker is busy with another request.
        if ( intent != null ) 
        { 
            String action = intent.getAction();
            if ( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.CANCEL".equals( action ) ) 
            { 
            	cancelled = true;
        		if ( playlistFile != null )
				{
        			playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
        		if ( expander != null )
				{
    	    		expander.cancel();
				}
        		// Stopping the service also runs onDestroy, which repeats the cancellation checks.
        		stopSelf(); 
            } 
        } 
        // CANCEL is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId); 
    } // onStartCommand
    
	/*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent( Intent intent ) 
    {
    	if ( intent == null )
		{
	    return;
		}
        String action = intent.getAction();
        if ( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.LOAD".equals( action ) )
		{
	    // LOADING is replaced by loadPlaylist with FRESH, STALE, NOT_FOUND or ERROR_LOADING. The
	    // NOT_LOADED broadcast reports that final value.
	    setStatus( PlaylistStatus.LOADING );
	    String fileName = intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME" );
	    // defaults to one day
	    long maxAgeMillis = intent.getLongExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
		    86400000L );

	    // A null or empty name fails before any loader is made. broadcastError leaves out the file
	    // name extra when it is null.
	    if ( fileName == null || "".equals( fileName ) )
	    {
    		setStatus( PlaylistStatus.ERROR_LOADING );
    		broadcastError( fileName, null );
    		return;
	    }

	    Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

    	// Cancellation is checked first, so a playlist that finished loading after a CANCEL is
    	// dropped instead of published. A cancelled expander from an earlier request also counts
    	// here.
    	if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
		{
    		setStatus( PlaylistStatus.CANCELLED_LOADING );
    		broadcastError( fileName, null );
		}
    	else if ( playlist != null )
	    {
		if ( playlist != null )
		{
		    Intent broadcastIntent = new Intent( );
		    broadcastIntent.setAction( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_LOADED" );
		    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    // The current playlist is set before the broadcast, so receivers that call
		    // getCurrentPlaylist see the new one.
		    setCurrentPlaylist( playlist );
		    broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			    fileName );
		    broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID",
			    playlist.id );
		    broadcastManager.sendBroadcast( broadcastIntent );
		}
	    } else {
    		// This is a null result without cancellation, so the status name tells the receiver
    		// why. For example, a file saved two days ago and loaded with the default one-day age
    		// gives STALE.
    		Intent broadcastIntent = new Intent( );
    		broadcastIntent.setAction( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
    		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
    		broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name() );
    		broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", fileName );
    		broadcastManager.sendBroadcast( broadcastIntent );
	    }
		}
		else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.EXPAND".equals( action ) )
		{
	    // EXPAND works on currentPlaylist. If nothing has been loaded or set, it ends in
	    // ERROR_EXPANDING with neither an id nor a file name.
	    setStatus( PlaylistStatus.EXPANDING );

	    Playlist expandedPlaylist = null;
	    Playlist unexpandedPlaylist = currentPlaylist;

	    if ( unexpandedPlaylist != null )
	    {
		String playlistId = unexpandedPlaylist.id;

		// All four extras must name string-array resources. The default of 0 is not a valid
		// resource id.
		int filesResId = intent.getIntExtra(
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0 );
		int titlesResId = intent.getIntExtra(
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0 );
		int descriptionsResId = intent.getIntExtra(
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
		int trackTypesResId = intent.getIntExtra(
			"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
		String fileName = intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME" );
		// A null file name passes this test. savePlaylist then rejects it and sends ERROR with
		// status ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

		// Checked before any resources are read, so a request cancelled earlier does no work.
		if ( cancelled )
		{
    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    		broadcastError( null, unexpandedPlaylist.id );
    		return;
		}
		else if ( unexpandedPlaylist != null ) // load the filenames,
						       // titles,
						       // descriptions, and
						       // track types
		{
		    Resources res = getResources( );
		    if ( res != null )
		    {
			// Stored in the field before expanding, so onStartCommand and onDestroy can cancel it
			// while expand runs.
			this.expander = new Playlist.PlaylistExpander( unexpandedPlaylist.id, unexpandedPlaylist.title );
			if ( expander != null )
			{
			    String[] files = res.getStringArray( filesResId );
			    String[] titles = res.getStringArray( titlesResId );
			    String[] descriptions = res
				    .getStringArray( descriptionsResId );
			    String[] trackTypes = res
				    .getStringArray( trackTypesResId );

			    // The expander takes the source playlist's folder, file name, url and base path.
			    expander.path = unexpandedPlaylist.folder;
			    expander.fileName = unexpandedPlaylist.fileName;
			    expander.url = unexpandedPlaylist.url;
			    expander.basePath = unexpandedPlaylist.basePath;

			    expandedPlaylist = expander.expand( files, titles, descriptions, 
					trackTypes ).build( );
			}
		    }
		}

		// Cancellation wins over a result: a cancelled expansion is reported as
		// CANCELLED_EXPANDING even when build returned a playlist.
		if ( expander != null && expander.isCancelled( ) )
		{
    		setStatus( PlaylistStatus.CANCELLED_EXPANDING );
    		broadcastError( null, playlistId );
		}
		else if ( expandedPlaylist != null )
		{
	    	    setStatus( PlaylistStatus.EXPANDED );
		    // AudioService is told before currentPlaylist is replaced and before the EXPANDED
		    // broadcast goes out.
		    AudioService.onPlaylistExpanded( expandedPlaylist );

		    if ( expandedPlaylist != null )
		    {
			Intent broadcastIntent = new Intent( );
			broadcastIntent.setAction( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
			setCurrentPlaylist( expandedPlaylist );
			broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID",
				expandedPlaylist.id );
			broadcastManager.sendBroadcast( broadcastIntent );
		    }
		    // Runs on the same worker thread after the EXPANDED broadcast, moving the status to
		    // SAVING and then to SAVED or ERROR_SAVING.
		    if ( saveAfterExpanding )
		    {
			savePlaylist( expandedPlaylist, fileName );
		    }
		} else {
	    	    setStatus( PlaylistStatus.ERROR_EXPANDING );
		    broadcastError( null, playlistId );
		}
	    } else {
    		// There is no current playlist, so the error carries neither a file name nor an id.
    		setStatus( PlaylistStatus.ERROR_EXPANDING );
    		broadcastError( null, null );
	    }
		}
		else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.SAVE".equals( action ) )
		{
	    setStatus( PlaylistStatus.SAVING );
	    // Saves whatever currentPlaylist holds at this moment. A null playlist or a missing name
	    // leads to ERROR_SAVING.
	    Playlist playlist = currentPlaylist;
	    String fileName = intent.getStringExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME" );
	    savePlaylist( playlist, fileName );
		}
		else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.CANCEL".equals( action ) )
		{
	    // cancelling is handled in onStartCommand
		}
    } // onHandleIntent

	/**
	 * Reads the saved playlist file; returns the playlist only if it is not
	 * older than maxAgeMillis (no limit when maxAgeMillis is 0 or less).
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillis )
	{
		Playlist playlist = null;

		// A new loader is made for each call and stored in the field, so a cancel request reaches
		// the one in use.
		playlistFile = new Playlist.PlaylistLoader( );
		if ( playlistFile != null )
		{
		    try {
				// The time is taken before the load, so time spent reading the file is not counted
				// in the age.
				long now = System.currentTimeMillis();
			playlistFile.load( this, fileName );
			if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() )
			{
				long age = now - playlistFile.timestamp;
			// For example, with a max age of 86400000 and a timestamp 172800000 ms ago, the age is
			// over the limit and the file is STALE. A timestamp in the future makes the age
			// negative, which is also stale. A max age of 0 from createLoadIntent skips the test.
			if ( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
			{
				// cache is stale
				setStatus( PlaylistStatus.STALE );
			} 
			else // cache is OK to use
			{
				// Only a playlist within the age limit is converted, published to AudioService and
				// returned. A stale file returns null.
				playlist = playlistFile.toPlaylist( this );
				setStatus( PlaylistStatus.FRESH );
				AudioService.onPlaylistLoaded( playlist );
			}
			}
			else if ( playlistFile.hasFailed() )
			{
				// If the loader was cancelled rather than failed, the status stays LOADING and the
				// caller detects the cancellation.
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		    }
		    catch ( FileNotFoundException fnfe )
            {
        		setStatus( PlaylistStatus.NOT_FOUND );
            }
		    catch ( IOException e )
		    {
		    	e.printStackTrace();
        		setStatus( PlaylistStatus.ERROR_LOADING );
		    }
		}
		return playlist;
	} // loadPlaylist
	
	/**
	 * Writes the playlist to the given file and broadcasts the outcome.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
	    // Each failing case (no playlist, no name, or an exception from save) falls through to the
	    // ERROR_SAVING broadcast at the end.
	    if ( playlist != null && fileName != null && !"".equals( fileName ) )
	    {
	    	// This is needed on the EXPAND path, where the status was EXPANDED. Marking SAVING
	    	// keeps onDestroy from cancelling this loader.
	    	setStatus( PlaylistStatus.SAVING );

    		// Replacing the field makes this save loader the one that onStartCommand and onDestroy
    		// act on.
    		playlistFile = new Playlist.PlaylistLoader( playlist );
			if ( playlistFile == null )
		{
		    return;
		}
		try
		{
		    playlistFile.save( this, fileName );
	    
		    setStatus( PlaylistStatus.SAVED );

		    Intent broadcastIntent = new Intent( );
		    broadcastIntent.setAction( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", fileName );
		    broadcastManager.sendBroadcast( broadcastIntent );
		    // Returning here skips the error reporting below.
		    return;
		}
		catch ( IOException e )
		{
	        	e.printStackTrace();
		}
	    }
	    // Reached for invalid input or when save threw an IOException.
	    setStatus( PlaylistStatus.ERROR_SAVING );

	    broadcastError( fileName, null );
	}

	/**
	 * Keeps the status in memory and in the shared preferences so that other
	 * components can read it.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		// commit writes synchronously before returning, so the stored status is current by the
		// time a broadcast goes out.
		SharedPreferences settings = getSharedPreferences( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager", MODE_PRIVATE );
		if ( settings != null )
		{
	    	SharedPreferences.Editor editor = settings.edit();
			if ( editor != null )
		{
	    		// getStatus reads the same preferences file and key.
	    		editor.putString( STATUS_EXTRA, status.name( ) );
			editor.commit( );
		}
	}
	} // setStatus
	
	/**
	 * Returns UNKNOWN until a status has been stored. The value is the last one written by any
	 * instance, since preferences persist on disk.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager", MODE_PRIVATE );
		if ( settings != null && settings.contains( STATUS_EXTRA ))
		{
		   status = PlaylistStatus.valueOf( settings.getString( STATUS_EXTRA, PlaylistStatus.UNKNOWN.name() ));
		}

		return status;
	}

	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Both checks read the stored status, so they work without a reference to a running service.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context ); 

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context ); 

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that loads the saved playlist regardless of its age.
	 */
	static Intent createLoadIntent( Context context, String fileName )
	{
		// A max age of 0 turns off the age test in loadPlaylist, so a file of any age is used.
		Intent intent = new Intent( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.LOAD", null,
				context, Audio337450_PlaylistManager.class );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", fileName );
		intent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		
		return intent;
	}

	/**
	 * The single ERROR action serves load, expand and save. The status name is always included,
	 * while the file name and id are added only when they are not null.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
	    Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.ERROR" );
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Reads the status field, so each caller sets the failing status before calling this.
	    broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name( ) );
	    if ( fileName != null )
	    {
		broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", fileName );
	    }
	    if ( playlistId != null )
	    {
		broadcastIntent.putExtra( "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId );
	    }
	    broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	public static String getActionPrefix( )
	{
	    // The shared start of every action and broadcast name used above, so callers can build or
	    // match them.
	    return "com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.";
	}

	/**
	 * The key within the preferences file that setStatus writes and getStatus reads.
	 */
	private static final String STATUS_EXTRA = "STATUS";
}
