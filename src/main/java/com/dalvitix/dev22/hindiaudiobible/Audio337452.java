/*
 * Runs the playlist screen: it shows an audio playlist in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls, and drives a bound playback service and a bound
 * cache service. onCreate either builds the playlist straight from resource arrays or asks a
 * playlist-manager service to load or expand it; that service replies with local broadcasts that
 * PlaylistManagerReceiver turns into a new current playlist, which is then handed to the playback
 * service. The playback service's state, position and title broadcasts reach AudioServiceReceiver,
 * and updateServiceState rebuilds the seek bar, time labels and buttons from the service directly.
 * Binding and receiver registration happen in onStart and are undone in onStop, so the service
 * fields can be null or stale at any call. Track info runs through managed dialogs: 3 shows
 * progress while fetching and 2 shows the result.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio337452 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	// Brings the cache states of the playlist's tracks in line with the files on disk and the player state.
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Must be set before execute: doInBackground and onPostExecute dereference it with no null
		 * check.
		 */
		Audio337452 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object aobj[]) {
			// Set whenever a cache flag or state is written; onPostExecute redraws the rows only
			// when this ends up true.
			boolean cacheChanged;
			cacheChanged = false;
			// With no playlist or no bound cache service nothing is checked and the task reports
			// no change.
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				boolean useAudioCache = CacheSettings.isCacheEnabled();
				boolean cacheWhenQueued = CacheSettings.isAutoDownloadEnabled();
				// With a playback service, the loop also mirrors the playing track's state and
				// demotes stale PLAYING or STREAMING entries; without one, the loop below only
				// reconciles cached flags and DOWNLOADED entries.
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service is playing some other playlist, every row is compared
					// against an empty item, so no row of this playlist counts as the playing
					// track.
					AudioItem audioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					AudioItem playlistItem;
					boolean playingTrack;
					// isCancelled is checked on each pass so that a cancel from onStop ends the
					// loop between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						playlistItem = activity.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							playingTrack = playlistItem.isSameAs(audioItem);
							// Only entries the cache service reports as ready are reconciled, but
							// the playing-track update further down runs for every non-null item
							// either way.
							if (activity.cacheService.isReady(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean fileExists;
								// When the audio cache is disabled, fileExists stays false, so
								// every flagged entry loses its cached flag; when it is enabled,
								// the flag survives only if a non-empty file name resolves to an
								// existing file.
								if (cacheItem.cached) {
									fileExists = false;
									if (useAudioCache) {
										fileExists = false;
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											fileExists = false;
											if ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
												fileExists = true;
											}
										}
									}
									// Example: an entry flagged cached whose file was deleted
									// outside the app gets setFlag(url, false) and the row redraws
									// as not cached.
									if (!fileExists) {
										activity.cacheService.setFlag(url, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (useAudioCache) {
										fileExists = false;
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											fileExists = false;
											if ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
								// The state is read from the CacheItem fetched before the writes
								// above, so this decision uses the state as it was when the item
								// was read.
								CacheItem.CacheState cacheState = cacheItem.state;
								// QUEUED entries start downloading only when auto-download is
								// enabled and the track is downloadable and not a live stream.
								// Otherwise a PLAYING or STREAMING entry for a track that is no
								// longer the one playing is set to STOPPED.
								if (cacheWhenQueued && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.cacheService.download(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!playingPlaylist || !playingTrack)) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}
							// The row of the track the service is playing takes STREAMING or
							// PLAYING depending on isStreaming, or PAUSED; a stopped service
							// leaves it untouched. Because this reports a change on every run
							// while a track is active, the rows redraw each time the task runs.
							if (playingPlaylist && playingTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}

				} else {
					// Without a playback service there is no playing track to mirror, so only the
					// cached flag and the DOWNLOADED state are reconciled.
					int count = activity.currentPlaylist.size();
					AudioItem playlistItem;
					for (int i = 0; i < count && !isCancelled(); i++) {
						playlistItem = activity.currentPlaylist.getItem(i);
						if (playlistItem != null) {
							String url = playlistItem.uri;
							if (activity.cacheService.isReady(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								boolean fileExists;
								if (cacheItem.cached) {
									fileExists = false;
									if (useAudioCache) {
										fileExists = false;
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											fileExists = false;
											if ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
												fileExists = true;
											}
										}
									}
									// A cached entry whose file is present needs no work; continue
									// also skips the DOWNLOADED check, matching the else-if used
									// in the branch above.
									if (fileExists) {
										continue;
									}
									activity.cacheService.setFlag(url, false);
									cacheChanged = true;
									continue;
								}
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									fileExists = false;
									if (useAudioCache) {
										fileExists = false;
										if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											fileExists = false;
											if ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
												fileExists = true;
											}
										}
									}
									if (fileExists) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}

				}
			}
			// The task is declared with a raw AsyncTask type, so the result travels as a boxed
			// Boolean and is unboxed in onPostExecute.
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onPostExecute(Object obj) {
			// The redraw is skipped after cancellation, when nothing changed, or when the list
			// view is gone.
			if (!isCancelled() && ((Boolean)obj).booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

/**
 * Registered in onStart for the ringtone service's set and error actions and unregistered in
 * onStop.
 */
public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        
        String action = intent.getAction();
        if(!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
        }
    }
    
}


	/**
	 * Every broadcast is ignored unless this screen's playlist is the one the service is playing,
	 * so playback started from another list does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
					intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant: Enum.valueOf throws
					// IllegalArgumentException for an unknown name and NullPointerException when
					// the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
						// Preparing resets the seek bar and current time to zero, shows the pause
						// button, stops any blinking and takes the title from the service.
						case Preparing:
							if (audioService != null)
								Audio337452.this.setTrackTitle(audioService.getNowPlayingText());
							setPlayButtons(true);
							stopBlink();
							if (Audio337452.this.seekBar != null)
								Audio337452.this.seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// Playing goes through updateServiceState so the duration, position and
						// title are read again and the once-a-second progress updater is
						// scheduled.
						case Playing:
							updateServiceState();
							setPlayButtons(true);
							stopBlink();
							break;
						// Paused starts the blinker, which toggles the current-time label; every
						// other state calls stopBlink to leave the label visible.
						case Paused:
							setPlayButtons(false);
							if (Audio337452.this.blinker != null)
								Audio337452.this.blinker.start();
							break;
						// onStop nulls seekBar, so it is looked up again here. The title is
						// cleared unless it already shows the no-track text, so that placeholder
						// is never blanked.
						case Stopped:
							if (Audio337452.this.seekBar == null)
								Audio337452.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
							if (Audio337452.this.seekBar != null)
								Audio337452.this.seekBar.setProgress(0);
							setCurrentTime("0:00");
							setPlayButtons(false);
							stopBlink();
							if (Audio337452.this.statusText != null && !Audio337452.this.statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						default:
							break;
					}
					// The rows show each track's playback state, so every state change redraws
					// them; recyclerView is assigned in onCreate.
					RecyclerView.Adapter adapter = Audio337452.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio337452.this.seekBar != null) {
						// The position is applied unchanged to both the seek bar and the
						// current-time label, so it must be in the same units as the service's
						// getPosition and getDuration.
						int seekPos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
						Audio337452.this.seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes the no-track placeholder. While the service
					// is stopped and the title shows something else, the title is blanked instead,
					// which matches the Stopped case so a late text broadcast does not bring back
					// a stale title.
					String s = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
					if (s == null || s.length() == 0)
						s = getString(R.string.no_track);
					else if (audioService != null &&
							 audioService.getState() == AudioService.PlaybackState.Stopped &&
							 Audio337452.this.statusText != null && !Audio337452.this.statusText.equals(getString(R.string.no_track)))
						s = "";
					setTrackTitle(s);
				}
				else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
					// The error text replaces the title and, through setTrackTitle, also goes into
					// statusText, so it survives recreation through the saved state.
					String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}

		AudioServiceReceiver() {
		}
	}

public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
    
}


	/**
	 * Applies playlist-manager results: a load or an expansion installs a new current playlist, a
	 * failed load falls back to expanding, and an expansion error only stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, so it compares the service against
				// the old playlist. It is also true when the service holds no playlist, so an idle
				// service receives the new one.
				boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
				// Shuffle and repeat come from the saved preferences and are copied onto the
				// loaded playlist, so the file's own modes never override the user's choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio337452_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// applyLoadedPlaylist runs before refreshAdapter so that any current index or
					// player state taken over from the service is already in place when the rows
					// are bound.
					applyLoadedPlaylist(currentPlaylist);
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Only the load path saves here; the expansion started by expandPlaylist asks
					// the manager to save after expanding, so the EXPANDED branch below does not
					// save.
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateServiceState();
					// A paused playback of this playlist gets the blinking time label back, as
					// after binding in onServiceConnected.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio337452.this.blinker != null)
							Audio337452.this.blinker.start();
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no stored playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through the manager.
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action));
			else {
				// Handled like a load, except that nothing is saved. The spinner is hidden even
				// when the manager returns no playlist.
				if ("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
					Playlist.RepeatMode repeatMode = getRepeatMode();
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					Playlist newPlaylist = Audio337452_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						currentPlaylist = newPlaylist;
						currentPlaylist.repeatMode = repeatMode;
						currentPlaylist.shuffleMode = shuffleMode;
						applyLoadedPlaylist(currentPlaylist);
						refreshAdapter();
						updateShuffleIcon(getShuffleMode());
						updateRepeatIcon(getRepeatMode());
						if (playingPlaylist) {
							audioService.setPlaylist(currentPlaylist);
							audioService.startPosition = 0;
						}
					}
					hideRefreshing();
				} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.ERROR".equals(action)) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws; only an
					// expansion failure changes the UI, by stopping the spinner.
					String statusStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
					if (statusStr != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
						switch (status) {
							case ERROR_LOADING:
								break;

							case ERROR_SAVING:
								break;

							case ERROR_EXPANDING:
								hideRefreshing();
								break;

							default:
								break;
						}
					}
				}
			}
		}

		PlaylistManagerReceiver() {
		}
	}

	private static boolean enabledByDefault = true;
	/**
	 * Shared by all instances of this activity; isHelperEnabled asks it whether the helper is
	 * enabled under the key "none".
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved in the bundle and reapplied by a posted
	 * scrollTo after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info texts live in fields and in the saved bundle so that onPrepareDialog can
	 * refill dialog 2 after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched or is about to be fetched; it is non-null from the
	 * context-menu choice until the fetch finishes, fails or is cancelled.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadUrl and carried through the saved bundle; volatile, so a write from any
	 * thread is visible to the UI thread that reads it.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resources must be expanded through the playlist manager; it enables
	 * loading, saving and re-expanding through that service and the refresh action.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept; it is restored from the bundle or recomputed
	 * from the resource arrays.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * May be replaced by the playback service's own instance when the two match (see
	 * onServiceConnected), after which both sides share one object's index and order.
	 */
	private Playlist currentPlaylist;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheListener cacheListener;
	private CacheSyncTask cacheSyncTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 in this class; the share text falls back to LabelFormatter's label for this value
	 * when no other text was built.
	 */
	int currentTrack = -1;
	private AudioService audioService;
	private String statusText;
	/**
	 * A ringtone, notification or alarm request (menu group 1 to 3) and its row that wait on
	 * permission screens; -1 means none, and every outcome resets both fields.
	 */
	private int pendingType;
	private int pendingItemId;
	private PlayerType playerType;
	private Toast toast;
	private int primaryColor;
	private int secondaryColor;
	private int controlsColor;
	/**
	 * serviceBound is set by onServiceConnected; bindPending covers the gap between bindService
	 * and that callback, so onStart never binds a second time.
	 */
	private boolean serviceBound;
	private boolean bindPending;
	private boolean ringtoneMenu;
	private boolean notificationMenu;
	private boolean alarmMenu;
	private boolean shareMenu;
	private boolean showShareOption;
	/**
	 * Which visibility the next blinker tick applies to the current-time label.
	 */
	private boolean blinkVisible;
	/**
	 * Created in the constructor, so it posts to the thread that creates the activity; fetch
	 * results go through it before touching dialogs.
	 */
	private final Handler handler;
	private int rotation;
	/**
	 * Track index from the launching intent; used once by whichever of onServiceConnected and
	 * refreshAdapter first has both a playlist and a service, then reset to -1.
	 */
	private int autoPlayTrack;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private BlinkTimer blinker;
	private Runnable progressUpdater;

	/**
	 * The constructor only sets defaults and builds the service connections, the blinker and the
	 * progress updater; no views exist yet.
	 */
	public Audio337452() {
		super();
		pendingType = -1;
		pendingItemId = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		// Default tint for the controls, used until applyColors reads the toolbar theme.
		primaryColor = 0xdfffffff;
		secondaryColor = 0xdfffffff;
		serviceBound = false;
		bindPending = false;
		ringtoneMenu = false;
		notificationMenu = false;
		alarmMenu = false;
		shareMenu = true;
		showShareOption = true;
		blinkVisible = false;
		handler = new Handler();
		rotation = -1;
		autoPlayTrack = -1;
		playbackConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				// The binder is expected to be a ServiceBinder that carries a reference to the
				// service; the cast fails for any other binder.
				audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
				serviceBound = true;
				// Controls are synced before the playlist handover so the screen reflects the
				// service's state as soon as it is bound.
				updateServiceState();
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null)
						blinker.start();
				}
				// If the service already holds a non-empty playlist that matches this one, its
				// instance is adopted so the index and shuffle order are shared. A service with an
				// empty or missing playlist gets this one instead. A service busy with a different
				// playlist is left alone.
				if (currentPlaylist != null && audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					if (playlist != null && playlist.size() != 0) {
						if (currentPlaylist.matches(playlist)) {
							currentPlaylist = playlist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(playlist);
						}
					} else {
						audioService.setPlaylist(Audio337452.this.currentPlaylist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// The requested track is played only when the service is stopped, or is paused
					// on another playlist (&& binds tighter than ||), so a track already playing
					// from this list is not restarted; the request is consumed either way.
					if (autoPlayTrack >= 0) {
						boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayFirst = false;
					} else if (autoPlayFirst) {
						playTrack(0);
						autoPlayFirst = false;
					}
				}
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname)
			{
				serviceBound = false;
			}
		};
		// onServiceDisconnected only clears the bound flag and the listener; cacheService itself
		// is nulled in onStop.
		cacheConnection = new ServiceConnection() {

			@Override
			public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
			{
				// switchFile and loadAndMerge run on every connect, the shared file name first and
				// then this screen's own cache file.
				cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
				cacheBound = true;
				cacheService.switchFile("audio_cache.dat");
				cacheService.loadAndMerge("Audio337452_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentname)
			{
				cacheBound = false;
				cacheListener = null;
			}
		};
		// Each tick swaps the current-time label between VISIBLE (0) and INVISIBLE (4), which
		// keeps its layout space so the row does not jump.
		blinker = new BlinkTimer(new Runnable() {

			@Override
			public final void run()
			{
				if (currentTimeView != null) {
					if (blinkVisible)
						currentTimeView.setVisibility(0);
					else
						currentTimeView.setVisibility(4);
					blinkVisible = !blinkVisible;
				}
			}
		});
		// Moves the seek bar and time label from the service's position, reposting itself every
		// 1000 ms only while the service reports playing, so it stops by itself after a pause or
		// stop.
		progressUpdater = new Runnable() {

			@Override
			public final void run()
			{
				if (audioService != null) {
					if (seekBar != null) {
						// A position of -1 shows the time as 0:00.
						int pos = audioService.getPosition();
						if (pos != -1) {
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.format(pos));
						} else {
							seekBar.setProgress(pos);
							setCurrentTime("0:00");
						}
						if (audioService.isPlaying())
							Audio337452.this.seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}

	@Override
	protected final boolean isHelperEnabled()
	{
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		String as[] = getResources().getStringArray(R.array.activity_000_classes);
		return as;
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio337452_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds the controls and the list, restores the saved screen state, then either builds the
	 * playlist at once or asks the manager for it, and finally loads the banner and applies the
	 * theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio337452_activity_title);
		// The controls are inflated from a stub; if inflation yields no view, the stub is set to
		// GONE (8).
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
				stub.setVisibility(8);
		}
		// The play and pause buttons may already have been found by setPlayButtons, so they are
		// looked up only when still null.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean hasTrackInfo = false;
		// Keys here must match onSaveInstanceState. A restored non-null statusText is pushed back
		// into the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				hasTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The AutoPlayTrack extra defaults to -1, meaning no track is played automatically.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file and a plain
		// one is built here from resource arrays. If the manager is still loading or expanding,
		// its reply arrives by broadcast, so only the flags are set on a fresh start and the
		// spinner shown during expansion.
		if (!Audio337452_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337452_track_types, R.array.Audio337452_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours; a maximum age of 0 is passed instead when the
				// track-info dialog is open or a fetch was pending at recreation.
				long maxAge = 0L;
				if (!showingTrackInfo && !hasTrackInfo)
					maxAge = 86400000L;
				loadPlaylist(maxAge);
			} else {
				// The path and id set here are the same ones expandPlaylist uses, with the id
				// taken from this class's name.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio337452/playlist_351960_214224_337452";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio337452_track_files, R.array.Audio337452_track_titles, R.array.Audio337452_track_descriptions, R.array.Audio337452_track_types);
				playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.id = getClass().getName();
				currentPlaylist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337452_track_types, R.array.Audio337452_track_files);
			if (Audio337452_PlaylistManager.isExpanding(this))
				showRefreshing();
		}
		setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 asks applyColors to take the foreground colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * Works out the primary and secondary tints and applies them: play, pause, previous, next, the
	 * title and both time labels get the primary tint, while shuffle and repeat get the secondary
	 * one until updateShuffleIcon or updateRepeatIcon retints them.
	 */
	private void applyColors(int color) {
		int tbTheme;
		// -1 is the sentinel for using the theme colour, so opaque white (0xFFFFFFFF, which is -1
		// as an int) cannot be passed in as an explicit colour. If the toolbar theme attribute
		// does not resolve, the previous primary colour is kept.
		if (color == -1) {
			tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tbTheme != 0) {
				this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, tbTheme));
			}
		} else {
			primaryColor = color;
		}

		// The secondary tint equals the primary unless the toolbar theme resolves, in which case
		// it is the theme's inactive variant of the primary.
		secondaryColor = primaryColor;
		tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tbTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tbTheme), primaryColor);
		}

		ImageView imgView;
		TextView textView;
		imgView = (ImageView)findViewById(R.id.play);
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.pause);
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);
		imgView = (ImageView)findViewById(R.id.prev);
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.next);
		if (imgView != null)
			imgView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imgView != null)
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		imgView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imgView != null)
			imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(primaryColor);
	}

	/**
	 * A background of -1 leaves the controls' background unchanged; the foreground colour is
	 * always reapplied through applyColors.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int color) {
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(controlsColor);
		}
		applyColors(color);
	}

	/**
	 * Returns "audio_event", built from the lowercased type name.
	 */
	private static String eventPrefix() {
		String s = "Audio".toLowerCase();
		return (new StringBuilder()).append(s).append("_event").toString();
	}

	/**
	 * Binds the playback and cache services and registers the three local receivers, each only if
	 * not already done, then syncs the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// BIND_AUTO_CREATE creates the service if needed; bindPending stays set until onStop, so a
		// start during the pending bind does not bind twice.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters it and nulls the field, so registrations never pile up across start and
		// stop.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// audioService is cleared only in onDestroy, so after a restart this uses the previous
		// reference until onServiceConnected replaces it.
		updateServiceState();
	}

	/**
	 * For expandable playlists, the ads are refreshed and the manager's status decides the next
	 * step: EXPANDED re-expands, SAVED reloads with the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus status;
		if (playlistExpandable) {
			AdManager.refresh();
			status = Audio337452_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The scroll position and current track are written each time the activity pauses, so
	 * refreshAdapter can restore them later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaylistState();
		retaining = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding, cancels the cache
	 * sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio337452_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are found again lazily on the next start; hiding the spinner also clears
		// refreshPending.
		titleView = null;
		seekBar = null;
		hideRefreshing();
	}

	/**
	 * Cancels a running track-info fetch and stops the blinker so no callback touches this
	 * activity's views afterwards.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	/**
	 * The returned instance comes from the base class; this override only marks that retention is
	 * taking place.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog only while it is shown; otherwise the
		// last stored trackInfoScrollY is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Seeds the manager with an empty playlist shell (path, modes and the class-name id), then
	 * passes the resource-array ids and file name so the service fills and saves it. The result
	 * comes back as a PLAYLIST_EXPANDED or ERROR broadcast, and the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337452_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Audio337452/playlist_351960_214224_337452";
		playlistExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio337452_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337452_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337452_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337452_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337452_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337452_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshing();
	}

	/**
	 * Creates the adapter once with this activity as its click and context-menu listener, or hands
	 * the existing adapter the current playlist, then restores the saved scroll position and
	 * handles any pending auto-play.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio337452);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// listIndex is written by savePlaylistState and defaults to the first row.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIdx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIdx);
			}
		}
		// Auto-play needs both a playlist and a bound service. A specific track wins over
		// play-first; both plays happen only when the service is stopped or paused on another
		// list. With neither request set, the method returns before autoPlayFirst is touched.
		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayFirst) {
				boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
					playTrack(0);
				}
			} else return;
			autoPlayFirst = false;
		}
	}

	/**
	 * A negative index is ignored, so only real rows start playback.
	 */
	@Override
	public final void onItemClick(int listIdx)
	{
		if (listIdx < 0) return;
		playTrack(listIdx);
		eventPrefix();
		getString(R.string.Audio337452_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337452");
	}

	/**
	 * Sets the playlist's index first so the service sees it when the playlist is handed over.
	 * Nothing is sent unless the adapter has an item at that index and a service reference exists;
	 * the play action carries the index as TRACK_INDEX.
	 */
	private void playTrack(int listIdx)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(listIdx);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(listIdx) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", listIdx);
			startService(intent);
			// Nulling titleView makes the next setTrackTitle look the view up again.
			titleView = null;
			// Without a live binding, the same play intent is also used to bind, and the state
			// sync then waits for onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			} else {
				updateServiceState();
			}
		}
	}

	/**
	 * A named preferences file that holds the shuffle and repeat modes, separate from the
	 * activity-private file that getPreferences uses for the scroll position.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", 0);
	}

	/**
	 * Applies the mode to the service, the playlist, the icon and the saved preference, which is
	 * committed synchronously; the toast shows only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		SharedPreferences appPrefs;
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * This playlist is shuffled in place. The service's playlist is shuffled only if its order
	 * still differs from this one's: when onServiceConnected made both the same instance, it is
	 * already shuffled, hasSameOrder returns true and it is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist playlist = null;
		if (audioService != null) {
			playlist = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playingPlaylist = false;
				if (currentPlaylist != null) {
					playingPlaylist = !playlist.hasSameOrder(currentPlaylist);
				} else {
					playingPlaylist = true;
				}
				if (playingPlaylist) {
					playlist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences appPrefs = getAppPreferences();
		if (appPrefs != null) {
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name defaults to OFF and must be a RepeatMode constant, or valueOf throws; the
	 * playlist, service and OFF fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences appPrefs = getAppPreferences();
		Playlist.RepeatMode result = null;
		if (appPrefs != null)
			result = Playlist.RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (result == null) {
			if (currentPlaylist != null)
				result = currentPlaylist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = Playlist.RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Same lookup as getRepeatMode: the stored name defaults to SEQUENTIAL, and the fallbacks
	 * apply only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences appPrefs = getAppPreferences();
		Playlist.ShuffleMode result = null;
		if (appPrefs != null) {
			result = Playlist.ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Stores the first fully visible row, the player state and the current index in the activity's
	 * own preferences; all of it is skipped before the list's layout manager exists.
	 */
	private void savePlaylistState()
	{
		SharedPreferences.Editor editor;
		if (layoutManager != null) {
			int scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for instance when one row is taller than the list,
			// so the first row is stored instead.
			if (scrollPos == -1) {
				scrollPos = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollPos);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (showShareOption) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is applied now that the item is known.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshing();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Each time the menu opens, the shuffle and repeat submenu items are checked to match the
	 * saved modes, with repeat off as the default choice.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				MenuItem mi = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					default:
						break;

					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatItem = submenu.findItem(repeatId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			default:
				break;

			// The shuffle cases leave handled false, so the base class also receives them; the
			// repeat cases act only when a playlist exists.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				eventPrefix();
				getString(R.string.Audio337452_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337452");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;

			// This choice only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// The share text comes from the service's now-playing text, with the URI appended for
			// remote items; failing that, from the playlist's current item through describeItem;
			// failing both, from the label for currentTrack.
			case R.id.share: {
				String text = "";
				String trackName;
				AudioItem audioItem;
				if (audioService != null && audioService.hasTrack()) {
					trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0) {
							text = (new StringBuilder()).append(text).append(" ").toString();
						}
						text = (new StringBuilder()).append(text).append(audioItem.uri).toString();
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					text = describeItem(currentPlaylist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrack));
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		// Items not handled above fall through to the base class.
		return handled || super.onOptionsItemSelected(item); 
	}

	/**
	 * True only when a service reference exists, this screen has a playlist, and the service's
	 * playlist matches it.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Each menu item's id is the row position and its group encodes the action (6 track info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(pos))
		{
			return;
		}
		AudioItem audioItem = currentPlaylist.getItem(pos);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is added only when its flag is on and the device reports a phone
		// type.
		if (ringtoneMenu && hasPhoneService()) {
			menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenu) {
			menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenu) {
			menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenu) {
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the row from the item id and the action from the group. Groups 6 and 1 to 4 are
	 * handled in the outer switch, other groups in the inner one, and unknown groups go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int posn = item.getItemId();
		if (posn != -1) {
			switch (item.getGroupId()) {
				default:
					switch (item.getGroupId()) {
						// Downloads the track and starts playback when done: the play intent is
						// wrapped in a PendingIntent for the cache service, with a second
						// PendingIntent that reloads the playlist file attached. Each request code
						// comes from IdGenerator.next, so these PendingIntents do not replace one
						// another.
						case 11:
							if (currentPlaylist != null) {
								AudioItem audioItem = currentPlaylist.getItem(posn);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									int requestCode = IdGenerator.next();
									Playlist playlist = currentPlaylist;
									String title = audioItem.title;
									Intent serviceInt = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
									serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", posn);
									serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
									if (playlist != null) {
										serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
									}
									serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337452_PlaylistManager.getActionPrefix());
									if (title != null && !title.isEmpty()) {
										serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
									}
									Intent loadIntent = Audio337452_PlaylistManager.createLoadIntent(this, "Audio337452_playlist.json");
									PendingIntent retryIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
									serviceInt.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", retryIntent);
									// When no PendingIntent can be made, the user is told the
									// audio service could not be started and nothing is queued.
									PendingIntent callbackIntent = PendingIntent.getService(this, requestCode, serviceInt, 0);
									if (callbackIntent != null) {
										if (cacheService != null) {
											cacheService.enqueueDownload(audioItem.uri, false, true, callbackIntent);
										} else {
											Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
													Audio337452.this.getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
											downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", callbackIntent);
											startService(downloadIntent);
										}
										eventPrefix();
										getString(R.string.Audio337452_activity_title);
										Analytics.trackEvent("Audio", "Play", "Audio337452");
									} else
									{
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
							break;

						// Download without auto-play; with no bound cache service the request is
						// sent to it as a DOWNLOAD intent instead.
						case 12:
							if (currentPlaylist != null) {
								AudioItem audioItem = currentPlaylist.getItem(posn);
								if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									if (cacheService != null) {
										cacheService.download(audioItem.uri);
									} else {
										Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
												Audio337452.this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
							break;

						case 13:
							if (currentPlaylist != null && cacheService != null) {
								AudioItem audioItem = currentPlaylist.getItem(posn);
								if (audioItem != null) {
									cacheService.cancelDownload(audioItem.uri);
								}
							}
							break;

						case 14:
							playTrack(posn);
							eventPrefix();
							getString(R.string.Audio337452_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337452");
							break;

						case 15:
							playTrack(posn);
							eventPrefix();
							getString(R.string.Audio337452_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337452");
							break;

						// Pause and stop (16 and 17) act only on the row that is the current track
						// of the playlist the service is playing.
						case 16:
							if (audioService != null && currentPlaylist != null) {
								if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(posn)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
							break;

						case 17:
							if (audioService != null && currentPlaylist != null) {
								if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(posn)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(intent);
								}
							}
							break;

						// Resetting progress rewinds the service to 0 when the row is the playing
						// track; the saved cache progress is zeroed whenever a cache service is
						// bound, and the rows redraw only if one of those happened.
						case 18:
							if (audioService != null && currentPlaylist != null) {
								boolean bl = false;
								if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(posn)) {
									audioService.startPosition = 0;
									audioService.setAutoPlay(false);
									audioService.seekTo(0);
									if (cacheService != null) {
										cacheService.setProgress(currentPlaylist.getUri(posn), 0);
									}
									bl = true;
								} else if (cacheService != null) {
									cacheService.setProgress(currentPlaylist.getUri(posn), 0);
									bl = true;
								}
								if (bl) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								}
							}
							break;

						// Deletes the cached file directly or, with no bound cache service, by
						// sending a DELETE intent.
						case 19:
							if (currentPlaylist != null) {
								AudioItem audioItem = currentPlaylist.getItem(posn);
								if (audioItem != null) {
									if (cacheService != null) {
										cacheService.deleteCachedFile(audioItem.uri);
									} else {
										Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
												Audio337452.this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
										startService(intent);
									}
								}
							}
							break;

						default:
							return super.onContextItemSelected(item);
					}
					break;

				// Remembers the row's item and shows progress dialog 3, whose onPrepareDialog
				// starts the fetch.
				case 6:
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(posn);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				// Setting a system sound needs the write-settings permission first (API 23 and
				// up), then storage permission; requestWriteSettings resumes this chain through
				// onActivityResult.
				case 1:
					if (ringtoneMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(1, posn);
						} else {
							requestWriteSettings(1, posn);
						}
					}
					break;

				case 2:
					if (notificationMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(2, posn);
						} else {
							requestWriteSettings(2, posn);
						}
					}
					break;

				case 3:
					if (alarmMenu) {
						if (canWriteSettings()) {
							requestStoragePermission(3, posn);
						} else {
							requestWriteSettings(3, posn);
						}
					}
					break;

				// Shares the row's description; the toasts cover a missing row item and a missing
				// playlist.
				case 4:
					if (shareMenu) {
						Intent intent = null;
						if (currentPlaylist != null) {
							AudioItem track = currentPlaylist.getItem(posn);
							if (track != null) {
								String text = describeItem(track);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrack));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the pending action, then applies it at once if storage permission is already
	 * granted; otherwise permission is requested with the type as request code, which
	 * onRequestPermissionsResult switches on.
	 */
	private void requestStoragePermission(int type, int posn) {
		pendingType = type;
		pendingItemId = posn;
		int code = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (code != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first; cancelling it or pressing
			// negative clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio337452.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}

				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Menu groups map to sound types: 1 to 1, 2 to 2, and 3 (alarm) to 4, which
			// getTypeLabel labels as the alarm sound.
			switch (type) {
				case 1:
					setAudioAs(posn, 1);
					break;

				case 2:
					setAudioAs(posn, 2);
					break;

				case 3:
					setAudioAs(posn, 4);
					break;

				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * The same listener serves both buttons and switches on which button was pressed.
	 */
	private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
		new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * Uses the row remembered by requestStoragePermission; the pending fields are cleared after
	 * every result, including codes handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingItemId, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingItemId = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50;
	 * onActivityResult checks the permission again and continues to the storage permission.
	 */
	private void requestWriteSettings(final int type, final int posn) {
		pendingType = type;
		pendingItemId = posn;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingItemId = -1;
						break;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemId = -1;
			}

		});
	}

	/**
	 * Below API 23 no write-settings grant exists, so this always returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Called with fetched metadata or an empty value. On the handler's thread it swaps progress
	 * dialog 3 for result dialog 2 after filling the track-info fields.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(3);
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = (new StringBuilder()).append(audioItem.title).append(lineSep).append(lineSep).append(metadata.getSongTitle()).toString();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A status of 0 selects the offline label; the listener counts, peak,
						// maximum and bitrate follow, one per line.
						trackInfoShoutcast = (new StringBuilder()).append(getString(metadata.status == 0
							? R.string.metadata_status_offline : R.string.metadata_status_online)).append(lineSep).append(getString(R.string.metadata_current_listeners,
								new Object[] {
										Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
								})).append(lineSep)
								.append(getString(R.string.metadata_peak_listeners, new Object[] {
									Integer.valueOf(metadata.peakListeners)
								})).append(lineSep).append(getString(R.string.metadata_max_listeners,
										new Object[] {
									Integer.valueOf(metadata.maxListeners)
								})).append(lineSep).append(getString(R.string.metadata_bitrate, new Object[] {
									Integer.valueOf(metadata.bitrate)
								})).toString();
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked, so dialog 2 shows only the title,
					// stream statistics and description sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The analytics label depends on whether the URI differs from lastBadUrl.
					if (isNewBadUrl(audioItem.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for a non-null URL that differs from lastBadUrl. Example: with lastBadUrl null, any
	 * non-null URL gives true; a null URL always gives false.
	 */
	private boolean isNewBadUrl(String url)
	{
		boolean result = false;
		if (url != null && !url.equals(lastBadUrl)) {
			result = true;
		}
		return result;
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while
	 * fetching; other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface which) {
						showingTrackInfo = false;
					}
				});
				result = builder.create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the fetch and clears the pending item, so
				// no result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface which) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				result = progressDialog;
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Runs each time a managed dialog is shown, including its re-show after recreation; dialog 2
	 * is filled from the fields and dialog 3 starts the fetch for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, divider and text are shown (0) when its text is
				// non-empty and set to GONE (8) otherwise, so empty fields leave no gap.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(0);
					if (artistLine != null)
						artistLine.setVisibility(0);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(0);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(8);
					if (artistLine != null)
						artistLine.setVisibility(8);
					if (artistText != null)
						artistText.setVisibility(8);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(0);
					if (albumLine != null)
						albumLine.setVisibility(0);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(0);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(8);
					if (albumLine != null)
						albumLine.setVisibility(8);
					if (albumText != null)
						albumText.setVisibility(8);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(0);
					if (yearLine != null)
						yearLine.setVisibility(0);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(0);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(8);
					if (yearLine != null)
						yearLine.setVisibility(8);
					if (yearText != null)
						yearText.setVisibility(8);
				}
				View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutHeading != null)
						shoutHeading.setVisibility(0);
					if (shoutLine != null)
						shoutLine.setVisibility(0);
					if (shoutText != null) {
						shoutText.setText(trackInfoShoutcast);
						shoutText.setVisibility(0);
					}
				} else {
					if (shoutHeading != null)
						shoutHeading.setVisibility(8);
					if (shoutLine != null)
						shoutLine.setVisibility(8);
					if (shoutText != null)
						shoutText.setVisibility(8);
				}
				View descHeading = trackInfoView.findViewById(R.id.description_heading);
				View descLine = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeading != null)
						descHeading.setVisibility(0);
					if (descLine != null)
						descLine.setVisibility(0);
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(0);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the dialog's layout, when the
						// scroll range is known.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				} else {
					if (descHeading != null)
						descHeading.setVisibility(8);
					if (descLine != null)
						descLine.setVisibility(8);
					if (descText != null)
						descText.setVisibility(8);
				}
			}
		} else if (id == 3) {
			// A live stream with a URL that isNewBadUrl accepts gets a metadata fetch; otherwise
			// empty metadata is shown at once. Assets and remote files go to their own fetch
			// tasks.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isNewBadUrl(audioItem.uri)) {
						trackInfoItem = audioItem;
						final Audio337452MetadataTaskCallback listener = new Audio337452MetadataTaskCallback(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {
							audioItem.uri
						});
					} else {
						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = audioItem;
					final Audio337452MetadataListener listener = new Audio337452MetadataListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = audioItem.uri;
							// A non-empty playlist folder is prefixed to the asset name: folder
							// "audio" with URI "a.mp3" opens "audio/a.mp3".
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = (new StringBuilder()).append(folder).append("/").append(filename).toString();
							// openFd throws IOException for a missing asset or one stored
							// compressed. The catch then drops the task and shows the item's own
							// title and description.
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] {
								afd
							});
						} catch (IOException ioexception) {
							ioexception.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
								handler.post(new Audio337452AssetErrorRunnable(this, audioItem));
						}
					} else {
						// Remote files are fetched by URI; the result reaches the listener built
						// above.
						RemoteFetchTask task = new RemoteFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[] {
							audioItem.uri
						});
					}
				}
			} else {
				// With no item to describe, an error runnable is posted and the failure is logged
				// to analytics.
				if (handler != null)
					handler.post(new Audio337452InfoErrorRunnable(this));
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * Code 50 returns from the write-settings screen: if the grant is now present, the pending
	 * action moves on to the storage permission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemId != -1) {
					requestStoragePermission(pendingType, pendingItemId);
				}
			} else {
				pendingType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * If no TelephonyManager is available, a phone is assumed; only PHONE_TYPE_NONE reports none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean hasPhone = true;
		if (telMgr != null) {
			int telephonyType = telMgr.getPhoneType();
			if (telephonyType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}

	/**
	 * Checks that external storage is mounted, a playlist exists, the index is valid and the item
	 * is not a live stream, then starts SetRingtoneService with the item, the folder and the type.
	 * Each failed check shows a toast instead.
	 */
	private void setAudioAs(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Only the ringtone type (1) needs telephony; notification and alarm
						// sounds are allowed on any device.
						if (hasPhoneService() || type != 1) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String msg = getString(R.string.unable_to_set_live_stream, new Object[] {
								getTypeLabel(type)
						});
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getTypeLabel(type)
			});
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 have labels; any other type throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String typeName = null;
		switch (type) {
			default:
				throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());

			case 1:
				typeName = getString(R.string.ringtone);
				break;

			case 2:
				typeName = getString(R.string.notification_sound);
				break;

			case 4:
				typeName = getString(R.string.alarm_sound);
				break;
		}
		return typeName;
	}

	/**
	 * Builds a listening-to line from the title and any album, artist and year. Example: title
	 * "T", album "A", year "Y" and no artist gives "T (A, Y)"; a remote item then gets a space and
	 * its URI appended. With no title the URI alone is used.
	 */
	private String describeItem(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Details are joined with ", " in album, artist, year order inside one pair of
				// parentheses.
				if (hasAlbum || hasArtist || hasYear) {
					String extra = (new StringBuilder()).append(title).append(" (").toString();
					String separator = "";
					if (hasAlbum) {
						extra = (new StringBuilder()).append(extra).append(album).toString();
						separator = ", ";
						if (hasArtist) {
							extra = (new StringBuilder()).append(extra).append(separator).append(artist).toString();
							separator = ", ";
						}
						if (hasYear) {
							extra = (new StringBuilder()).append(extra).append(separator).append(year).toString();
						}
					} else if (hasArtist) {
						extra = (new StringBuilder()).append(extra).append(artist).toString();
						if (hasYear) {
							extra = (new StringBuilder()).append(extra).append(", ").append(year).toString();
						}
					} else if (hasYear) {
						extra = (new StringBuilder()).append(extra).append(year).toString();
					}
					extra = (new StringBuilder()).append(extra).append(")").toString();
					title = extra;
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title = (new StringBuilder()).append(title).append(" ").toString();
					}
					title = (new StringBuilder()).append(title).append(audioItem.uri).toString();
				}
				text = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		// The text is always wrapped in the listening_to format, even when it is empty.
		return getString(R.string.listening_to, new Object[] {
				text
		});
	}

	/**
	 * Play starts the playlist's current index (0 with no playlist). Previous and next go to the
	 * service only when it plays this playlist, otherwise they just move this playlist's index and
	 * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
	 * OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventPrefix();
					getString(R.string.Audio337452_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337452");
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
						break;

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * If the refresh item is not known yet, the request is kept in refreshPending and replayed
	 * when the menu is built.
	 */
	private void showRefreshing()
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	/**
	 * Also clears a deferred request, so a later menu rebuild does not start the spinner.
	 */
	private void hideRefreshing() {
		if (refreshItem != null)
			refreshItem.setActionView(null);
		refreshPending = false;
	}

	/**
	 * Rebuilds all controls from the service: without a service or with another playlist playing
	 * they reset to zero and the no-track text; otherwise duration, position, title and play state
	 * are read back and a progress update is scheduled while playing.
	 */
	private void updateServiceState() {
		// seekBar is looked up on every call because onStop nulls it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				String s = getString(R.string.no_track);
				setTrackTitle(s);
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when it is unset or shows the placeholder, so an
					// error message set by a broadcast stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String s = audioService.getNowPlayingText();
						setTrackTitle(s);
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String s = TimeFormatter.format(pos);
						setCurrentTime(s);
					} else {
						seekBar.setProgress(0);
						String s = "0:00";
						setCurrentTime(s);
					}
					int length = audioService.getDuration();
					if (length != -1) {
						String s = TimeFormatter.format(length);
						setTotalTime(s);
					} else {
						String s = "0:00";
						setTotalTime(s);
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed again on every call; a user drag seeks only when this
				// playlist is playing, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean isUserRequested) {
						if (isUserRequested && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar) {
					}

				});
				boolean playing = audioService.isPlaying();
				setPlayButtons(playing);
			}
		}
	}

	// Hands the service's current track and state over to a newly loaded playlist.
	private void applyLoadedPlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's playlist matches currentPlaylist, only the player state is
				// copied. If it matches neither currentPlaylist nor the argument, the method
				// returns without handing anything over.
				if (!servicePlaylist.matches((Object) currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// The service's index is used only if it points at the service's current item;
					// otherwise that item is searched in the new playlist, first by item and then
					// by URI, and -1 if the service has no item.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOf(item);
							if (index == -1) {
								index = playlist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index not valid in the new playlist leaves that playlist's own index
					// unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playerState = audioService.getState();
			}
			// A service with no playlist at all is also handed the new one here, with playback
			// starting at position 0.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion;
	 * maxAgeMillis is passed on unchanged.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.action.LOAD", null, this, Audio337452_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337452_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337452.PlaylistManager.action.SAVE", null, this, Audio337452_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337452_playlist.json");
		// The intent carries only the file name, so the playlist itself is published to the
		// manager's static slot before the service starts.
		Audio337452_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Exactly one of play and pause is visible; pause shows only while the service plays this
	 * screen's playlist.
	 */
	private void setPlayButtons(boolean playerPlaying)
	{
		boolean showPause = false;
		if (playerPlaying && isPlayingPlaylist()) {
			showPause = true;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(8);
			} else {
				playButton.setVisibility(0);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(0);
			} else {
				pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to the primary tint; every other mode
	 * resets the drawable and uses the secondary tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the primary tint
	 * and OFF with the secondary one.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			switch (repeatMode) {
				case OFF:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The time views are found on first use and cached, so calls before the controls exist are
	 * no-ops.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * statusText is stored even when the title view is absent, so the text is saved and restored
	 * with the activity.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * The label is forced back to VISIBLE so a stop in the middle of a blink cannot leave it
	 * hidden.
	 */
	private void stopBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(0);
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

}
