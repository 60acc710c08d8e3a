/*
 * Runs playlist work on a background worker thread: a LOAD intent reads a playlist file and checks
 * its age, an EXPAND intent builds a fuller playlist from the current one using four string-array
 * resources, and a SAVE intent writes the current playlist to a file. Results go out as local
 * broadcasts whose action names start with the shared prefix, and the static current playlist is
 * replaced after each successful load or expand. Each step records its status both in a volatile
 * field and in private SharedPreferences, so other components can query it through the static
 * helpers. CANCEL intents act when they are delivered instead of waiting in the queue, flagging
 * and cancelling the active loader or expander.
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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread.
 */
public class Audio41224_PlaylistManager extends IntentService {
	/**
	 * Holds the same text that getActionPrefix returns; each action and broadcast name this
	 * service compares or sends is this prefix plus a suffix such as action.LOAD.
	 */
	final private String ACTION_PREFIX = "com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager." ;

	//
	// The current status of the PlaylistManager.
	//

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader for the file being read or written; it is replaced on each load and each save, so
	 * onDestroy and cancellation act on whichever began last.
	 */
	private volatile Playlist.PlaylistLoader playlistFile ;
	private volatile Playlist.PlaylistExpander playlistBuilder ;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * nothing here clears it, so it stays set for the life of this service instance.
	 */
	private volatile boolean cancelled ;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Shared by every instance: written after a successful load or expand, and read by EXPAND as
	 * its source and by SAVE as what it writes.
	 */
	static private Playlist currentPlaylist = null ;
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist ; }
	static Playlist getCurrentPlaylist() { return currentPlaylist ; }

	public Audio41224_PlaylistManager() {
		super("Audio41224_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate() ;

		broadcastManager	= LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the file write can finish; only a loader that
		// is still reading is told to cancel.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isRunning() || playlistFile.isPending()) {
				playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL ;
			}
		}

		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel() ;
			}
		}

		super.onDestroy() ;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for one worker thread, so a CANCEL checked here acts at
		// once instead of waiting behind the LOAD or EXPAND it targets.
		if ((intent != null) && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true ;
			if (playlistFile != null) {
				playlistFile.cancelPolicy = Playlist.PlaylistLoader.CancelPolicy.CANCEL ;
			}

			if (playlistBuilder != null) {
				playlistBuilder.cancel() ;
			}

			stopSelf();
		}

		// The CANCEL intent is still queued after this; its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The action matches ACTION_PREFIX plus action.LOAD, and a max age of 0 makes loadPlaylist
	 * accept the file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.action.LOAD",
				null,
				context,
				Audio41224_PlaylistManager.class);


		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L) ;

		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING) ;
				final String filename ;
				final long maxAge ;

				filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME");
				// Without this extra the limit is one day: 24*60*60*1000 = 86,400,000 ms.
				maxAge = intent.getLongExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L) ;

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The outcome counts only if no CANCEL arrived and neither the loader nor the
					// expander reports itself cancelled.
					if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((playlistBuilder == null) || !playlistBuilder.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent() ;
								broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED") ;
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

								Audio41224_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename) ;
								broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id) ;

								broadcastManager.sendBroadcast(broadcastIntent) ;
							}

							return;
						}

						// Reached when loading ran uncancelled but gave no playlist; the STATUS
						// extra says why, for example STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist.
						Intent broadcastIntent = new Intent() ;
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED") ;
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name()) ;
						broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename) ;
						broadcastManager.sendBroadcast(broadcastIntent) ;

						return;
					}

					// A cancelled load sends the generic ERROR broadcast with status
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING) ;
					broadcastError(filename, null) ;
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING) ;
				Playlist source = currentPlaylist ;
				if (source != null) {
					final String playlistId = source.id ;
					final int filesResId, titlesResId, descResId, trackTypesResId ;
					filesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", 0) ;
					titlesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", 0) ;
					descResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0) ;
					trackTypesResId = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0) ;
					Playlist playlist = null ;
					String fileNameToSave = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME") ;
					// A null filename passes the empty-string test, so saving then depends only on
					// the flag, and savePlaylist rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileNameToSave) && intent.getBooleanExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
						broadcastError(null, source.id) ;
						return;
					} else if (source != null) {
						Resources r = getResources();
						if (r != null) {
							playlistBuilder = new Playlist.PlaylistExpander(source.id, source.title);
							if (playlistBuilder != null) {
								String[] tfiles = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] desc = r.getStringArray(descResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								Playlist.PlaylistExpander builder = playlistBuilder ;
								// The builder takes the source's folder, URL, base path and file
								// name before the four resource arrays are expanded into it.
								builder.path = source.folder ;
								builder.url = source.url ;
								builder.basePath = source.basePath ;
								builder.fileName = source.fileName ;
								playlist = builder
										.expand(tfiles, titles, desc, trackTypes)
										.build();
							}
						}
					}

					// A cancel during expansion is reported even if build returned a playlist.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED) ;
						// Given the expanded playlist before it replaces the source as current.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent() ;
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED") ;
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;

							Audio41224_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlist.id) ;

							broadcastManager.sendBroadcast(broadcastIntent) ;
						}

						// Saving runs on this same worker thread after the EXPANDED broadcast, so
						// receivers may see the expanded playlist before it is written.
						if (saveAfterExpanding) {
							savePlaylist(playlist, fileNameToSave) ;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING) ;
				// SAVE writes whatever playlist is current when this intent reaches the worker,
				// which may be one that an earlier queued LOAD or EXPAND has just set.
				Playlist currentPlaylist = Audio41224_PlaylistManager.getCurrentPlaylist() ;
				String filename = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME") ;
				savePlaylist(currentPlaylist, filename) ;
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistFile = new Playlist.PlaylistLoader() ;
		Playlist playlist = null ;
		
		if (playlistFile != null) {
			try {
				// Taken before load, so the age is measured from when reading began.
				long timestamp = System.currentTimeMillis() ;
				playlistFile.load(this, filename) ;
				
				// A cancelled or failed load throws nothing here, leaves the status at LOADING and
				// returns null.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long ageInMilliSecs = timestamp - playlistFile.timestamp ;
					// Example: with maxAge 86,400,000 and a file stamped two hours earlier, the
					// age is 7,200,000 and the file is used; a stamp later than now gives a
					// negative age, which counts as STALE unless maxAge is 0 or less.
					if ((maxAge <= 0) || ((ageInMilliSecs >= 0) && (ageInMilliSecs <= maxAge))) {		//file is fresh enough, read it
						playlist = playlistFile.toPlaylist(this) ;
						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist here, before onHandleIntent makes it
						// the current playlist.
						AudioService.onPlaylistLoaded(playlist) ;
					} else {	//Playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND) ;
			} catch(IOException ex) {
				ex.printStackTrace() ;
				setStatus(PlaylistStatus.ERROR_LOADING) ;
			}
		}
		
		return playlist ;
	}

	private void savePlaylist(Playlist playlist, String filename) {
			if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING) ;

			// With playlistFile replaced by this writer, onDestroy sees it, and the SAVING status
			// keeps it from being cancelled there.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename) ;
				setStatus(PlaylistStatus.SAVED) ;

				Intent broadcastIntent = new Intent() ;
				broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED") ;
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
				broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename) ;
				broadcastManager.sendBroadcast(broadcastIntent) ;

				return ;
			} catch(IOException ex) {
				ex.printStackTrace() ;
			}

		}

		// Reached on a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null) ;
	}

	/**
	 * commit() writes synchronously, so getStatus() from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus ;

		final SharedPreferences settings ;
		final SharedPreferences.Editor editor ;

		// Mode 0 is Context.MODE_PRIVATE.
		settings = getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager", 0) ;
		if (settings != null) {
			editor = settings.edit() ;
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()) ;
				editor.commit() ;
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		SharedPreferences settings = context.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager", 0) ;
		if (settings != null) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			String statusName = settings.contains("STATUS") ? settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name() ;
			status = PlaylistStatus.valueOf(statusName) ;
		}

		return status ;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context) ;
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context) ;
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ;
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status name always goes with the ERROR broadcast, so receivers can tell CANCELLED_
		// states from ERROR_ states; filename and playlist id are added only when known.
		broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Lets other classes build the action names this service recognises.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager." ;
	}
}
