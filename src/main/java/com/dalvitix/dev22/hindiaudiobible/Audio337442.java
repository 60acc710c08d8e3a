/*
 * Shows one audio playlist as a list with player controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. The playlist is
 * either built from resource arrays in onCreate or requested from a playlist manager service. That
 * service's local broadcasts reach PlaylistManagerReceiver, which adopts the playlist, reconciles
 * it with the service's playlist and shows it. onStart binds both services and registers three
 * receivers, and onStop undoes each of those steps. Playback commands go out as startService
 * intents built from the service's action strings, and shuffle and repeat choices persist in
 * shared preferences.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.Manifest;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * Implements the control-button click handler plus the adapter's row click and row context menu
 * callbacks, so updateAdapter can pass this activity to the adapter in all three roles.
 */
public class Audio337442 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	@Override
	protected final boolean isHelperEnabled() {
		return helper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio337442_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	private static boolean enabled = true;
	/**
	 * Static, so one helper instance is shared by every instance of this activity; isHelperEnabled
	 * consults it.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	/**
	 * Holds the last non-sentinel background colour received by applyToolbarColors; it stays 0
	 * until such a colour arrives.
	 */
	private int controlsBackground;

	/**
	 * Lower-cases the literal category and appends a suffix, so the result is always
	 * "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Last text given to setTrackTitle. It survives recreation under the "StatusText" key.
	 * refreshPlayerUi and the stop handling compare it with the no_track string to decide whether
	 * the title may be replaced or blanked.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected, where it may come out null if the binder's
	 * reference is empty. It is cleared only in onDestroy, not when the service is unbound.
	 */
	private AudioService audioService;
	/**
	 * Bound in onStart and cleared in onStop; context menu actions fall back to starting the cache
	 * service with explicit intents whenever this is null.
	 */
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean cacheBound;
	/**
	 * Background reconciliation of cache states; onStop cancels it with interruption and drops the
	 * reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track info dialog (id 2), created in onCreateDialog; onSaveInstanceState
	 * reads its scroll offset while that dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Track info dialog contents: showTrackInfo fills them and onPrepareDialog renders them. They
	 * round-trip through the instance state so the dialog can be rebuilt after a configuration
	 * change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched behind the progress dialog (id 3). It is parcelled into the
	 * saved state, and a restored non-null value makes onCreate treat the track info as retained.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch started by onPrepareDialog. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask loadTask;
	/**
	 * URL compared by isNewTrackInfo; for live streams a match selects the immediate
	 * empty-metadata path. Volatile because it may be read off the main thread; saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * Whether the track list comes from the playlist manager service (load, expand, save) rather
	 * than being built locally from resource arrays; onRestart and onStop only act on the playlist
	 * when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or updateAdapter call with a bound service starts
	 * track 0; both clear it once they have handled it.
	 */
	private boolean playWhenReady;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view shows a spinner; null until the menu is created and
	 * whenever the refresh entry is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a startRefresh request made before the menu existed, so onCreateOptionsMenu can
	 * start the spinner later; it is also saved in the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set whenever the playlist
	 * is found to be expandable.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener playlistFetcher;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to LabelFormatter to build the fallback share text when no track description is
	 * available.
	 */
	int currentTrack = -1;
	/**
	 * Single toast reused by showToast, so a new message replaces the text of the toast on screen
	 * instead of queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Button and indicator tints. Both start as a translucent white (alpha 0xdf) until
	 * applyThemeColors resolves them from the toolbar theme or a given colour.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound follows the connection callbacks. bindingPending is set before each bindService
	 * call and cleared only in onStop, so onStart does not bind again while a connection is
	 * requested or active.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Switches for the row context menu: the ringtone, notification and alarm entries are off and
	 * sharing is on. shareAsAction keeps the share item on the toolbar instead of removing it from
	 * the menu.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareAsAction = true;
	/**
	 * Visibility phase of the elapsed-time label, flipped on each blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so its posts run on the main thread; showTrackInfo and the info
	 * error paths use it to do dialog work from callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 if no display was available.
	 */
	private int rotation = -1;
	/**
	 * Track index requested by the launching intent's "AutoPlayTrack" extra. The service
	 * connection or updateAdapter handles it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	@Override protected void onUserLeaveHint() { }
	/**
	 * Group id (1 ringtone, 2 notification, 3 alarm) and row of a ringtone-type request that is
	 * waiting on a permission dialog or the settings screen; both return to -1 once the request
	 * ends.
	 */
	private int pendingPermission = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Connection to the AudioService: on connect it refreshes the controls, reconciles the two
	 * playlists and honours any pending auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder exposes the service through a reference that can yield null, which is why
			// audioService is checked again below; refreshPlayerUi copes with a null service
			// itself.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			refreshPlayerUi();
			if (audioService != null) {
				// A paused service already on our playlist makes the elapsed time blink, matching
				// how the Paused broadcast is handled.
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Three cases. If the service holds a non-empty matching playlist, we adopt its
			// instance and both sides share one object. If it holds nothing, it receives ours. If
			// it holds a different non-empty playlist, that playlist is left alone, so whatever it
			// plays keeps going.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					// Use the service's playlist when it matches ours.
					if (playlist.matches(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// The condition parses as stopped OR (paused AND different playlist). A service
				// that is playing, or paused on this same playlist, is not restarted, while a
				// service paused on another list switches to the requested track. Either way the
				// request is used up.
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playWhenReady = false;
				} else if (playWhenReady) {
					playTrack(0);
					playWhenReady = false;
				}
			}
			// The indicators are set from the saved preferences rather than from the service, so
			// they follow the user's last choice.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is dropped; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Points the cache service at the shared cache file, then merges in this activity's
			// own cache file, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Switch the cache file.
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio337442_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistFetcher = null;
		}
	};

	/**
	 * Blinks the elapsed-time label while playback is paused by toggling its visibility on each
	 * tick; stopBlinking stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs on the main thread through the seek bar's message queue. A position of -1 means
			// none is known, so the label shows 0:00.
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				// Reschedules itself only while the service is playing, so the loop ends by itself
				// on pause or stop; refreshPlayerUi starts it again.
				if (audioService.isPlaying()) {
					// Repeat again one second from now.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the list and controls, restores saved state, and either builds the playlist locally
	 * or asks the playlist manager to load it; binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio337442_activity_title);

		// Replaces the stub with the music_controls layout. An inflated id of -1 leaves the
		// inflated root with the id from its own layout file.
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPause toggles their visibility
		// later; the other buttons only need their click listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// The layout must contain this RecyclerView: it is used without a null check here and in
		// many handlers below.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		Intent intent;
		boolean retainedTrackInfo;
		// The keys read here must match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			retainedTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = retainedTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch interrupted by recreation counts as retained track info, which changes
			// the maximum age of the playlist load request below.
			if (pendingItem != null) {
				retainedTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Show the previous status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			retainedTrackInfo = false;
		}
		// This runs for fresh and recreated activities alike, so a recreated activity reads the
		// same auto-play request from its launching intent again.
		intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playWhenReady = false;
		// When the manager service is neither loading nor expanding, this activity starts the work
		// itself; otherwise it only restores the flags and spinner state for the work already in
		// progress.
		if (!Audio337442_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337442_track_types, R.array.Audio337442_track_files);
			// An expandable playlist is loaded from its saved file with a maximum age of 86400000
			// ms (24 × 60 × 60 × 1000, one day), or with 0 when track info is showing or was being
			// fetched. The result arrives later as a manager broadcast.
			if (playlistExpandable) {
				needRefreshAction = true;
				// Load it or expand it depending on the max age.
				loadPlaylist((!showingTrackInfo && !retainedTrackInfo) ? 86400000L : 0L);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// saved shuffle and repeat modes and the class name as its id, and is shown at
				// once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio337442/playlist_351960_214224_337442";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio337442_track_files, R.array.Audio337442_track_titles, R.array.Audio337442_track_descriptions, R.array.Audio337442_track_types);
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = this.getClass().getName();
				playlist = tracks.build();
				updateAdapter();
			}
		} else {
			// After recreation these flags came from the saved state; only a fresh start has to
			// compute them here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337442_track_types, R.array.Audio337442_track_files);
			}
			// We're currently expanding the playlist in its service.
			if (Audio337442_PlaylistManager.isExpanding(this)) {
				// Turn the refresh indicator back on.
				startRefresh();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById( R.id.contentAdLayout ));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyThemeColors(0xffffffff);
	}

	/**
	 * Resolves the active tint from the toolbar theme or from the argument, derives the inactive
	 * tint from it, and tints every control. Opaque white is the sentinel value, so a caller
	 * cannot request pure white. Shuffle and repeat start with the inactive tint;
	 * updateShuffleIcon and updateRepeatIcon repaint them for each mode.
	 */
	private void applyThemeColors(int color) {
		// -1 means: take the text color from the toolbar theme.
		if (color == 0xffffffff) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme the inactive tint stays equal to the active one, so the
		// indicators look the same in every mode.
		inactiveColor = activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * The sentinel leaves the controls background unchanged; any other colour is stored and
	 * applied to the controls container before the text colour is handled.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int textColor) {
		if (backgroundColor != 0xffffffff) {
			controlsBackground = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsBackground);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Binds both services and registers the three local receivers. Each step is guarded, so
	 * repeated onStart calls before onStop neither bind twice nor register a receiver twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			// The START action with player type 0; BIND_AUTO_CREATE creates the service if it is
			// not running.
			final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Listens for state, position, now-playing text, track and error broadcasts from the
			// audio service; the receiver ignores them unless the service plays our playlist.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(SetRingtoneReceiver.BROADCAST_RINGTONE_SET);
			filter.addAction(SetRingtoneReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Playlist manager results: loaded, not loaded, saved, expanded and error. These
			// action strings have to match the ones the manager sends for the receiver to see
			// them.
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Redraws the controls straight away; the connection callback redraws them again once the
		// service is bound.
		refreshPlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On returning from the stopped state: if the manager last expanded the playlist it is
		// expanded again; if it last saved it, the saved copy is loaded with the one-day age
		// limit.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Audio337442_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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

		// Stores the list scroll position and the playlist's playback index before the activity
		// may be killed.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById( R.id.contentAdLayout ));
	}

	/**
	 * Tears down what onStart set up. The playlist is saved first unless the manager is still busy
	 * with it, and view references are dropped so the next refreshPlayerUi and setTrackTitle look
	 * them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio337442_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Stop any pending caching tasks.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// bindingPending is cleared together with the binding so the next onStart can bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindingPending = false;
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
		titleView = null;
		seekBar = null;
		// Ends the toolbar spinner and clears any deferred spinner request.
		stopRefresh();
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch that is still running, so it does not outlive the activity.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being handed over for a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Whether the track info dialog is showing; saved across configuration changes.
	boolean showingTrackInfo;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the state that onCreate reads back under the same keys.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise no offset
		// is written and onCreate defaults it to 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays in the background.
	 * A playlist carrying only the path, load policy, modes and id is first registered as the
	 * manager's current playlist, and the intent asks for a save to the JSON file afterwards. The
	 * spinner started here is stopped by the receiver on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337442_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio337442/playlist_351960_214224_337442";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;

		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.id = this.getClass().getName();
		Audio337442_PlaylistManager.setCurrentPlaylist(expander.build());
		{
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337442_track_files);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337442_track_titles);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337442_track_descriptions);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337442_track_types);

			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337442_playlist.json");
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			startRefresh();
		}
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its playlist
	 * after that, then scrolls to the row saved by savePosition. With a bound service it also
	 * serves a pending auto-play or playWhenReady request, using the same
	 * stopped-or-paused-elsewhere rule as the connection callback. Without a service the request
	 * stays pending.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337442);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// This is the activity-private preferences file (getPreferences), not the shared file that
		// holds shuffle and repeat.
		final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			final int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (playWhenReady) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// No pending request, so playWhenReady is left untouched.
				return;
			}
			playWhenReady = false;
		}
	}

	/**
	 * Negative positions (RecyclerView's NO_POSITION is -1) are ignored; any other row is played
	 * and reported as a play event.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getString(R.string.Audio337442_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337442");
	}

	/**
	 * Makes the row current in our playlist, hands the playlist to the service and starts its play
	 * action for that index. The index moves even when the adapter has no item or the service is
	 * not connected yet; in that case nothing else happens. Clearing titleView makes
	 * refreshPlayerUi take the title from the service.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		if (audioItem == null || audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
		startService(intent);
		titleView = null;
		// When the service is not bound, the play intent doubles as the binding intent, and
		// onServiceConnected then redraws the controls.
		if (!serviceBound) {
			bindingPending = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayerUi();
		}
	}

	/**
	 * Shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE as enum names.
	 */
	private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// Pass null as toastText to change the setting without showing a toast.
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applies the mode to the service, our playlist and the indicator, then persists it with
		// commit, which writes synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	// Pass null as toastText to change the setting without showing a toast.
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Shuffling reorders our playlist in place. The service's playlist is reshuffled only when
		// hasSameOrder reports that its order differs from ours, or when we have no playlist.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !p.hasSameOrder(this.playlist) : true)) {
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			// Stored as the enum name, defaulting to OFF. Enum.valueOf never returns null and
			// throws for an unknown name, so the fallbacks below run only if getPrefs returns
			// null.
			mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			// Same scheme as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void savePosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible (for example an empty list), so 0 is stored; the
			// playlist's player state and current index are written alongside it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Keeps share as an always-visible action with its own icon or removes it, keeps the refresh
	 * entry only when needed, and starts a spinner that startRefresh had deferred.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem selected = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int stringRes = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						stringRes = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						stringRes = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						stringRes = R.id.repeat_mode_off;
						break;
				}
				MenuItem selected = submenu.findItem(stringRes);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu. Shuffle selections leave result false, so the base class also sees
	 * them, and repeat selections are ignored when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			// Saving the scroll position first lets updateAdapter restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();

				// Report that we refreshed the playlist.
				getEventName();
				getString(R.string.Audio337442_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337442");
				Analytics.trackEvent("Audio", "Refresh", null);
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The share text prefers the service's now-playing text, unless it is the no_track
			// placeholder, followed by the URI of a remote current item. For example, title "T"
			// with remote URI "U" gives the listening_to text for "T" followed by " U". Without a
			// service track it describes our own current item.
			case R.id.share: {
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = describeTrack(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrack));
				}
				// Share an Action Send Intent.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				result = true;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	// True if the audio service has our playlist or one just like it.
	private boolean isPlayingPlaylist() {
		// True only when a service and a playlist exist and our playlist matches the service's;
		// service broadcasts, seeking and the pause button are all gated on it.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the row menu. The group id selects the action in onContextItemSelected and the item
	 * id is the row position. Groups: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, each
	 * added only when its switch is on. Ringtone also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id holding the row position; an id of -1 goes
	 * straight to the base class, and every group handled here returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemIndex = menuItem.getItemId();
		if (itemIndex != -1) {
			switch (menuItem.getGroupId()) {
			// Ringtone, notification and alarm share one chain: the write-settings screen first if
			// needed, then the storage permission, then setAudioAs. The group id doubles as the
			// permission request code.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, itemIndex);
					} else {
						requestSettingsPermission(1, itemIndex);
					}
				}
				}
				break;
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, itemIndex);
					} else {
						requestSettingsPermission(2, itemIndex);
					}
				}
				}
				break;
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, itemIndex);
					} else {
						requestSettingsPermission(3, itemIndex);
					}
				}
				}
				break;
			// Share builds its text with describeTrack for the tapped row rather than for the
			// current track.
			case 4: {
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(itemIndex);
						if (item != null) {
							String text = describeTrack(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrack));
							}

							// Share an Action Send Intent.
							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				}
				break;
			case 11: { // Play in background
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						// Downloads a remote, non-live track through the cache service with a
						// PendingIntent that later starts playback of this row. Distinct request
						// codes from IdGenerator keep the connect and load PendingIntents from
						// matching each other or earlier ones. The load PendingIntent targets the
						// manager's load of the playlist JSON file.
						final int requestCode = IdGenerator.next();
						final Playlist tempPlaylist = playlist;
						String title = item.title;
						Intent connectIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemIndex);
						connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if (tempPlaylist != null) {
							connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", tempPlaylist.id);
						}
						connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337442_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
						}
						Intent loadingIntent = Audio337442_PlaylistManager.createLoadIntent(this, "Audio337442_playlist.json");
						connectIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadingIntent, 0));
						final PendingIntent connectPendingIntent = PendingIntent.getService(this, requestCode, connectIntent, 0);
						if (connectPendingIntent != null) {
							// Without a bound cache service the same download is requested by
							// starting the service with an explicit DOWNLOAD intent that carries
							// the auto-play PendingIntent.
							if (cacheService != null) {
								cacheService.enqueueDownload(item.uri, false, true, connectPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", connectPendingIntent);
								startService(cacheIntent);
							}
							getEventName();
							getString(R.string.Audio337442_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337442");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				}
				break;
			case 12: { // Download
				// Plain download without auto-play, again falling back to an explicit intent when
				// the cache service is not bound.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isRemote() && !item.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				}
				break;
			case 13: // Cancel
				// Cancelling a download goes only through the bound cache service.
				if (playlist != null && cacheService != null) {
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			case 14: // Play
				playTrack(itemIndex);

				// Report that we played the track.
				getEventName();
				getString(R.string.Audio337442_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337442");
				break;
			case 15: // Play
				playTrack(itemIndex);

				// Report that we played the track.
				getEventName();
				getString(R.string.Audio337442_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337442");
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case 16:
				// Pause if this is the current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop if this is the current track.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Reset the position of the track to zero.
				if (audioService != null && playlist != null) {
					// For the playing track the service seeks to 0 and the cached progress is
					// cleared. For any other row only the cached progress is cleared, which needs
					// the cache service. The list is redrawn when either happened.
					boolean resetPosition = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemIndex), 0);
						}
						resetPosition = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemIndex), 0);
						resetPosition = true;
					}
					if (resetPosition) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Delete
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 6: // Track info
				// Storing the item and showing dialog 3 is what starts the fetch, because
				// onPrepareDialog for id 3 launches the task for pendingItem.
				if (playlist != null) {
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Runs the ringtone-type action at once if writing to storage is granted; otherwise it asks
	 * for the permission, first explaining why when the platform says a rationale is due. The
	 * request code is the group id, and the row waits in pendingTrackIndex.
	 */
	private void requestStoragePermission(int permissionId, int trackIndex) {
		pendingPermission = permissionId;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio337442.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermission);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermission = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
			}
		} else {
			switch (permissionId) {
				case 1:
					setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermission = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * The request code is the group id stored earlier, and the row comes from pendingTrackIndex.
	 * Every outcome, including denial and unknown codes, clears the pending pair.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionId, String permissions[], int[] results) {
		switch (permissionId) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(permissionId, permissions, results);
				break;
		}
		pendingPermission = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Explains the request, then opens the system page where the user grants this package
	 * write-settings access; onActivityResult resumes the chain with the stored pair.
	 */
	private void requestSettingsPermission(int permissionId, int trackIndex) {
		// Keep the request parameters in case we cancel the dialog.
		pendingPermission = permissionId;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The result is handled in onActivityResult().
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermission = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermission = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Below API 23 there is no runtime check for this access, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Receives fetched metadata, possibly off the main thread. It clears the fetch state at once
	 * and posts the dialog work to the main thread; null or StreamMetadata.empty() means there is
	 * no stream data.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata md) {
		// Clear the loading task info.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);	// Remove the "Getting Track Info..." dialog.
					String lineSeparator = System.getProperty("line.separator");
					// With metadata, the song title is placed two line breaks below the item
					// title. The stream text lists status, listeners, peak, maximum and bit rate
					// on five lines, and a status of 0 reads as offline.
					if (md != null && md != StreamMetadata.empty()) {
						if (md.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + md.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						final String online = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						final String currList = getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners);
						final String peakList = getString(R.string.metadata_peak_listeners, md.peakListeners);
						final String maxList = getString(R.string.metadata_max_listeners, md.maxListeners);
						final String bitRate = getString(R.string.metadata_bitrate, md.bitrate);
						trackInfoShoutcast = online + lineSeparator + currList + lineSeparator + peakList + lineSeparator + maxList + lineSeparator + bitRate;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;  // If rotation happens then we will want to show this again.
					showDialog(2);
					// The analytics label depends only on whether the URL differs from lastBadUrl.
					boolean newTrackInfo = isNewTrackInfo(item.uri);
					if (newTrackInfo) {
						final String category = "Audio";
						Analytics.trackEvent(category, "Show Track Info", "Valid 7.html");
					} else {
						final String category = "Audio";
						Analytics.trackEvent(category, "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewTrackInfo(String url) {
		// A null URL counts as not new.
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched. Both
	 * the OK button and cancelling clear showingTrackInfo, so the saved state no longer marks the
	 * info dialog as showing.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(Audio337442.this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio337442.this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling while a fetch runs stops the task and removes the dialog, so the next
				// showDialog(3) builds it afresh.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (loadTask != null) {
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Called before each show of a managed dialog. For id 2 it fills the view from the stored
	 * fields; for id 3 it starts the fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			// Artist, album, year, stream status and description each show their heading, divider
			// line and text only when their string is non-empty, and hide all three otherwise.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);

					// Restore the scroll position.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					// trackInfoScrollY comes from the saved state, or is 0 after showTrackInfo.
					if (scrollView != null) {
						// Wait till the view is laid out before we try to scroll it.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams use MetadataFetchTask unless their URL equals lastBadUrl, in which case
			// empty metadata is shown at once. Assets are read through an AssetFileDescriptor, and
			// every other item through RemoteFetchTask.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;
						MetadataFetchTask.Listener listener = new Audio337442MetadataTaskCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						loadTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				MetadataListener listener = new Audio337442MetadataListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					loadTask = task;
					try {
						String url = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path example: folder "audio" with uri "a.mp3" gives "audio/a.mp3";
						// a null or empty folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException ioe) {
						// openFd also fails for compressed assets. The progress dialog is then
						// replaced by the info dialog with the item's own text.
						ioe.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio337442AssetErrorRunnable(this, item));
						}
						return;
					}
				}
				RemoteFetchTask task = new RemoteFetchTask(listener);
				loadTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// No pending item (for example after a restart lost it): close the progress dialog with
			// a toast and report the case.
			if (handler != null) {
				handler.post(new Audio337442InfoErrorRunnable(this));
			}
			final String category = "Audio";
			Analytics.trackEvent(category, "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if access was granted and a request is waiting, the
		// storage permission step follows; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermission != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingPermission, pendingTrackIndex);
				}
			} else {
				pendingPermission = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Devices whose phone type is NONE count as lacking telephony; if the manager cannot be
	 * obtained, telephony is assumed to be present.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Hands a track to SetRingtoneService as a ringtone, notification or alarm sound. This needs
	 * mounted external storage, a playlist, a valid row and a non-live track, and a ringtone also
	 * needs telephony. Each failed check shows its own toast.
	 */
	private void setAudioAs(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						String audioFolder = playlist.folder;
						// Start the service to set the requested audio file as the ringtone.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", audioFolder);
						intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Builds the title followed by the present parts among album, artist and year in parentheses,
	 * appends the URI for remote items, and wraps the result in the listening_to text. Example:
	 * title "John", album "A", year "1990", no artist gives "John (A, 1990)". Without a title the
	 * URI alone is used, or an empty label.
	 */
	private String describeTrack(final AudioItem item) {
		String label = "";
		if (item != null) {
			String text = item.title;
			if (text != null && text.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
				label = text;
			} else {
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	// From View.OnClickListener
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// The service is read once into a local, so every case below uses the same reference.
		final AudioService service = this.audioService;
		switch (v.getId()) {
		// Play starts the service on our playlist at its current index, with player type 0.
		case R.id.play:
			if (service != null) {
				service.setPlaylist(playlist);
				service.startPosition = 0;
				Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getString(R.string.Audio337442_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337442");
			}
			break;
		case R.id.pause:
			if (service != null) {
				startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
			break;
		case R.id.stop:
			if (service != null) {
				startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			break;
		// Prev and next go through the service when it plays our playlist; otherwise they only
		// move our playlist's current index and redraw the rows.
		case R.id.prev:
			if (isPlayingPlaylist()) {
				startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.next:
			if (isPlayingPlaylist()) {
				startService(new Intent(service.getNextAction(), null, this, service.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// The shuffle button toggles between the two modes; the repeat button cycles OFF,
		// ONE_TRACK, ALL_TRACKS and back to OFF. Each change shows a toast.
		case R.id.indicator_shuffle: {
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			}
			break;
		case R.id.indicator_repeat: {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
			}
			break;
		}
	}

	/**
	 * Shows the spinner in the refresh item, or defers it through startProgressWhenReady when the
	 * menu has not been created yet.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred spinner request.
	 */
	private void stopRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the seek bar, times, title and play/pause state from the service. Without a service,
	 * or when the service plays another playlist, everything resets to the idle state and the rows
	 * are redrawn. Otherwise the bar's range is the track duration, the progress loop restarts
	 * while playing, and a new seek listener is installed on each call.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPause(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				// Update the title if we don't have one already.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTime(TimeFormatter.format(duration));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Dragging seeks only while the service still plays our playlist, but the
					// elapsed time follows the thumb either way.
					if (fromUser && audioService != null) {
						if (isPlayingPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			updatePlayPause(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.LOAD", null, this, Audio337442_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337442_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist reaches the manager through its static current-playlist slot, so the slot is
	 * set before the service starts.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.action.SAVE", null, this, Audio337442_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337442_playlist.json");
		Audio337442_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause is shown only when requested and the service plays our playlist; play is shown in
	 * every other case.
	 */
	private void updatePlayPause(boolean showPause) {
		showPause = showPause && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses the active tint; every other mode resets the
	 * drawable and uses the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. In the ALL_TRACKS case the second
	 * setColorFilter call replaces the first, so the active tint is what remains.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the title view is missing, so the saved state still keeps
	 * it.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Also forces the label visible, since the blinker may have stopped in its hidden phase.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and an existing file at the path the
	 * service reports for it.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	// Hands the new playlist to the audio service, keeping the current track position where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service has no playlist, it simply receives the new one. If its playlist matches
		// our previous one, the new one takes the service's player state and is handed over. If it
		// matches neither, nothing changes. If it matches only the new one, the service's current
		// item is located in the new list, by item and then by URI, and made current.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				if (!current.matches((Object) playlist)) {
					if (!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service playlist's own index is trusted only while it still points at
					// the item the service is playing.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Action names registered in onStart and compared in AudioServiceReceiver.
	 */
	private final static String BROADCAST_STATE_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED";
	private final static String BROADCAST_POSITION_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED";
	private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private final static String BROADCAST_TRACK_CHANGED = "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED";
	private final static String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR";

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns audio service broadcasts into control updates, but only while the service plays our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// If we're not playing this playlist, ignore all update broadcasts.
				return;
			}
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				// The state extra carries an enum name, and valueOf throws for an unknown name.
				String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPause(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped blanks a real title but leaves the no_track placeholder in place.
				case Stopped:
					resetSeekBar();
					updatePlayPause(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updatePlayPause(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the elapsed time until a later state
				// change calls stopBlinking.
				case Paused:
					updatePlayPause(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Empty text shows the no_track placeholder. With a stopped service, a non-empty
				// text is blanked instead whenever the current title is not the placeholder.
				String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if (BROADCAST_TRACK_CHANGED.equals(action)) {
				// Nothing to do when the track changes.
			} else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Action names this receiver is registered for in onStart.
		 */
		public static final String BROADCAST_RINGTONE_SET = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET";
		public static final String BROADCAST_ERROR = "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR";

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!BROADCAST_RINGTONE_SET.equals(action)) {
				BROADCAST_ERROR.equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this activity and the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when a service exists and has
				// either no playlist or one matching our old playlist. For example, a service
				// playing another list gives false, so it keeps that list.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist takes the saved shuffle and repeat modes, is reconciled with
				// the service, shown in the list, and then saved again.
				Playlist tempPlaylist = Audio337442_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is nothing to load, so expansion from the resource arrays starts instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except that the playlist is not saved here and the
				// spinner is stopped afterwards.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Audio337442_PlaylistManager.getCurrentPlaylist();
				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefresh();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337442.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only an expansion error stops the spinner; save and load errors end the
					// handling without further action.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Redraws the rows only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Runs off the main thread but reads the activity's playlist, services and cache settings
		 * directly.
		 */
		@Override
		protected final Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && cacheService != null) {
				boolean storageAvailable = CacheSettings.isCacheEnabled();
				boolean canDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean playingThis = playlist.matches(audioService.getPlaylist());
					AudioItem currentItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// Per row: a cached flag without enabled storage or an existing file is
					// cleared, and a DOWNLOADED state becomes cached when the file exists, else
					// NONE. QUEUED rows are downloaded when auto-download is on. A PLAYING or
					// STREAMING state on any row that is not the service's current one becomes
					// STOPPED.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (cacheService.isReady(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && isCachedFilePresent(cacheItem.fileName))) {
										cacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setFlag(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										cacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row gets STREAMING, PLAYING or PAUSED to match
							// the player; in any other player state it is left as it is.
							if (playingThis && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!audioService.isPaused()) {
										continue;
									}
									cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// With no audio service only the file checks run; download and playback states
					// are not touched.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (cacheService.isReady(url)) {
								CacheItem cacheItem = cacheService.getItem(url);
								// A cached row with storage enabled and its file present needs no
								// change.
								if (cacheItem.cached) {
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									cacheService.setFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && isCachedFilePresent(cacheItem.fileName)) {
										cacheService.setFlag(url, true);
									} else {
										cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
