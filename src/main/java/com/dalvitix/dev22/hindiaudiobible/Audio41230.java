/*
 * Shows a list of audio tracks and acts as the remote control for a bound playback service and a
 * bound download/cache service. onStart binds both services and registers three local broadcast
 * receivers, and onStop undoes all of it. The playlist is built directly from resource arrays, or,
 * when it is expandable, it is loaded, expanded and saved by the Audio41230_PlaylistManager
 * service, which hands the result back through PlaylistManagerReceiver. Playback state reaches the
 * screen through AudioServiceReceiver broadcasts and a one-second position poller. Shuffle and
 * repeat modes are stored in shared preferences and copied onto both the local playlist and the
 * service. Context menu groups lead to setting ringtones (with a two-step permission flow),
 * sharing, downloading and a track-info dialog.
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

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev22.hindiaudiobible.Playlist.LoadPolicy;
import com.dalvitix.dev22.hindiaudiobible.Playlist.PlaylistExpander;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Song list activity
 **/
public class Audio41230 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {
	/**
	 * Background pass over the playlist that brings each item's cache state into line with the
	 * files on disk and with what the playback service is doing. It reads everything through the
	 * activity field, so that field has to be set before execute. doInBackground returns TRUE when
	 * it changed at least one entry, and only then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio41230 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a non-null Boolean, so unboxing it here cannot fail.
			Boolean valid = (Boolean) result;
			// The task can be cancelled from onStop, and the view may already be gone, so the
			// redraw is skipped in both cases.
			if (!isCancelled() && valid && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// The playlist and both settings are read once, so each pass judges every item by the
			// same rules.
			Playlist playlist = activity.playlist;
			boolean valid = false;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean keepLatest = CacheSettings.isAutoDownloadEnabled();
				boolean isTrackActuallyPlaying = false;
				AudioItem currentAudioItem;
				// There are two nearly identical loops. With the playback service bound, the loop
				// also writes PLAYING, STREAMING, PAUSED or STOPPED states. Without it, only the
				// cached-file bookkeeping is done.
				if (activity.audioService != null) {
					isTrackActuallyPlaying = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// When another playlist owns the service, AudioItem.empty() takes the place of
					// the service's current item, so the comparison below is not made against a
					// track from a foreign list.
					currentAudioItem = isTrackActuallyPlaying ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();

					// The loop checks isCancelled on each item so that a cancel from onStop ends a
					// long pass early.
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem album = activity.playlist.getItem(i);
						if (album != null) {
							String uri = album.uri;
							boolean isCurrentTrack = album
									.isSameAs(currentAudioItem);
							// Items the cache service does not report as ready skip the file
							// checks but can still get a playback status further down.
							if (activity.cacheService.isReady(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								// An item flagged as cached keeps the flag only while caching is
								// enabled and its non-empty file name resolves to an existing
								// file. For example, if the cache is disabled, or the file was
								// deleted, the flag is cleared and the pass reports a change.
								if (cacheItem.cached) {
									boolean file;
									if (cacheEnabled) {
										file = activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getFilePath(cacheItem.fileName)))
												.exists();
									} else {
										file = false;
									}

									if (!file) {
										activity.cacheService.setFlag(uri,
												false);
										valid = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean file;
									if (cacheEnabled) {
										file = activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getFilePath(cacheItem.fileName)))
												.exists();
									} else {
										file = false;
									}

									if (file) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheState.NONE);
									}

									valid = true;
								}

								// Playback states are checked after the file repair, using the
								// state held by the cacheItem fetched above.
								CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED items start downloading unless
								// they are not downloadable or are live streams. A PLAYING or
								// STREAMING mark on an item that is not the service's current
								// track of this very playlist is stale, so it is reset to STOPPED.
								if (keepLatest
										&& cacheState == CacheState.QUEUED) {
									if (album.isDownloadable() && !album.type.isLiveStream()) {
										activity.cacheService.download(album.uri);
									}
								} else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
										&& (!isTrackActuallyPlaying || !isCurrentTrack)) {
									activity.cacheService
											.setStatus(uri, CacheState.STOPPED);
									valid = true;
								}
							}

							// The current track's state follows the service: streaming or playing
							// while it plays, and PAUSED while it is paused.
							if (isTrackActuallyPlaying && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri,
												CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri,
												CacheState.PLAYING);
									}
								} else {
									// In any other service state the current item is left
									// unchanged, and continue skips the change flag for it.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService
											.setStatus(uri, CacheState.PAUSED);
								}

								valid = true;
							}
						}
					}
				} else {
					// With no playback service there is nothing to compare, so only the
					// cached-flag and DOWNLOADED repairs are repeated.
					int numTracks = activity.playlist.size();

					for (int i = 0; i < numTracks
							&& !isCancelled(); ++i) {
						AudioItem album = activity.playlist.getItem(i);
						if (album != null) {
							String uri = album.uri;
							if (activity.cacheService.isReady(uri)) {
								CacheItem cacheItem = activity.cacheService
										.getItem(uri);
								boolean file;
								if (cacheItem.cached) {
									if (cacheEnabled) {
										file = activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getFilePath(cacheItem.fileName)))
												.exists();
									} else {
										file = false;
									}

									if (!file) {
										activity.cacheService.setFlag(uri,
												false);
										valid = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (cacheEnabled) {
										file = activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName
												.length() > 0
												&& (new File(
												activity.cacheService
														.getFilePath(cacheItem.fileName)))
												.exists();
									} else {
										file = false;
									}

									if (file) {
										activity.cacheService.setFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri,
												CacheState.NONE);
									}

									valid = true;
								}
							}
						}
					}
				}
			}

			// The result is boxed because AsyncTask is used here with raw Object types.
			return new Boolean(valid);
		}

		/**
		 * A cancelled task produces nothing, so there is no cleanup to do.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * View references are looked up lazily and kept. titleText and seekBar are set to null in
	 * onStop so the next use looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private View trackInfoView;
	/**
	 * Set only while cacheConnection is connected, and set back to null in onStop. Every use
	 * checks it for null and falls back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService cacheService;
	private CacheListener pendingMetadata;
	/**
	 * Binder for the cache service. switchFile is called with the shared cache file before
	 * loadAndMerge with this activity's own file, so the merge is applied after the file switch.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio41230.this.cacheService = (AudioCacheService) binder.serviceRef
					.get();
			Audio41230.this.cacheBound = true;
			Audio41230.this.cacheService.switchFile("audio_cache.dat");
			Audio41230.this.cacheService.loadAndMerge("Audio41230_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag and pending metadata are cleared here. onStop is what sets
			// cacheService to null after unbinding.
			Audio41230.this.cacheBound = false;
			Audio41230.this.pendingMetadata = null;
		}
	};
	/**
	 * The list this screen shows. Once the service holds a matching playlist, this field can be
	 * replaced by the service's own instance, so index changes made through either one are seen by
	 * both.
	 */
	private Playlist playlist;
	private static AndromoActivity.ActivityHelper permissionHelper = new AndromoActivity.ActivityHelper();
	protected LinearLayoutManager layoutManager;
	/**
	 * Every receiver in this class goes through this local manager, so the broadcasts are only
	 * exchanged within this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView;
	/**
	 * Cancelled and dropped in onStop so a pass cannot outlive the bound cache service.
	 */
	private Audio41230.CacheSyncTask cacheSyncTask;
	/**
	 * Kept only while needRefresh is true. showRefreshItem puts a progress view on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * A single Toast is reused so repeated taps replace the message instead of queueing several.
	 */
	private Toast toast = null;
	private AudioService audioService;
	/**
	 * Runs when the playback service binds. It refreshes the controls, restarts the paused-time
	 * blink, reconciles playlists and then handles any pending auto-play. The order matters,
	 * because auto-play needs the service to already hold the right playlist.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio41230.this.audioService = (AudioService) binder.serviceRef
					.get();
			Audio41230.this.serviceBound = true;
			Audio41230.this.updatePlayerUi();
			if (Audio41230.this.audioService != null
					&& Audio41230.this.isCurrentPlaylistPlaying()
					&& Audio41230.this.audioService.getState() == PlaybackState.Paused
					&& Audio41230.this.titleBlinker != null) {
				Audio41230.this.titleBlinker.start();
			}

			// A non-empty service playlist that matches ours replaces the local object, so the
			// service's current index and state show in the list. An empty or missing one is given
			// our playlist instead.
			if (Audio41230.this.playlist != null
					&& Audio41230.this.audioService != null) {
				Playlist servicePlaylist = Audio41230.this.audioService
						.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio41230.this.playlist.matches(servicePlaylist)) {
						Audio41230.this.playlist = servicePlaylist;
						// startPosition 0 and auto-play off keep the service from resuming or
						// starting on its own just because it was handed a playlist.
						Audio41230.this.audioService.startPosition = 0;
						Audio41230.this.audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) Audio41230.this.recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio41230.this.audioService
							.setPlaylist(Audio41230.this.playlist);
					Audio41230.this.audioService.startPosition = 0;
					Audio41230.this.audioService.setAutoPlay(false);
				}

				// autoPlayTrack comes from the launching intent. It starts only when the service
				// is stopped, or paused on some other playlist, so a running track is never cut
				// off. It is then reset to -1 so a later rebind does not start it again.
				if (Audio41230.this.autoPlayTrack >= 0) {
					if (Audio41230.this.audioService.isStopped()
							|| (Audio41230.this.audioService.isPaused() && !Audio41230.this.playlist
									.matches(Audio41230.this.audioService.getPlaylist()))) {
						Audio41230.this
								.playTrackAt(Audio41230.this.autoPlayTrack);
					}
					Audio41230.this.autoPlayTrack = -1;
					Audio41230.this.autoPlayPending = false;
				} else if (Audio41230.this.autoPlayPending) {
					Audio41230.this.playTrackAt(0);
					Audio41230.this.autoPlayPending = false;
				}
			}

			// Icons are redrawn from the persisted modes, because the local playlist may have just
			// been swapped for the service's.
			Audio41230.this
					.updateShuffleIcon(Audio41230.this.getPlaylistMode());
			Audio41230.this.updateRepeatIcon(Audio41230.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBinding is left set here. onStop resets it together with serviceBound.
			Audio41230.this.serviceBound = false;
		}
	};
	/**
	 * serviceBound is true between connection and onStop. serviceBinding covers the window between
	 * bindService and the callback, so onStart does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * onCreate sets this to false, and it is read by refreshAdapter and the service connection,
	 * each of which clears it after use.
	 */
	private boolean autoPlayPending;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds. As set here, only share is
	 * offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * True when the track resources describe a playlist that must be expanded by the manager
	 * service and not built in place. The value survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh entry in the options menu, and is saved and restored with the instance
	 * state.
	 */
	private boolean needRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Records a request to show refresh progress made before the options menu existed.
	 * onCreateOptionsMenu honours it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides which visibility the next blink tick applies, and is flipped after each tick.
	 */
	private boolean blinkVisible = false;
	// toggles the current time text while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Without a time view yet, the tick does nothing, and the phase is not flipped either.
			if (Audio41230.this.currentTimeText != null) {
				if (Audio41230.this.blinkVisible) {
					Audio41230.this.currentTimeText.setVisibility(View.VISIBLE);
				} else {
					// View.INVISIBLE hides the time but keeps its space, so the
					// controls row does not shift on each tick.
					Audio41230.this.currentTimeText.setVisibility(View.INVISIBLE);
				}
				// Flipping after every tick alternates VISIBLE and INVISIBLE. The phase carries on
				// from wherever the previous blink stopped.
				Audio41230.this.blinkVisible = !Audio41230.this.blinkVisible;
			}
		}
	});
	/**
	 * Created on the thread that constructs the activity. Posts through it run on that thread,
	 * which is how showTrackInfo gets back to the UI from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	private static boolean firstRunPending = true;
	/**
	 * Content and scroll offset of the track-info dialog. They are saved in onSaveInstanceState
	 * and restored in onCreate so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, and a non-null value after restore also shortens the playlist cache age in
	 * onCreate.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata or asset fetch. It is cancelled when the progress dialog is cancelled
	 * and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 is open. Both OK and cancel clear it, and onPrepareDialog only fills the
	 * view while it is set.
	 */
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Polls the service once a second. A position of -1 means no known position: the bar is given
	 * -1 (which it clamps to its minimum) and the time shows 0:00. It re-posts itself only while
	 * the service reports playing, so the chain ends by itself once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio41230.this.audioService != null
					&& Audio41230.this.seekBar != null) {
				int position = Audio41230.this.audioService.getPosition();
				if (position != -1) {
					Audio41230.this.seekBar.setProgress(position);
					Audio41230.this.setCurrentTimeText(TimeFormatter
							.format(position));
				} else {
					Audio41230.this.seekBar.setProgress(position);
					Audio41230.this.setCurrentTimeText("0:00");
				}

				if (Audio41230.this.audioService.isPlaying()) {
					Audio41230.this.seekBar.postDelayed(
							Audio41230.this.progressUpdater, 1000L);
				}

			}
		}
	};
	/**
	 * Only used as the label index in the share fallback text.
	 */
	int currentTrackIndex = -1;
	/**
	 * Track index from the intent extra AutoPlayTrack. -1 means there is nothing to auto-play.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Rotation of the default display, recorded in onCreate. It stays -1 when no display is
	 * returned.
	 */
	private int displayRotation = -1;
	/**
	 * Uri for which track info was last found bad. It is compared in isNewTrackInfoUrl and
	 * survives recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtmlUrl;
	/**
	 * Keys in the app-wide preferences (modes) and in the activity's own preferences (list
	 * position and player state).
	 */
	private static final String C_KEY_REPEAT_MODE = "REPEAT_MODE";
	private static final String C_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String C_KEY_LIST_INDEX = "listIndex";
	private static final String C_KEY_PLAYER_STATE = "playerState";
	private static final String C_KEY_CURRENT_TRACK = "currentTrack";
	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A sound-setting request waiting for a permission answer, with 1, 2 or 3 as the type and the
	 * row index. -1 in either field means nothing is pending, and every denial or cancel path
	 * resets both.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * Last controls background passed to applyToolbarColors. It is not changed when -1 is passed.
	 */
	private int musicControlsColor;
	/**
	 * Last text put in the title view, including error and no-track messages. updatePlayerUi and
	 * the receivers compare against it to avoid overwriting a message.
	 */
	private String statusText;

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared static helper, with the key "none", whether its feature is on for this
		// activity.
		return permissionHelper.isEnabled(this, "none");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public final String[] getActivityClasses() {
		// The activity classes come from a string-array resource, not from code.
		return this.getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return this
				.getString(R.string.Audio41230_activity_title);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * -1 leaves the controls background as it is. themeColor goes on to applyThemeColors, where -1
	 * means the accent is taken from the theme.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int themeColor) {
		// Skipping -1 leaves whatever background the layout already has.
		if (backgroundColor != -1) {
			this.musicControlsColor = backgroundColor;
			LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.musicControlsColor);
			}
		}

		this.applyThemeColors(themeColor);
	}

	/**
	 * Builds the event name from the type string: "Audio" in lower case plus "_event" gives
	 * "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Setup order: controls are inflated and wired, the list is created, saved state is restored,
	 * and then the playlist is either built here or requested from the manager service. The
	 * services themselves are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
		this.setActivityTitle(R.string.Audio41230_activity_title);
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout file instead
			// of being renamed.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// A failed inflate takes up no space.
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already be set, so each lookup only runs when its field is still null.
		// Every control routes its clicks to onClick.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout has to contain the recycler view: it is dereferenced here and in several
		// handlers without a null check. A fixed size tells the RecyclerView that item changes do
		// not resize it.
		this.recyclerView = (RecyclerView) this
				.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean showingOrGettingTrackInfo = false;
		// These keys mirror onSaveInstanceState, so a change to one side must be made on the other
		// too.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtmlUrl = savedInstanceState
					.getString("LastBad7Html");
			this.pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A restored pending item means an info fetch was under way when the activity was
			// destroyed.
			if (this.pendingTrackItem != null) {
				showingOrGettingTrackInfo = true;
			}

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			// The last title, which may be an error or no-track text, is shown again before any
			// service connects.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which turns auto-play off.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// No auto-play of the first track is requested on creation. Only an explicit AutoPlayTrack
		// can start playback.
		this.autoPlayPending = false;
		// While the manager service is idle, this activity decides how to get its playlist. While
		// it is already loading or expanding, the result will come through PlaylistManagerReceiver
		// instead.
		if (!Audio41230_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
					.isExpandable(this, R.array.Audio41230_track_types,
							R.array.Audio41230_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAgeMillis;
				// The saved playlist may normally be up to 86400000 ms (24 hours) old. If track
				// info is showing or being fetched, 0 is passed instead.
				if (!this.showingTrackInfo
						&& !showingOrGettingTrackInfo) {
					maxAgeMillis = 86400000L;
				} else {
					maxAgeMillis = 0L;
				}

				this.loadPlaylistFromCache(maxAgeMillis);
			} else {
				// A fixed playlist is built in place from the four parallel resource arrays, with
				// modes from preferences and the class name
				// (com.dalvitix.dev22.hindiaudiobible.Audio41230) as its id, and the adapter is
				// filled at once.
				PlaylistExpander expander = new PlaylistExpander(this);
				expander.path = "Audio41230/playlist_351960_214224_41230";
				PlaylistExpander configuredExpander = expander.addTracks(
						this, R.array.Audio41230_track_files,
						R.array.Audio41230_track_titles,
						R.array.Audio41230_track_descriptions,
						R.array.Audio41230_track_types);
				configuredExpander.loadPolicy = LoadPolicy.AUTOMATIC;
				configuredExpander.shuffleMode = this.getPlaylistMode();
				configuredExpander.repeatMode = this.getRepeatMode();
				configuredExpander.id = this.getClass().getName();
				this.playlist = configuredExpander.build();
				this.refreshAdapter();
			}
		} else {
			// With the manager busy, a fresh start only works out whether the list is expandable.
			// A recreated activity keeps the restored values.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist
						.isExpandable(this, R.array.Audio41230_track_types,
								R.array.Audio41230_track_files);
				this.needRefresh = this.playlistExpandable;
			}

			// An expansion already running shows the refresh progress, or defers it until the menu
			// exists.
			if (Audio41230_PlaylistManager.isExpanding(this)) {
				this.showRefreshItem();
			}
		}

		this.setVolumeControlStream(3);
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		// "window" is the name of the window manager system service.
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// -1 makes the accent come from the toolbar theme, since no explicit color is known yet.
		this.applyThemeColors(-1);
	}

	/**
	 * themeColor -1 derives the accent from the toolbar theme's text color. Any other value is used
	 * as the accent color itself.
	 */
	private void applyThemeColors(int themeColor) {
		// With no toolbar theme attribute, the accent keeps its previous value.
		if (themeColor == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbar_theme));
			}
		} else {
			this.accentColor = themeColor;
		}

		// Icons use the accent by default. If a toolbar theme exists, they get the theme's
		// inactive variant of the accent, which is what sets the off look of the shuffle and
		// repeat indicators.
		this.iconColor = this.accentColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme),
					this.accentColor);
		}

		// Play, pause, previous, next, title and both times take the accent. The two mode
		// indicators take iconColor, and updateShuffleIcon or updateRepeatIcon may recolor them
		// later.
		ImageView view = (ImageView) this.findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this.findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) this
				.findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

		text = (TextView) this.findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

		view = (ImageView) this.findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this.findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this
				.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) this.findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}

	}

	/**
	 * The player type is refreshed, then both services are bound and the three receivers
	 * registered. Each step is guarded so a repeated onStart without onStop adds nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// serviceBinding stops a second bindService while the first connection is still pending.
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent serviceIntent = new Intent(
					"com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
					this, AudioService.class);
			serviceIntent.putExtra(
					"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.serviceConnection, 1);
		}
		// The cache binding is guarded only by cacheBound, which becomes true once the connection
		// arrives.
		if (!this.cacheBound) {
			this.bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), this.cacheConnection, 1);
		}

		IntentFilter filter;
		// Receivers are created and registered only when their field is null. onStop unregisters
		// them and sets the field back to null, keeping the two calls paired.
		if (this.audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, filter);
			}
		}

		if (this.ringtoneReceiver == null) {
			filter = new IntentFilter(
					"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
			}
		}

		if (this.playlistReceiver == null) {
			filter = new IntentFilter(
					"com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
			}
		}

		// On the first start the service is usually not connected yet, so this shows the no-track
		// state until onServiceConnected refreshes it.
		this.updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded on restart. An EXPANDED status expands again, and
		// a SAVED status reloads the file with a 24-hour maximum age.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio41230_PlaylistManager
					.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistFromCache(86400000L);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position, player state and current index each time the screen loses
		// focus.
		this.savePlaylistPosition();
		this.retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the playlist for next time, unless the manager is already saving or expanding it.
		if (this.playlistExpandable
				&& !Audio41230_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToCache();
		}

		// The sync task is cancelled before the cache service is unbound, because the task
		// dereferences the service.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.cacheBound) {
			// Unbinding first, then clearing the fields, means no later code uses a service this
			// activity no longer holds.
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheService = null;
		}

		if (this.serviceBound) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// The cached title and seek bar views are dropped so they are looked up again after a
		// restart.
		this.titleText = null;
		this.seekBar = null;
		this.hideRefreshItem();
	}

	@Override
	protected void onDestroy() {
		// Only the fetch task and the blinker are stopped here. The rest was released in onStop.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		if (this.titleBlinker != null) {
			this.titleBlinker.stop();
		}

		this.pendingTrackItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the mark again.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (this.pendingTrackItem != null) {
			out.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}

		out.putString("LastBad7Html", this.lastBadHtmlUrl);
		out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is only captured while the info dialog is open and its view exists.
		// Otherwise the last stored value is saved.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", this.trackInfoTitle);
		out.putString("TrackInfoAlbum", this.trackInfoAlbum);
		out.putString("TrackInfoArtist", this.trackInfoArtist);
		out.putString("TrackInfoYear", this.trackInfoYear);
		out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		out.putString("TrackInfoDescription", this.trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady",
				this.startProgressWhenReady);
		out.putBoolean("NeedRefreshAction", this.needRefresh);
		out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		out.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Hands the manager a playlist with no tracks, which only carries the path, policy, modes and
	 * id, and then asks it to expand the track resources into it and save the result to
	 * Audio41230_playlist.json. The result comes back as a PLAYLIST_EXPANDED broadcast, and
	 * refresh progress is shown meanwhile.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent(
				"com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(),
				Audio41230_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio41230/playlist_351960_214224_41230";
		expander.loadPolicy = LoadPolicy.AUTOMATIC;
		expander.shuffleMode = this.getPlaylistMode();
		expander.repeatMode = this.getRepeatMode();
		expander.id = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		// The playlist is passed through a static setter, and it is set before startService so the
		// service can find it when the intent arrives.
		Audio41230_PlaylistManager.setCurrentPlaylist(newPlaylist);
		expanderIntent.putExtra(
				"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41230_track_files);
		expanderIntent.putExtra(
				"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41230_track_titles);
		expanderIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio41230_track_descriptions);
		expanderIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio41230_track_types);
		expanderIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
						"Audio41230_playlist.json");
		expanderIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		this.startService(expanderIntent);
		this.showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist on later calls, then restores the
	 * saved scroll position and runs any pending auto-play.
	 */
	private void refreshAdapter() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				// This activity serves as context, context-menu listener and item-click listener,
				// which is why it implements both PlaylistAdapter interfaces.
				this.recyclerView.setAdapter(new PlaylistAdapter(
						this, this, this,
						this.playlist,
						R.layout.audio_list_row_audio41230));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			// listIndex was written by savePlaylistPosition into this activity's private
			// preferences, and defaults to 0.
			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			if (this.playlist != null && this.audioService != null) {
				boolean isCurrentPlaylistPlaying;
				if (this.autoPlayTrack >= 0) {
					// && binds tighter than ||. So a stopped service always plays the requested
					// track, while a paused one plays it only when it is paused on some other
					// playlist. Example: paused on this same list gives false || (true && false),
					// so nothing starts.
					isCurrentPlaylistPlaying = this.playlist
							.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused()
							&& !isCurrentPlaylistPlaying) {
						this.playTrackAt(this.autoPlayTrack);
					}

					this.autoPlayTrack = -1;
				} else {
					// With neither a requested track nor a pending auto-play there is nothing to
					// start, so the method ends here.
					if (!this.autoPlayPending) {
						return;
					}

					isCurrentPlaylistPlaying = this.playlist
							.matches(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| this.audioService.isPaused()
							&& !isCurrentPlaylistPlaying) {
						this.playTrackAt(0);
					}
				}

				this.autoPlayPending = false;
			}

		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			this.playTrackAt(position);
			eventName();
			this.getString(R.string.Audio41230_activity_title);
			Analytics.trackEvent("Audio", "Play",
					"Audio41230");
		}
	}

	/**
	 * The playlist's current index is set first, so the service sees the chosen track when it is
	 * handed the playlist. The track is only played when the adapter has an item at that index and
	 * the service is bound.
	 */
	private void playTrackAt(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) {
			trackItem = adapter.getItem(index);
		}

		if (trackItem != null && this.audioService != null) {
			// startService with TRACK_INDEX tells the service what to play. Starting it as well as
			// binding lets playback continue after this activity unbinds.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					this.audioService.getPlayAction(), null, this,
					this.audioService.getClass());
			playIntent
					.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
							index);
			this.startService(playIntent);
			// Setting titleText to null makes the next title update look the view up again.
			this.titleText = null;
			// If the service has not connected yet, this binds with the play intent, and
			// onServiceConnected later refreshes the controls.
			if (!this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(playIntent, this.serviceConnection, 1);
			} else {
				this.updatePlayerUi();
			}

		}
	}

	private SharedPreferences getAppPreferences() {
		// A named preferences file, so the modes are shared by any screen that opens this name,
		// unlike getPreferences, which is private to this activity.
		return this
				.getSharedPreferences(
						"com.dalvitix.dev22.hindiaudiobible.AudioActivity",
						0);
	}

	/**
	 * A repeat change is written to the service, the local playlist, the icon and preferences.
	 * commit writes synchronously, so getRepeatMode sees the new value at once.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIcon(repeatMode);
		SharedPreferences preferences = this.getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor SPEditor = preferences.edit();
			if (SPEditor != null) {
				SPEditor.putString(C_KEY_REPEAT_MODE, repeatMode.name());
				SPEditor.commit();
			}
		}

		// Menu selections pass null, so only the indicator button shows a toast.
		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * Switching to SHUFFLE reorders the local playlist right away. Switching to SEQUENTIAL only
	 * records the mode, and no reordering happens in this method.
	 */
	private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when hasSameOrder reports its order as
				// different from the local list. With no local list it is always shuffled.
				boolean match;
				if (this.playlist != null) {
					match = !servicePlaylist.hasSameOrder(this.playlist);
				} else {
					match = true;
				}

				if (match) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIcon(shuffleMode);
		SharedPreferences preferences = this.getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor SPEditor = preferences.edit();
			if (SPEditor != null) {
				SPEditor.putString(C_KEY_PLAYLIST_MODE, shuffleMode.name());
				SPEditor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}

	}

	/**
	 * Enum valueOf never returns null: it throws IllegalArgumentException for an unknown stored
	 * name. So whenever preferences exist, the stored value (default OFF) wins, and the runtime
	 * fallback is used only without preferences.
	 */
	private RepeatMode getRepeatMode() {
		SharedPreferences preferences = this.getAppPreferences();
		RepeatMode rm_sp = null;
		if (preferences != null) {
			rm_sp = RepeatMode.valueOf(preferences.getString(
					C_KEY_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		RepeatMode rm_runtime = null;
		if (rm_sp == null) {
			if (this.playlist != null) {
				rm_runtime = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				rm_runtime = this.audioService.getRepeatMode();
			} else {
				rm_runtime = RepeatMode.OFF;
			}
		}

		return rm_sp != null ? rm_sp : rm_runtime;
	}

	/**
	 * Same pattern as getRepeatMode: a stored name, defaulting to SEQUENTIAL, is used whenever
	 * preferences exist, and an unknown stored name makes valueOf throw.
	 */
	private ShuffleMode getPlaylistMode() {
		SharedPreferences preferences = this.getAppPreferences();
		ShuffleMode pm_sp = null;
		if (preferences != null) {
			pm_sp = ShuffleMode.valueOf(preferences.getString(
					C_KEY_PLAYLIST_MODE,
					ShuffleMode.SEQUENTIAL.name()));
		}

		ShuffleMode pm_runtime = null;
		if (pm_sp == null) {
			if (this.playlist != null) {
				pm_runtime = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				pm_runtime = this.audioService.getShuffleMode();
			} else {
				pm_runtime = ShuffleMode.SEQUENTIAL;
			}
		}

		return pm_sp != null ? pm_sp : pm_runtime;
	}

	private void savePlaylistPosition() {
		if (this.layoutManager != null) {
			// This returns -1 when no row is completely visible, for example on an empty list or
			// when one row is taller than the view, and that case is stored as 0.
			int firstCompletelyVisibleIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleIndex == -1) {
				firstCompletelyVisibleIndex = 0;
			}

			SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor SPEditor = preferences.edit();
				if (SPEditor != null) {
					SPEditor.putInt(C_KEY_LIST_INDEX,
							firstCompletelyVisibleIndex);
					// The player state and current index are stored only when a playlist exists.
					// The scroll index is stored in either case.
					if (this.playlist != null) {
						SPEditor.putString(C_KEY_PLAYER_STATE,
								this.playlist.playerState.name());
						SPEditor.putInt(C_KEY_CURRENT_TRACK, this.playlist
								.getCurrentIndex());
					}

					SPEditor.commit();
				}
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share entry is shown in the app bar with its own icon when sharing is on, and is
		// removed from the menu otherwise.
		if (this.shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(2);

				if (share != null) {
					share.setShowAsAction(2);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept for expandable playlists. A progress request recorded earlier
		// by showRefreshItem is replayed here now that the item exists.
		if (this.needRefresh) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshItem();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Marks the current modes as checked in the submenus every time the menu opens. Any
		// shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat mode
		// checks off.
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if (shuffleMenu != null) {
			subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				ShuffleMode playlistMode = this.getPlaylistMode();
				int id = R.id.shuffle_mode_off;
				if (playlistMode != ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_on;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// The shuffleMenu variable is reused here for the repeat submenu.
		shuffleMenu = menu.findItem(R.id.repeat_mode);
		if (shuffleMenu != null) {
			subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = this.getRepeatMode();
				int id;
				switch (repeatMode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}

				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case R.id.share:
			// Share text prefers the service's now-playing text, formatted with listening_to, and
			// then adds the uri of a remote current item. For example, now playing "Psalm 1" on a
			// remote item gives the formatted text, a space and the uri. Without a service track,
			// the playlist's current item is described instead.
			String content = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					content = this.getString(R.string.listening_to, nowPlaying);
				}

				AudioItem trackItem = this.audioService.getCurrentItem();
				if (trackItem != null && trackItem.isRemote()) {
					if (content.length() > 0) {
						content += " ";
					}

					content += trackItem.uri;
				}
			} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				content = this.describeTrack(this.playlist.getCurrentItem());
			}

			String shareString = content;
			// If nothing was found, the text falls back to a label for currentTrackIndex.
			if (content.length() == 0) {
				shareString = this.getString(R.string.listening_to,
						LabelFormatter.getLabel(this,
								this.currentTrackIndex));
			}

			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra("android.intent.extra.TEXT", shareString);
			this.startActivity(shareIntent);
			ret = true;
			break;
		// Shuffle entries leave ret false, so the selection is also passed on to the superclass.
		case R.id.shuffle_mode_off:
			this.setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			this.setPlaylistMode(ShuffleMode.SHUFFLE, null);
			break;
		// Repeat entries are ignored, and passed to the superclass, while there is no playlist.
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				ret = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				ret = true;
			}
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshAdapter can restore it when
			// the expanded list arrives.
			this.savePlaylistPosition();
			this.expandPlaylist();
			eventName();
			this.getString(R.string.Audio41230_activity_title);
			Analytics.trackEvent("Audio", "Refresh",
					"Audio41230");
			Analytics.trackEvent("Audio", "Refresh", null);
			ret = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this,
						this.audioService.getClass());
				this.startService(stopIntent);
			}

			ret = true;
			break;
		case R.id.goto_current_track:
			// This entry always just shows the no-current-track message.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			ret = true;
		}

		return ret || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service holds a playlist that matches this one. It says nothing about
	 * whether audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist
				.matches(this.audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id picks the action and the item id carries the row index, which is how
		// onContextItemSelected recovers the track. Groups: 6 info, 1 ringtone, 2 notification, 3
		// alarm, 4 share.
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			AudioItem trackItem = this.playlist.getItem(index);
			if (trackItem != null) {
				String title = trackItem.title;
				menu.setHeaderTitle(title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a device with telephony.
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index comes from the item id. -1 means the item is not one of these per-row
		// entries.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		} else {
			int groupId = item.getGroupId();
			// Track info works in two steps: the item is stored, then progress dialog 3 is shown,
			// and its onPrepareDialog starts the fetch.
			if (groupId == 6) {
				if (this.playlist != null) {
					AudioItem trackItem = this.playlist.getItem(index);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						this.pendingTrackItem = trackItem;
						this.showDialog(3);
					}
				}

				return true;
			}

			boolean changed = false;
			AudioItem trackItem;
			Intent audioCacheService;
			switch (groupId) {
			// Groups 1 to 3 first need permission to write system settings (when that is missing,
			// the user is sent to the system screen) and then the storage permission, and only
			// then setAsSound.
			case 1:
				if (this.ringtoneEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(1,
								index);
					} else {
						this.setAsSoundWithPermission(1,
								index);
					}
				}
				break;
			case 2:
				if (this.notificationEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(2,
								index);
					} else {
						this.setAsSoundWithPermission(2,
								index);
					}
				}
				break;
			case 3:
				if (this.alarmEnabled) {
					if (!this.canWriteSettings()) {
						this.requestWriteSettingsPermission(3,
								index);
					} else {
						this.setAsSoundWithPermission(3,
								index);
					}
				}
				break;
			// Row sharing uses describeTrack, and missing playlist or item shows an error toast
			// instead of an empty share.
			case 4:
				if (this.shareEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						trackItem = this.playlist.getItem(index);
						if (trackItem != null) {
							String shareString = this.describeTrack(trackItem);
							if (shareString.length() == 0) {
								shareString = this.getString(R.string.listening_to,
										LabelFormatter.getLabel(this, this.currentTrackIndex));
							}

							shareIntent = new Intent(
									"android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT",
									shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				break;
			// Downloads a track and plays it when done. The play request is wrapped in a
			// PendingIntent with a fresh IdGenerator id, so PendingIntents for different tracks do
			// not replace one another. A nested PendingIntent lets the player reload the saved
			// playlist file.
			case 11:
				if (this.playlist == null) {
					break;
				}

				trackItem = this.playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					int pendingIntentId = IdGenerator.next();
					Playlist playlist = this.playlist;
					String trackTitle = trackItem.title;
					Intent playIntent = new Intent(
							"com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent
							.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
									index);
					playIntent.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent
								.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
										playlist.id);
					}

					playIntent
							.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
									Audio41230_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent
								.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
										trackTitle);
					}

					Intent intent = Audio41230_PlaylistManager
							.createLoadIntent(this, "Audio41230_playlist.json");
					playIntent
							.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent
											.getService(
													this,
													IdGenerator
															.next(),
													intent,
													0));
					PendingIntent pendingIntent = PendingIntent
							.getService(this,
									pendingIntentId,
									playIntent, 0);
					// With the cache service bound, the download is queued directly. Otherwise a
					// DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
					if (pendingIntent != null) {
						if (this.cacheService != null) {
							this.cacheService
									.enqueueDownload(trackItem.uri, false, true,
											pendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
											trackItem.uri);
							downloadIntent
									.putExtra(
											"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
											true);
							downloadIntent
									.putExtra(
											"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
											pendingIntent);
							this.startService(downloadIntent);
						}

						eventName();
						this.getString(R.string.Audio41230_activity_title);
						Analytics.trackEvent("Audio",
								"Play",
								"Audio41230");
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								1).show();
					}
				}
				break;
			// A plain download with no auto-play. Live streams and items that cannot be downloaded
			// are skipped.
			case 12:
				if (this.playlist == null) {
					break;
				}

				trackItem = this.playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (this.cacheService != null) {
						this.cacheService.download(trackItem.uri);
					} else {
						audioCacheService = new Intent(
								"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(),
								AudioCacheService.class);
						audioCacheService
								.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
										trackItem.uri);
						audioCacheService
								.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
										false);
						this.startService(audioCacheService);
					}
				}
				break;
			// Cancelling needs the bound cache service, and with none bound it does nothing.
			case 13:
				if (this.playlist != null && this.cacheService != null) {
					trackItem = this.playlist.getItem(index);
					if (trackItem != null) {
						this.cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
				this.playTrackAt(index);
				eventName();
				this.getString(R.string.Audio41230_activity_title);
				Analytics.trackEvent("Audio", "Play",
						"Audio41230");
				break;
			case 15:
				this.playTrackAt(index);
				eventName();
				this.getString(R.string.Audio41230_activity_title);
				Analytics.trackEvent("Audio", "Play",
						"Audio41230");
				break;
			// Pause and stop (16 and 17) act only on the service's current track of this playlist,
			// so a menu on any other row has no effect.
			case 16:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					audioCacheService = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(audioCacheService);
				}
				break;
			case 17:
				if (this.audioService != null && this.playlist != null
						&& this.playlist.matches(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(index)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					audioCacheService = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(audioCacheService);
				}
				break;
			// A reset rewinds the service when this row is the current track, and clears the
			// stored progress when the cache service is bound. For any other row only the stored
			// progress is cleared. The list is redrawn so the progress display updates.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					if (this.playlist.matches(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(index), 0);
						}

						changed = true;
					} else if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.getUri(index), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter rv = this.recyclerView.getAdapter();
						if (rv != null) {
							rv.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, through the bound service when there is one and through a
			// DELETE intent otherwise.
			case 19:
				if (this.playlist != null) {
					trackItem = this.playlist.getItem(index);
					if (trackItem != null) {
						if (this.cacheService != null) {
							this.cacheService.deleteCachedFile(trackItem.uri);
						} else {
							audioCacheService = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							audioCacheService
									.putExtra(
											"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
											trackItem.uri);
							this.startService(audioCacheService);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}
	}

	/**
	 * The request type and row are stored first, because the permission answer arrives later in
	 * onRequestPermissionsResult, which reads them back. The request type doubles as the request
	 * code.
	 */
	private void setAsSoundWithPermission(int requestType, int index) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = index;
		// A result other than 0 means the storage permission is missing. A rationale is shown
		// first if the platform asks for one, and otherwise the request is made directly.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(
				this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionRationale(
						this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
                                                      int button) {
								// Every path other than positive clears the pending request.
								switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio41230.this.permissionRequestType =
                                                -1;
                                        Audio41230.this.permissionTrackIndex =
                                                -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio41230.this,
                                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                        Audio41230.this.permissionRequestType);
                                        break;
                                    default:
                                        Audio41230.this.permissionRequestType =
                                                -1;
                                        Audio41230.this.permissionTrackIndex =
                                                -1;
                                        break;
								}

							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio41230.this.permissionRequestType =
										-1;
								Audio41230.this.permissionTrackIndex =
										-1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestType);
			}

		} else {
			// Request types map to sound types: 1 to 1, 2 to 2 and 3 to 4, matching the cases in
			// getSoundTypeName.
			switch (requestType) {
			case 1:
				this.setAsSound(index, 1);
				break;
			case 2:
				this.setAsSound(index, 2);
				break;
			case 3:
				this.setAsSound(index, 4);
			}

			this.permissionRequestType = -1;
			this.permissionTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which is why its switch checks which button was pressed.
		// Dismissing the dialog goes to the separate cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// An empty result array, or a first result other than 0, counts as denied, and nothing
			// is set.
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.permissionTrackIndex, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.permissionTrackIndex, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsSound(this.permissionTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared after any result, including codes passed to the superclass.
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * This rationale is always shown. Accepting opens the system screen for this package with
	 * request code 50, and onActivityResult then carries on with the storage step.
	 */
	private void requestWriteSettingsPermission(int requestType, int index) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = index;
		this.showPermissionRationale(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio41230.this.permissionRequestType = -1;
							Audio41230.this.permissionTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									"android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri
									.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							Audio41230.this.startActivityForResult(intent, 50);
							break;
						default:
							Audio41230.this.permissionRequestType = -1;
							Audio41230.this.permissionTrackIndex = -1;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio41230.this.permissionRequestType = -1;
						Audio41230.this.permissionTrackIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no separate settings-write permission, so the check always
		// passes.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Called when a fetch finishes. The work is posted to the handler so the dialogs change on the
	 * UI thread. The task and pending item are cleared right away so a cancel cannot act on a
	 * fetch that has already finished.
	 */
	void showTrackInfo(final AudioItem trackItem,
			final StreamMetadata metadata) {
		this.trackInfoTask = null;
		this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio41230.this
							.removeDialog(3);
					if (metadata != null
							&& metadata != StreamMetadata.empty()) {
						String newline = System.getProperty("line.separator");
						// With a stream song title, the dialog title reads item title, a blank
						// line, then the song title. For example, "Radio" and "Hymn" give "Radio",
						// an empty line and "Hymn".
						if (metadata.getSongTitle().length() > 0) {
							Audio41230.this.trackInfoTitle =
									trackItem.title
											+ newline + newline
											+ metadata.getSongTitle();
						} else {
							Audio41230.this.trackInfoTitle =
									trackItem.title;
						}

						// A non-zero status is shown as online. The listener, peak, max and
						// bitrate lines follow, one per line.
						Audio41230.this.trackInfoShoutcast =
								Audio41230.this
										.getString(metadata.status != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline)
										+ newline
										+ Audio41230.this
										.getString(
												R.string.metadata_current_listeners,
												new Object[]{metadata.currentListeners,
														metadata.uniqueListeners})
										+ newline
										+ Audio41230.this
										.getString(
												R.string.metadata_peak_listeners,
												new Object[]{metadata.peakListeners})
										+ newline
										+ Audio41230.this
										.getString(
												R.string.metadata_max_listeners,
												new Object[]{metadata.maxListeners})
										+ newline
										+ Audio41230.this
										.getString(
												R.string.metadata_bitrate,
												new Object[]{metadata.bitrate});
					} else {
						Audio41230.this.trackInfoTitle =
								trackItem.title;
						Audio41230.this.trackInfoShoutcast =
								"";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections.
					Audio41230.this.trackInfoArtist = "";
					Audio41230.this.trackInfoAlbum = "";
					Audio41230.this.trackInfoYear = "";
					Audio41230.this.trackInfoDescription =
							trackItem.description;
					Audio41230.this.trackInfoScrollY = 0;
					Audio41230.this.showingTrackInfo = true;
					// Dialog 2 is shown only after every field is filled, because onPrepareDialog
					// reads them.
					Audio41230.this.showDialog(2);
					if (Audio41230.this
							.isNewTrackInfoUrl(trackItem.uri)) {
						Analytics.trackEvent("Audio",
								"Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio",
								"Show Track Info", "Invalid 7.html");
					}

				}
			});
		}
	}

	/**
	 * A null url never counts as new. Any other url counts unless it equals the last bad one.
	 */
	private boolean isNewTrackInfoUrl(String url) {
		return url != null && !url.equals(this.lastBadHtmlUrl);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		// The view is inflated without a parent and kept in trackInfoView, which onPrepareDialog
		// fills and onSaveInstanceState reads the scroll offset from.
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			dialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog,
                                                  int which) {
							Audio41230.this.showingTrackInfo =
                                    false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio41230.this.showingTrackInfo =
                                    false;
						}
					}).create();
			break;
		// An indeterminate progress dialog shown while info is fetched. Cancelling it stops the
		// task, and removeDialog makes the next showDialog(3) build a new dialog.
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(this.getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (Audio41230.this.trackInfoTask != null) {
						Audio41230.this.trackInfoTask.cancel(true);
						Audio41230.this.trackInfoTask = null;
						Audio41230.this.pendingTrackItem = null;
						Audio41230.this
								.removeDialog(3);
					}

				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time dialog 2 is shown, so a reused dialog always shows the latest fields.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final ScrollView scrollView;
				TextView text = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (text != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle
							.length() > 0) {
						text.setText(this.trackInfoTitle);
					} else {
						text.setText(this
								.getString(R.string.track_has_no_title));
					}
				}

				View heading = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View line = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView artist = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				// Each section is shown only when its text is non-empty. Otherwise
				// its heading, divider and text are all GONE.
				if (this.trackInfoArtist != null && this.trackInfoArtist
						.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (artist != null) {
						artist.setText(this.trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (artist != null) {
						artist.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum
						.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (album != null) {
						album.setText(this.trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (album != null) {
						album.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear
						.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (year != null) {
						year.setText(this.trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (year != null) {
						year.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast
						.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (shoutcast != null) {
						shoutcast.setText(this.trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (shoutcast != null) {
						shoutcast.setVisibility(View.GONE);
					}
				}

				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView
						.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null
						&& this.trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}

					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the view has been laid out, so the restored
							// offset can take effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio41230.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (line != null) {
						line.setVisibility(View.GONE);
					}

					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Opening dialog 3 is what starts the fetch. A live stream with a new url fetches
			// stream metadata. A live stream whose url was already found bad shows the item data
			// at once with empty metadata.
			final AudioItem pendingItem = this.pendingTrackItem;
			if (pendingItem != null) {
				if (pendingItem.type.isLiveStream()) {
					if (this.isNewTrackInfoUrl(pendingItem.uri)) {
						this.pendingTrackItem = pendingItem;
						Audio41230MetadataTaskCallback listener = new Audio41230MetadataTaskCallback(this, pendingItem);
						this.trackInfoTask = new MetadataFetchTask(listener);
						this.trackInfoTask
								.execute(new String[]{pendingItem.uri});
					} else {
						this.showTrackInfo(pendingItem,
								StreamMetadata.empty());
					}
				} else {
					this.pendingTrackItem = pendingItem;
					Audio41230MetadataListener listener = new Audio41230MetadataListener(this, pendingItem);
					String pathString;
					// Assets are opened inside the playlist folder when there is one. For example,
					// folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (pendingItem.isAsset()) {
						this.trackInfoTask = new AssetInfoTask(listener);

						try {
							pathString = pendingItem.uri;
							String folder = this.playlist != null ? this.playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								pathString = folder + "/" + pathString;
							}

							AssetFileDescriptor assetFileDescriptor = this.getAssets()
									.openFd(pathString);
							this.trackInfoTask
									.execute(new AssetFileDescriptor[]{
											assetFileDescriptor});
						} catch (IOException io_ex) {
							// openFd throws for a missing asset, and for one stored compressed.
							// The dialog then opens with the item's own title and description
							// instead of waiting.
							io_ex.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio41230AssetErrorRunnable(this, pendingItem));
							}
						}
					} else {
						// Any other item is fetched from its uri.
						this.trackInfoTask = new RemoteFetchTask(listener);
						this.trackInfoTask
								.execute(new String[]{pendingItem.uri});
					}
				}
			} else {
				// Reached when the dialog opens with no pending item, so the progress dialog is
				// removed and an error toast replaces the fetch.
				if (this.handler != null) {
					this.handler.post(new Audio41230InfoErrorRunnable(this));
				}

				Analytics.trackEvent("Audio",
						"Show Track Info", "Error (AudioItem null)");
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code from the settings screen. Its result code is not used: the
		// permission is checked again, and a pending request continues to the storage step.
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestType != -1
						&& this.permissionTrackIndex != -1) {
					this.setAsSoundWithPermission(
							this.permissionRequestType,
							this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestType = -1;
				this.permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// "phone" is the telephony service name. A missing manager counts as having telephony, and
		// otherwise any phone type other than 0 does.
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService("phone");
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != 0;
	}

	/**
	 * Checks every condition before starting SetRingtoneService: storage mounted, a playlist and a
	 * valid row, no live stream, and, for a ringtone (type 1), telephony. Each failure shows its
	 * own toast.
	 */
	private void setAsSound(int index, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem trackItem = null;
				if (this.playlist.isValidIndex(index)) {
					trackItem = this.playlist.getItem(index);
				}

				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(R.string.unable_to_set_live_stream,
										new Object[]{this
												.getSoundTypeName(type)}), 1)
								.show();
					} else if (!this.hasTelephony() && type == 1) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, 1)
								.show();
					} else {
						// The item, the playlist folder and the type go to SetRingtoneService,
						// which reports back through the broadcasts SetRingtoneReceiver listens
						// for.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, 1)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					this.getString(R.string.unable_to_set_no_external_storage,
							new Object[]{this.getSoundTypeName(type)}), 1)
					.show();
		}

	}

	/**
	 * Only types 1, 2 and 4 exist. Any other value throws, so callers have to map request type 3
	 * to 4 first.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
		case 1:
			typeName = this.getString(R.string.ringtone);
			break;
		case 2:
			typeName = this.getString(R.string.notification_sound);
			break;
		case 4:
			typeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out the empty parts, and appends the uri for
	 * remote items. For example, title "T", artist "B" and year "Y" give "T (B, Y)". With no title
	 * only the uri is used, and the result always passes through the listening_to format.
	 */
	private String describeTrack(AudioItem trackItem) {
		String returnString = "";
		if (trackItem != null) {
			String title = trackItem.title;
			if (title != null && title.length() > 0) {
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title = title + album;
						if (hasArtist) {
							title = title + ", " + artist;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasArtist) {
						title = title + artist;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}

					title = title + ")";
				}

				if (trackItem.isRemote()) {
					returnString = returnString + (title.length() > 0 ? title
							+ " " : title) + trackItem.uri;
				} else {
					returnString = title;
				}
			} else {
				String uri = trackItem.uri;
				if (uri != null && uri.length() > 0) {
					returnString = returnString + trackItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, returnString);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			boolean mode;
			Intent track = null;
			int trackIndex;
			Intent audioCacheService;
			// Play hands the service this playlist and its current index, or 0 when there is no
			// playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					track = new Intent(this.audioService.getPlayAction(), null, this,
							this.audioService.getClass());
					trackIndex = this.playlist != null ? this.playlist.getCurrentIndex()
							: 0;
					track.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
							trackIndex);
					track.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					this.startService(track);
					eventName();
					this.getString(R.string.Audio41230_activity_title);
					Analytics.trackEvent("Audio", "Play",
							"Audio41230");
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					audioCacheService = new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass());
					this.startService(audioCacheService);
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					audioCacheService = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					this.startService(audioCacheService);
				}
			} else if (viewId == R.id.prev) {
				// If this playlist is in the service, the service moves to the previous track.
				// Otherwise only the local index moves and the list is redrawn, with no playback.
				if (this.isCurrentPlaylistPlaying()) {
					audioCacheService = new Intent(this.audioService
							.getPreviousAction(), null, this, this.audioService
							.getClass());
					this.startService(audioCacheService);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				// Next works the same way, and the local case advances with the MANUAL reason.
				if (this.isCurrentPlaylistPlaying()) {
					audioCacheService = new Intent(this.audioService
							.getNextAction(), null, this, this.audioService
							.getClass());
					this.startService(audioCacheService);
				} else if (this.playlist != null) {
					this.playlist.next(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button switches between SEQUENTIAL and SHUFFLE and shows a toast.
				mode = this.getPlaylistMode() == ShuffleMode.SEQUENTIAL;
				if (mode) {
					this.setPlaylistMode(
							ShuffleMode.SHUFFLE,
							this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setPlaylistMode(
							ShuffleMode.SEQUENTIAL,
							this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(
							RepeatMode.ONE_TRACK,
							this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(
							RepeatMode.ALL_TRACKS,
							this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(
							RepeatMode.OFF,
							this.getString(R.string.repeat_is_off));
				}
			}
		}

	}

	/**
	 * Without the menu item yet, the request is stored in startProgressWhenReady, and
	 * onCreateOptionsMenu shows the progress once the item exists.
	 */
	private void showRefreshItem() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	private void hideRefreshItem() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up on every call. The controls are live only while the service holds
	 * this playlist, and otherwise everything is reset to the no-track state.
	 */
	private void updatePlayerUi() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is only replaced when there is no title view, no status, or the
					// no-track text, so an error message or the current title is not overwritten.
					if (this.titleText == null || this.statusText == null
							|| this.statusText
							.equals(this
									.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter
								.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter
								.format(duration));
					} else {
						this.setTotalTimeText("0:00");
					}

					// The position poller is started again only while audio plays.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				this.seekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(
									SeekBar seekBar, int progress,
									boolean fromUser) {
								// Only drags by the user seek, and only when this playlist is in
								// the service. The time text follows the drag in either case.
								if (fromUser
										&& Audio41230.this.audioService != null) {
									if (Audio41230.this
											.isCurrentPlaylistPlaying()) {
										Audio41230.this.audioService
												.seekTo(progress);
									}

									Audio41230.this.setCurrentTimeText(TimeFormatter
											.format(progress));
								}

							}

							@Override
							public final void onStartTrackingTouch(
									SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(
									SeekBar seekBar) {
							}
						});
				this.updatePlayButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updatePlayButtons(false);
				this.setCurrentTimeText("0:00");
				this.setTotalTimeText("0:00");
				String noTrackText = this
						.getString(R.string.no_track);
				this.setTrackTitle(noTrackText);
				// Stops any pause blink so the reset time stays visible.
				this.startTitleBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
	 * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromCache(long maxAgeMillis) {
		Intent loadIntent = new Intent(
				"com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.action.LOAD", null,
				this, Audio41230_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
						"Audio41230_playlist.json");
		loadIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMillis);
		this.startService(loadIntent);
	}

	private void savePlaylistToCache() {
		Intent saveIntent = new Intent(
				"com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.action.SAVE", null,
				this, Audio41230_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
						"Audio41230_playlist.json");
		// The playlist is handed over through the static setter before the SAVE intent starts,
		// because the service takes what it saves from there.
		Audio41230_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only while audio plays from this playlist, and play is shown otherwise,
		// so exactly one of the two is visible.
		boolean show = isPlaying && this.isCurrentPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (view != null) {
			// SHUFFLE keeps the current drawable and uses the accent. The other modes restore the
			// plain drawable with the inactive icon color.
			switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(this.iconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(this.iconColor,
						PorterDuff.Mode.SRC_IN);
			}
		}

	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			// ONE_TRACK uses the single-repeat drawable. ONE_TRACK and ALL_TRACKS use the accent,
			// and OFF uses iconColor.
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.iconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				// Each setColorFilter call replaces the previous filter, so the accent filter set
				// next is the one that stays.
				view.setColorFilter(ThemeUtils.getThemeColor(this,
						R.attr.colorPrimary));
				view.setColorFilter(this.accentColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.iconColor,
						PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * A Toast created once with empty text is given each new message, so a new message replaces
	 * the one showing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}

	}

	private void setTotalTimeText(String totalTimeStr) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}

		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTimeStr);
		}

	}

	private void setCurrentTimeText(String currentTimeStr) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this
					.findViewById(R.id.time_current);
		}

		if (this.currentTimeText != null) {
			this.currentTimeText.setText(currentTimeStr);
		}

	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the saved state and later
		// comparisons still have the text.
		this.statusText = title;
		if (this.titleText == null) {
			this.titleText = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.titleText != null) {
			this.titleText.setText(title);
		}

	}

	/**
	 * Stops the blinker and forces the time visible, so a blink stopped on its INVISIBLE phase
	 * does not leave the time hidden.
	 */
	private void startTitleBlink() {
		if (this.titleBlinker != null && this.currentTimeText != null) {
			this.titleBlinker.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Receives the playlist manager's results. LOADED and EXPANDED install the manager's
		 * playlist and align it with the service. NOT_LOADED starts an expansion, and errors may
		 * stop the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Playlist newPlaylist;
			String rawStatus;
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service may be given the new list is decided before the local
				// playlist is replaced: true when the service is bound and its playlist is missing
				// or matches the old list.
				boolean playlistMatched = Audio41230.this.audioService != null;
				if (Audio41230.this.audioService != null) {
					Playlist tempPlaylist = Audio41230.this.audioService
							.getPlaylist();
					if (tempPlaylist != null && !tempPlaylist
							.matches(Audio41230.this.playlist)) {
						playlistMatched = false;
					}
				}

				// The modes come from preferences, so a loaded file cannot change the user's
				// shuffle or repeat choice.
				RepeatMode currentRepeatMode = Audio41230.this
						.getRepeatMode();
				ShuffleMode currentPlaylistMode = Audio41230.this
						.getPlaylistMode();
				newPlaylist = Audio41230_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio41230.this.playlist = newPlaylist;
					Audio41230.this.playlist.repeatMode = currentRepeatMode;
					Audio41230.this.playlist.shuffleMode = currentPlaylistMode;
					Playlist servicePlaylist = null;
					// Alignment with the service. When the first matches check succeeds, only the
					// player state is copied. When both checks fail, the block is left early and
					// the service keeps its own playlist. When only the second check succeeds, the
					// current index is looked up again before the state is copied.
					syncWithService:
					{
						if (Audio41230.this.audioService != null && Audio41230.this
								.playlist != null) {
							servicePlaylist = Audio41230.this.audioService
									.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.prepare();
								if (!servicePlaylist
										.matches((Object) Audio41230.this.playlist)) {
									if (!servicePlaylist
											.matches(Audio41230.this.playlist)) {
										break syncWithService;
									}

									int currentIndex =
											servicePlaylist.getCurrentIndex();
									// The service index is trusted only if it points at the
									// service's current item. Otherwise that item is searched for
									// in the new list, first as an item and then by uri, and -1
									// when it is missing.
									if (currentIndex == -1 || !AudioItem
											.areSame(servicePlaylist
															.getItem(currentIndex),
													Audio41230.this.audioService
															.getCurrentItem())) {
										AudioItem currentTrackItem =
												Audio41230.this.audioService.getCurrentItem();
										if (currentTrackItem != null) {
											currentIndex =
													Audio41230.this.playlist
															.indexOf(currentTrackItem);
											if (currentIndex == -1) {
												currentIndex =
														Audio41230.this.playlist
																.indexOfUri(currentTrackItem.uri);
											}
										} else {
											currentIndex = -1;
										}
									}

									// An index that is not found leaves the new list's current
									// index unchanged.
									if (Audio41230.this.playlist
											.isValidIndex(currentIndex)) {
										Audio41230.this.playlist
												.setCurrentIndex(currentIndex);
									}
								}

								Audio41230.this.playlist.playerState = Audio41230.this.audioService
										.getState();
							}

							Audio41230.this.audioService
									.setPlaylist(Audio41230.this.playlist);
							Audio41230.this.audioService.startPosition = 0;
						}
					}

					Audio41230.this.refreshAdapter();
					Audio41230.this
							.updateShuffleIcon(Audio41230.this
									.getPlaylistMode());
					Audio41230.this.updateRepeatIcon(Audio41230.this
							.getRepeatMode());
					// Saves the loaded list back to the cache file, and the save request leaves a
					// PLAYLIST_SAVED broadcast, which needs no action.
					Audio41230.this.savePlaylistToCache();
					if (playlistMatched) {
						Audio41230.this.audioService
								.setPlaylist(Audio41230.this.playlist);
						Audio41230.this.audioService.startPosition = 0;
					}

					Audio41230.this.updatePlayerUi();
					// After the update, a paused service playing this list starts the time blink
					// again.
					if (Audio41230.this.audioService != null && Audio41230.this
							.isCurrentPlaylistPlaying() && Audio41230.this
							.audioService.getState() == PlaybackState.Paused
							&& Audio41230.this.titleBlinker != null) {
						Audio41230.this.titleBlinker.start();
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved list, so the track resources are expanded instead.
				Audio41230.this.expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same alignment as for LOADED, but nothing is saved here, because expandPlaylist
				// already asked the manager to save through SAVE_AFTER_EXPANDING. The refresh
				// progress is then hidden.
				boolean playlistMatched = Audio41230.this.audioService != null;
				if (Audio41230.this.audioService != null) {
					Playlist tempPlaylist = Audio41230.this.audioService
							.getPlaylist();
					if (tempPlaylist != null && !tempPlaylist
							.matches(Audio41230.this.playlist)) {
						playlistMatched = false;
					}
				}

				RepeatMode currentRepeatMode = Audio41230.this
						.getRepeatMode();
				ShuffleMode currentPlaylistMode = Audio41230.this
						.getPlaylistMode();
				newPlaylist = Audio41230_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio41230.this.playlist = newPlaylist;
					Audio41230.this.playlist.repeatMode = currentRepeatMode;
					Audio41230.this.playlist.shuffleMode = currentPlaylistMode;
					Playlist servicePlaylist = null;
					syncWithService:
					{
						if (Audio41230.this.audioService != null && Audio41230.this
								.playlist != null) {
							servicePlaylist = Audio41230.this.audioService
									.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.prepare();
								if (!servicePlaylist
										.matches((Object) Audio41230.this.playlist)) {
									if (!servicePlaylist
											.matches(Audio41230.this.playlist)) {
										break syncWithService;
									}

									int currentIndex =
											servicePlaylist.getCurrentIndex();
									if (currentIndex == -1 || !AudioItem
											.areSame(servicePlaylist
															.getItem(currentIndex),
													Audio41230.this.audioService
															.getCurrentItem())) {
										AudioItem currentTrackItem =
												Audio41230.this.audioService.getCurrentItem();
										if (currentTrackItem != null) {
											currentIndex =
													Audio41230.this.playlist
															.indexOf(currentTrackItem);
											if (currentIndex == -1) {
												currentIndex =
														Audio41230.this.playlist
																.indexOfUri(currentTrackItem.uri);
											}
										} else {
											currentIndex = -1;
										}
									}

									if (Audio41230.this.playlist
											.isValidIndex(currentIndex)) {
										Audio41230.this.playlist
												.setCurrentIndex(currentIndex);
									}
								}

								Audio41230.this.playlist.playerState = Audio41230.this.audioService
										.getState();
							}

							Audio41230.this.audioService
									.setPlaylist(Audio41230.this.playlist);
							Audio41230.this.audioService.startPosition = 0;
						}
					}

					Audio41230.this.refreshAdapter();
					Audio41230.this
							.updateShuffleIcon(Audio41230.this
									.getPlaylistMode());
					Audio41230.this.updateRepeatIcon(Audio41230.this
							.getRepeatMode());
					if (playlistMatched) {
						Audio41230.this.audioService
								.setPlaylist(Audio41230.this.playlist);
						Audio41230.this.audioService.startPosition = 0;
					}
				}

				Audio41230.this.hideRefreshItem();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to update after a save
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41230.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name is parsed with valueOf, so it has to be a PlaylistStatus
				// constant. Only an expansion error hides the refresh progress. Saving and loading
				// errors change nothing.
				rawStatus = intent
						.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (rawStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
					switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						Audio41230.this.hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both the success and error broadcasts arrive here, and neither changes the screen.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Mirrors playback broadcasts into the controls, but only while the service holds this
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for another playlist are dropped, so they cannot overwrite this screen's
			// controls.
			if (!Audio41230.this.isCurrentPlaylistPlaying()) {
				;
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED"
					.equals(action)) {
				// The state extra has to be a PlaybackState name, because valueOf throws for a
				// missing or unknown one.
				String state = intent
						.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				switch (PlaybackState.valueOf(state)) {
				// Preparing shows the new title and the pause button right away, with the position
				// reset to 0:00.
				case Preparing:
					if (Audio41230.this.audioService != null) {
						Audio41230.this.setTrackTitle(
								Audio41230.this.audioService
										.getNowPlayingText());
					}

					Audio41230.this.updatePlayButtons(true);
					Audio41230.this.startTitleBlink();
					if (Audio41230.this.seekBar
							!= null) {
						Audio41230.this.seekBar.setProgress(0);
					}

					Audio41230.this.setCurrentTimeText("0:00");
					break;
				// Playing refreshes everything, and updatePlayerUi also restarts the position
				// poller.
				case Playing:
					Audio41230.this.updatePlayerUi();
					Audio41230.this.updatePlayButtons(true);
					Audio41230.this.startTitleBlink();
					break;
				// Paused shows the play button and starts blinking the time.
				case Paused:
					Audio41230.this.updatePlayButtons(false);
					if (Audio41230.this.titleBlinker
							!= null) {
						Audio41230.this.titleBlinker.start();
					}
					break;
				// Stopped resets the position and clears the title, except while it already shows
				// the no-track text.
				case Stopped:
					if (Audio41230.this.seekBar == null) {
						Audio41230.this.seekBar = (SeekBar) Audio41230.this
								.findViewById(R.id.seekbar);
					}

					if (Audio41230.this.seekBar != null) {
						Audio41230.this.seekBar.setProgress(0);
					}

					Audio41230.this.setCurrentTimeText("0:00");
					Audio41230.this.updatePlayButtons(false);
					Audio41230.this.startTitleBlink();
					if (Audio41230.this.statusText != null
							&& !Audio41230.this.statusText
							.equals(Audio41230.this
									.getString(R.string.no_track))) {
						Audio41230.this.setTrackTitle("");
					}
				}

				// Each state change redraws the list so the row states match the service.
				RecyclerView.Adapter adapter = Audio41230.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Without a seek bar the position is ignored, including its time text.
				if (Audio41230.this.seekBar != null) {
					int seekPosition = intent
							.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					Audio41230.this.seekBar.setProgress(seekPosition);
					Audio41230.this.setCurrentTimeText(TimeFormatter
							.format(seekPosition));
				}

			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no-track. Once the service has stopped, a
				// non-empty text blanks the title, unless it already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = Audio41230.this
							.getString(R.string.no_track);
				} else if (Audio41230.this.audioService != null && Audio41230
						.this.audioService
						.getState() == PlaybackState.Stopped && Audio41230.this
						.statusText != null && !Audio41230.this.statusText
						.equals(Audio41230.this.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				Audio41230.this.setTrackTitle(nowPlayingText);
			} else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// TRACK_CHANGED is ignored. An error message, when present, replaces the title.
				if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR"
						.equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						Audio41230.this.setTrackTitle(errorMessage);
					}
				}
			}

		}
	}
}
