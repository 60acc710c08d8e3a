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
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding
 * and saving of {@link Playlist} objects.
 * <p/>
 * This service uses a static field to pass the loaded or expanded Playlist object to the caller.
 * Other information is passed back by sending a broadcasted Intent.
 * 
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 *
 */
public class Audio337455_PlaylistManager extends IntentService {
	// Currently loaded or expanded playlist
	private static Playlist currentPlaylist=null;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because the worker thread writes them in onHandleIntent, while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistFile; // For saving as well as loading
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled=false;

	// Intent actions & extras
	private static final String ACTION_PREFIX="com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.";
	
	// Name of the SharedPreferences file holding the status
	private static final String PREFS_NAME="com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager";
	
	// List of actions we support
	private static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	private static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	
	private static final String EXTRA_PREFIX="com.dalvitix.dev22.hindiaudiobible.PlaylistManager."; 

	// Filename to load
	private static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
		
	// Flag to save playlist to file after expanding
	private static final String EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	// Resource IDs to expand a playlist from
	private static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";

	// List of broadcasts we send
	private static final String BROADCAST_ERROR=ACTION_PREFIX+"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";

	/**
	 * Constructor.
	 */
	public Audio337455_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio337455_PlaylistManager");
	}

	/**
	 * Initializes the system.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers these broadcasts only inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any running load or expand operation.
	 */
	@Override
	public void onDestroy() {
		// playlistFile is also the saver, so during SAVING it is left alone and a save in progress
		// is not cancelled when the service is destroyed.
		if (status!=PlaylistStatus.SAVING) {
			if (playlistFile!=null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.cancelPolicy=Playlist.PlaylistLoader.CancelPolicy.CANCEL;
			}
		}
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Optionally processes the ACTION_CANCEL Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action=intent.getAction();
			// If action is CANCEL then set "cancelled" flag so we know not to continue a load or expand
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (playlistFile!=null) {
					playlistFile.cancelPolicy=Playlist.PlaylistLoader.CancelPolicy.CANCEL;
				}
				if (expander!=null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Processes load, expand, cancel and save Intents using a worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);												
				}
				else {
					Playlist playlist=loadPlaylist(filename,maxAgeMillisecs);
					if (cancelled || (playlistFile!=null && playlistFile.isCancelled()) || (expander!=null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);												
					}
					else {
						if (playlist!=null) {
							// Make the loaded playlist available statically, then broadcast Intent
							if (playlist!=null) {
								Intent broadcastIntent=new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before sending, so receivers that call
								// getCurrentPlaylist see the new playlist.
								currentPlaylist=playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// EXTRA_STATUS tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING. It is still LOADING if the loader failed
							// without throwing.
							Intent broadcastIntent=new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
								
				// Expanding always works on the static currentPlaylist. If nothing was loaded or
				// set first, the result is ERROR_EXPANDING with no filename or id.
				final Playlist unexpandedPlaylist=currentPlaylist;

				if (unexpandedPlaylist!=null) {
					Playlist playlist=null;				
					// The id is kept so error broadcasts report the playlist that was being
					// expanded, even after currentPlaylist is replaced.
					final String unexpandedPlaylistId=unexpandedPlaylist.id;
					// All four resource ids are needed. The default 0 is not a valid resource id,
					// and getStringArray throws Resources.NotFoundException for it.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist!=null) {
						Resources res=getResources();
						if (res!=null) {			
							expander=new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							if (expander!=null) {							
								final String[] rawFiles=res.getStringArray(filesResId);
								final String[] titles=res.getStringArray(titlesResId);
								final String[] descriptions=res.getStringArray(descriptionsResId);
								final String[] trackTypes=res.getStringArray(trackTypesResId);
								
								expander.path=unexpandedPlaylist.folder;
								expander.url=unexpandedPlaylist.url;
								expander.basePath=unexpandedPlaylist.basePath;
								expander.fileName=unexpandedPlaylist.fileName;
															
								playlist=expander.expand(rawFiles, titles, descriptions, trackTypes).build();
							}					
						}
					}				
					
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
					else {
						if (playlist!=null) {
							setStatus(PlaylistStatus.EXPANDED);
							// This receives the expanded playlist, before currentPlaylist is
							// replaced below.
							AudioService.onPlaylistExpanded(playlist);
	                        if (playlist!=null) {
	                            Intent broadcastIntent=new Intent();
	                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                            currentPlaylist=playlist;
	                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                            broadcastManager.sendBroadcast(broadcastIntent);
	                        }
											
							// Saving comes after the EXPANDED broadcast, so receivers get EXPANDED
							// before SAVED or ERROR. Status then moves EXPANDED, SAVING, SAVED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);						
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// This saves whatever currentPlaylist holds when the Intent is handled, not when
				// it was sent.
				final Playlist playlist=currentPlaylist;
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);				
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Loads a playlist from a file named {@code filename}. If the playlist
	 * is older than {@code maxAgeMillisecs}, then a null playlist is returned 
	 * instead.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist=null;
		
		playlistFile=new Playlist.PlaylistLoader();
		if (playlistFile!=null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				final long now=System.currentTimeMillis();

				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {		
					long age=now-playlistFile.timestamp;
					// A maxAgeMillisecs of 0 or less turns the age check off. A negative age
					// (timestamp in the future) also counts as stale. Example: maxAge 86,400,000
					// (1 day) and a file saved 25 hours ago gives age 90,000,000, so the status is
					// STALE and null is returned.
					if (maxAgeMillisecs>0 && (age<0 || age>maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist=playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fe) {
				// This catch must stay before IOException, because FileNotFoundException is a
				// subclass and Java rejects the reverse order.
				setStatus(PlaylistStatus.NOT_FOUND);				
			}
			catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves an expanded version of the playlist to a file named {@code filename}
	 * and sends BROADCAST_PLAYLIST_SAVED back with EXTRA_FILENAME set to {@code filename}
	 * as well.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);												
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Assigning playlistFile here means onDestroy and CANCEL act on the saver, not the
			// earlier loader.
			playlistFile=new Playlist.PlaylistLoader(playlist);
			if (playlistFile==null) {
				return;
			}
			else {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent=new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return; // OKAY to leave
				}
				catch (IOException ie) {
					ie.printStackTrace();
				}
			}
			
			// This is reached only when save() threw.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);												
		}		
	}
	
	/**
	 * Set status and store it in SharedPreferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		
		// Status is persisted so other components can read it through getStatus without binding
		// to the service. commit() writes synchronously, so a read right after sees the new value.
		final SharedPreferences sharedPreferences=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (sharedPreferences!=null) {
			final SharedPreferences.Editor editor=sharedPreferences.edit();
			if (editor!=null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * Reads the current status of any load or expand operation.
	 * 
	 * @return One of the {@link PlaylistStatus} values
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);		
		if (sharedPreferences!=null && sharedPreferences.contains("STATUS")) {
			final String statusName=sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, for example after renaming one.
			status=PlaylistStatus.valueOf(statusName);
		}	
		
		return status;
	}
	
	/**
	 * Indicates if expanding is in progress.
	 * 
	 * @return True if the current {@link PlaylistStatus} is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates if loading or expanding is in progress.
	 * 
	 * @return True if the current {@link PlaylistStatus} is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates if saving or expanding is in progress.
	 * 
	 * @return True if the current {@link PlaylistStatus} is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Creates an Intent for loading a playlist from {@code filename} without an 
	 * age check.
	 * 
	 * @return An Intent that can be used to start the load process
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio337455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0L turns the age check off in loadPlaylist. Without the extra, the default would be one
		// day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Broadcasts the current status, {@code filename} and {@code unexpandedPlaylistId}
	 * through BROADCAST_ERROR.
	 */
	private void broadcastError(String filename, String unexpandedPlaylistId) {
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status set just before the call, for example ERROR_SAVING or
		// CANCELLED_LOADING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (unexpandedPlaylistId!=null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, unexpandedPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
		
	/**
	 * Sets the currently loaded or expanded playlist.
	 * @param newCurrentPlaylist <em>OPTIONAL</em>, the new playlist
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist=newCurrentPlaylist;
	}
	
	/**
	 * Gets the currently loaded or expanded playlist.
	 * @return <em>OPTIONAL</em>, the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
