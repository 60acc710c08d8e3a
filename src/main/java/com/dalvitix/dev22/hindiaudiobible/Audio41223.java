package com.dalvitix.dev22.hindiaudiobible;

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
import android.content.res.AssetManager;
import android.content.res.Resources;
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
import android.support.v7.app.AlertDialog;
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
 * Implements the click listener for the playback buttons, and the two PlaylistAdapter callbacks
 * that deliver row taps and long-press menu creation for a given track index.
 */
public class Audio41223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
	// Context menu groups
	private static final int MENU_RINGTONE = 0x01;
	/**
	 * Each context-menu entry uses one of these values as its group id and the track index as its
	 * item id; onContextItemSelected switches on the group and reads the track back from the item
	 * id.
	 */
	private static final int MENU_NOTIFICATION_SOUND = 0x02;
	private static final int MENU_ALARM_SOUND = 0x03;
	private static final int MENU_SHARE = 0x04;

	/**
	 * onCreateItemContextMenu adds entries only for track info, ringtone, notification, alarm and
	 * share; the other groups are handled in onContextItemSelected whenever a menu item carries
	 * their group id.
	 */
	private static final int MENU_TRACK_INFO = 0x06;
	private static final int MENU_PLAY_AND_CACHE = 0x0B;
	private static final int MENU_DOWNLOAD = 0x0C;
	private static final int MENU_CANCEL_DOWNLOAD = 0x0D;
	private static final int MENU_PLAY = 0x0E;
	private static final int MENU_PLAY_NOW = 0x0F;
	private static final int MENU_PAUSE = 0x10;
	private static final int MENU_STOP = 0x11;
	private static final int MENU_RESTART = 0x12;
	private static final int MENU_DELETE_CACHED_FILE = 0x13;

	// Default external storage permission request codes
	private static final int REQUEST_STORAGE_RINGTONE = MENU_RINGTONE;
	/**
	 * Permission request codes reuse the menu group values, so in onRequestPermissionsResult a
	 * code maps straight back to a sound type, for example REQUEST_STORAGE_ALARM leads to
	 * RingtoneManager.TYPE_ALARM.
	 */
	private static final int REQUEST_STORAGE_NOTIFICATION = MENU_NOTIFICATION_SOUND;
	private static final int REQUEST_STORAGE_ALARM = MENU_ALARM_SOUND;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending ringtone action.
	 */
	private static final int REQUEST_APP_SETTINGS = 0x032;

	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
	 * the info dialog or starts the fetch for the progress dialog every time one is shown.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
	 * the key "none".
	 */
	private static AndromoActivity.ActivityHelper optionsHelper = new AndromoActivity.ActivityHelper();

	/**
	 * The three receivers are created and registered in onStart and unregistered and set to null
	 * in onStop, so a null field means the receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private boolean retainingConfig;

	// Client-side playlist
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * autoPlayTrack holds the track index from the "AutoPlayTrack" intent extra, with -1 meaning
	 * none; it is used once, when both the playlist and the service are available, and then reset
	 * to -1.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * needRefreshAction decides whether the options menu keeps its refresh item;
	 * startProgressWhenReady records a showRefreshAction call made before that menu item existed.
	 */
	private boolean needRefreshAction;
	/**
	 * Saved and restored with the instance state, so a pending spinner request survives a
	 * rotation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Client-side playlist shown by the adapter; when it matches the service's playlist it is
	 * replaced by the service's own instance, so both then share one object.
	 */
	private Playlist currentPlaylist;
	/**
	 * Reloaded from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	// Seek and progress bar
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide when the title may be replaced.
	 */
	private String statusText;

	// Playback control buttons
	private ImageButton playButton;
	private ImageButton pauseButton;

	// List appearance
	private int controlsBackground;

	/**
	 * Passed to LabelFormatter.getLabel to build the fallback share text when no track description
	 * is available.
	 */
	int selectedIndex = -1;

	// Used to manage toast item
	private Toast toast = null;

	// communication with background service
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called so that onStart does not bind a second time while a
	 * connection is still pending; it is cleared again in onStop.
	 */
	private boolean serviceBinding = false;
	private AudioService audioService;
	/**
	 * Receives the AudioService instance and reconciles it with the activity's playlist; it runs
	 * on every bind, including the bind that playTrack makes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder holds a reference to the service; audioService is null-checked before
			// each use below.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, labels and buttons first, so they reflect the service before
			// the playlist is reconciled.
			updatePlayerState();

			// A service that is paused on this playlist makes the current-time label blink,
			// matching what AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When both lists describe the same playlist, the service's instance is
					// adopted so that its current index and player state are shared, and the
					// adapter is pointed at it.
					if (currentPlaylist.matches(servicePlaylist)) {
						// If this is the same playlist, use the one the service is already using
						currentPlaylist = servicePlaylist;
						// A start position of 0 and autoplay off mean that adopting the playlist
						// neither restarts nor seeks the track already loaded.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If no playlist or empty playlist, send this one to the service
					audioService.setPlaylist(currentPlaylist);
					// The service had no tracks, so it is given this playlist without starting
					// playback.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// A requested track is played only if the service is stopped, or is paused on a
				// different playlist, so playback already under way on this playlist is left
				// alone; autoPlayTrack is reset either way so the request fires only once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			// Brings the shuffle and repeat icons in line with the persisted modes after binding.
			updateShuffleButton(getShuffleMode());
			updateRepeatButton(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays in place until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Once the cache service connects, it is pointed at "audio_cache.dat" with switchFile
			// and then given "Audio41223_cache.dat" through loadAndMerge, in that order.
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;

			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio41223_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Drops any cache request that was waiting on this connection.
			pendingRequest = null;
		}
	};

	/**
	 * Ticks while the service is paused, toggling the current-time label; stopBlinking ends it.
	 */
	private BlinkTimer blinker;
	private boolean titleVisible = false;

	private final Handler handler = new Handler();
	private boolean contextShareAllowed = true;
	private boolean shareAllowed = true;
	private CacheRefreshTask cacheTask;
	private int initialRotation = -1;
	/**
	 * Remember the sound type (a REQUEST_STORAGE_* code) and track while the permission dialogs or
	 * the settings screen are open; -1 means nothing is pending, and every completion or cancel
	 * path resets both fields.
	 */
	private int pendingAction = -1;
	private int pendingTrack = -1;
	/**
	 * Starting colours; applyThemeColors replaces them from the toolbar theme in onCreate and
	 * whenever toolbar colours are applied.
	 */
	private int accentColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * All three start false, so the context menu leaves out these entries and
	 * onContextItemSelected ignores their groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener pendingRequest;

	/**
	 * The blinker's task flips titleVisible after each tick, so the current-time label alternates
	 * between visible and invisible; nothing happens while currentTimeView has not been looked up.
	 */
	public Audio41223() {
		blinker = new BlinkTimer(new Runnable() {
			@Override public void run() {
				if (currentTimeView != null) {
					if (titleVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					titleVisible = !titleVisible;
				}
			}
		});
	}

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper, using the key "none", whether the base activity's helper
		// features are on.
		return optionsHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41223_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	/**
	 * Builds the UI, restores dialog and refresh state, and then either builds the playlist
	 * directly or asks the playlist manager for it, depending on whether the playlist is
	 * expandable and whether the manager is busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41223_activity_title);

		// Inflates the playback controls into the stub; View.NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout instead of taking the stub's.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// If inflation yields nothing, the stub is hidden so it takes no space.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their
		// visibility; each lookup is null-checked because a layout may leave a control out.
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

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Client-side list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The rows do not change the list's size, so layout can skip measuring the list again when
		// its content changes.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean showingTrackInfo;

		// On recreation the track-info state is restored; an info item saved mid-fetch counts as
		// showing info, which makes the load below use a maximum age of 0 instead of 86,400,000
		// ms.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastInvalidPage = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A non-null trackInfoItem means a metadata fetch was running when the state was
			// saved; onPrepareDialog for the progress dialog restarts it.
			if (trackInfoItem != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Restores refresh-spinner and expandability flags, which matter when the playlist
			// manager is busy and the branch below skips recomputing them.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A caller may ask for a specific track to start; -1 means no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// With the manager idle, an expandable playlist is requested from it, and any other
		// playlist is built synchronously from the resource arrays and shown at once.
		if (!Audio41223_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio41223_track_types, R.array.Audio41223_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// On a fresh start both flags are false, so the maximum age is 86,400,000 ms,
				// which is 24 hours; restoring with the info dialog open passes 0 instead.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A fixed path and the class name as id, the same as in expandPlaylist, so that
				// playlists built by either route describe the same list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio41223/playlist_351960_214224_41223";

				Playlist.PlaylistExpander builder = expander.addTracks(this,
					R.array.Audio41223_track_files,
					R.array.Audio41223_track_titles,
					R.array.Audio41223_track_descriptions,
					R.array.Audio41223_track_types);

				// The new playlist takes the persisted shuffle and repeat modes; its id, the class
				// name, is also sent as PLAYLIST_ID in the play-and-cache intent.
				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;

				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();

				currentPlaylist = builder.build();
				updateList();
			}
		} else {
			// PlaylistManager is busy, so we don't want to start loading a playlist

			if (savedInstanceState == null) {
				// See if the playlist is expandable
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio41223_track_types, R.array.Audio41223_track_files);
				// On recreation the saved flags are kept; only a fresh start recomputes
				// expandability while the manager is busy.
				needRefreshAction = playlistExpandable;
			}

			// While the manager is expanding, the spinner is shown; it is hidden again when
			// PLAYLIST_EXPANDED or an expanding ERROR broadcast arrives.
			if (Audio41223_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A newAccentColor of -1 means derive from the theme, so an explicit opaque white, which is -1
	 * as an ARGB int, is treated the same way; any other value is used as given.
	 */
	private void applyThemeColors(int newAccentColor) {
		if (newAccentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
			}
		} else {
			accentColor = newAccentColor;
		}

		// The inactive colour starts as the accent and is replaced by the theme's inactive variant
		// only when the toolbar theme attribute resolves; shuffle and repeat are tinted inactive
		// here, and their update methods switch them to the accent when on.
		inactiveColor = accentColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}


		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Called with toolbar colours; -1 for the background leaves the controls' background as it is.
	 */
	@Override
	protected final void applyToolbarColors(int backgroundColor, int newAccentColor) {
		if (backgroundColor != -1) {
			controlsBackground = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsBackground);
			}
		}

		applyThemeColors(newAccentColor);
	}

	/**
	 * Lowercases "Audio", giving "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds both services and registers the receivers each time the activity becomes visible;
	 * because local broadcasts reach only registered receivers, anything sent while stopped is
	 * missed, hence the catch-up call at the end.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type may have been changed in settings while the activity was stopped.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Skips binding when already bound or when a bind is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
			// player type 0 travel in the bind intent.
			Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache connection is bound on each onStart until cacheBound is set, which happens
		// only in onServiceConnected.
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Listens for playback state, now-playing text, position, track change and error
		// broadcasts from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Catch up in case we missed any relevant intents while the activity was offscreen
		updatePlayerState();
	}

	/**
	 * Runs when returning from the stopped state; for expandable playlists it acts on the status
	 * the manager reached meanwhile, since its broadcasts were not received then.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Non-expandable playlists are built in onCreate, so they need no catch-up here.
		if (playlistExpandable) {
			// We were away for a while, so refresh the ad
			AdManager.refresh();

			// Catch up on the playlist manager status while we were offscreen
			PlaylistStatus status = Audio41223_PlaylistManager.getStatus(this);
			// EXPANDED starts a new expansion, and SAVED reloads from the file with a 24-hour
			// maximum age.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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

	/**
	 * Saves the scroll position and playlist state each time the activity leaves the foreground,
	 * so updateList can restore the scroll later.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

	/**
	 * Saves an expandable playlist, stops the cache task, unbinds both services and unregisters
	 * the receivers; the order is cache first, then audio, then receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already saving or expanding.
		if (playlistExpandable) {
			// Only save if the PlaylistManager isn't already saving
			if (!Audio41223_PlaylistManager.isSavingOrExpanding(this)) {
				sendSaveIntent();
			}
		}

		// cancel(true) also makes the task's loop stop at its next isCancelled check.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached title view makes the next updatePlayerState re-set the title from
		// the service, because that method checks for a null trackTitleView; seekBar is looked up
		// again there as well.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running metadata fetch and stops the blinker so neither touches the activity after
	 * it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		blinker.stop();
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info dialog state, including the live scroll offset, plus the refresh and
	 * status flags, under the same keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInvalidPage);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing; otherwise the last
		// stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollviewView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollviewView != null) {
				trackInfoScrollY = scrollviewView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Starts an expansion: an empty playlist shell carrying the path, load policy, modes and id is
	 * handed to the manager through its static setter, then the EXPAND action is sent with the
	 * resource array ids, and the result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41223_PlaylistManager.class);

		// The same path and id as the directly built playlist in onCreate.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio41223/playlist_351960_214224_41223";

		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();

		Audio41223_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41223_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41223_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41223_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41223_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41223_playlist.json");
		// Asks the manager to write the expanded playlist to Audio41223_playlist.json, so
		// PLAYLIST_EXPANDED needs no separate save.
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Shows the spinner until the receiver hides it.
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Attaches or updates the adapter, restores the saved scroll position, and performs any
	 * pending auto-play; whichever of this method and onServiceConnected runs second, with both
	 * the playlist and the service present, does the auto-play.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as click and menu listener; later calls
		// only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio41223));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// listIndex is written by savePlaylistState and defaults to row 0.
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (currentPlaylist != null && audioService != null) {
			// Same rule as in onServiceConnected; for example autoPlayTrack 3 with a stopped
			// service plays track 3 and then resets the request to -1.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending request nothing is played and autoPlayFirst stays false.
				if (!autoPlayFirst) {
					return;
				}
				boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Negative positions, such as a row that has no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			Analytics.trackEvent("Audio", "Play", "Audio41223");
		}
	}

	/**
	 * Sets the index locally, then, only when the adapter has an item and the service is present,
	 * hands the playlist to the service and starts the track through startService, so playback
	 * does not depend on the binding.
	 */
	private void playTrack(int trackIndex) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		// The item is read from the adapter; a null item or a null service leaves only the local
		// index changed.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				// The play action and service class are taken from the bound service, with the
				// track index as an extra.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Clearing the cached title view lets updatePlayerState set the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerState();
				}
			}
		}
	}

	/**
	 * Shared preferences that hold REPEAT_MODE and PLAYLIST_MODE; they are separate from
	 * getPreferences(0), which holds the list position and player state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, updates the icon, persists it and
	 * shows the message if it is not empty; menu callers pass null, so they get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatButton(repeatMode);

		// commit writes the value synchronously, so the next getRepeatMode reads the new value.
		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * Shuffles the local playlist, and the service playlist too when it differs, then updates the
	 * icon and persists the mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
				currentPlaylist.shuffle();
			}
		}

		// The service playlist is shuffled only when it does not match currentPlaylist, or when
		// currentPlaylist is null.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (Playlist.ShuffleMode.SHUFFLE == shuffleMode) {
				if ((currentPlaylist != null) ? (!servicePlaylist.matches(currentPlaylist)) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleButton(shuffleMode);

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The stored name wins and defaults to OFF; the fallback chain through the playlist and the
	 * service runs only when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			// Enum.valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
			// name.
			String value = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		if ((repeatMode == null)) {
			if ((currentPlaylist != null)) {
				repeatMode = currentPlaylist.repeatMode;
			} else {
				if ((audioService != null)) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode: stored name first with SEQUENTIAL as default, then playlist,
	 * service, SEQUENTIAL only when the preferences are null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPlayerPreferences();
		if (settings != null) {
			String value = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

		if ((shuffleMode == null)) {
			if ((currentPlaylist != null)) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else {
				if ((audioService != null)) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with -1 (none fully visible, such as an empty list)
	 * stored as 0, along with the player state name and the current index when a playlist exists.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Builds the action bar menu: share stays or is removed, refresh stays only when
	 * needRefreshAction is set, and the kept refresh item is remembered for the spinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareAllowed) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// set this after setShowAsAction
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Applies a spinner request made before the menu existed.
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	/**
	 * Runs before each display of the menu and checks the submenu entries that match the persisted
	 * shuffle and repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu submenu = shuffle.getSubMenu();
			if (submenu != null) {
				// SEQUENTIAL checks the "off" item; any other mode checks the "on" item.
				MenuItem checkedMode = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedMode != null) {
					checkedMode.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu submenu = repeat.getSubMenu();
			if (submenu != null) {
				MenuItem checkedMode = null;

				switch (getRepeatMode()) {
					case OFF:
						checkedMode = submenu.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						checkedMode = submenu.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						checkedMode = submenu.findItem(R.id.repeat_mode_all);
						break;
				}

				if (checkedMode != null) {
					checkedMode.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * retVal true means the item was handled here; otherwise the base class gets it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;

			// Saves the scroll state, then re-expands the playlist; one analytics event carries
			// the activity name and one carries a null label.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				Analytics.trackEvent("Audio", "Refresh", "Audio41223");
				Analytics.trackEvent("Audio", "Refresh", null);
				retVal = true;
				break;

			// The share text prefers the service's now-playing text, unless it is empty or equals
			// the no_track string, with a remote track's URI appended after a space; then the
			// local current item's description; then a fallback label.
			case R.id.share:
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null) {
						if (item2.isRemote()) {
							if (message.length() > 0) {
								message += " ";
							}
							message += item2.uri;
						}
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					// Used when the service has no track but the local playlist has a current
					// index.
					message = describeItem(currentPlaylist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);

				retVal = true;
				break;

			// The shuffle items leave retVal false, so the base class also receives them after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Repeat changes apply only when a playlist exists.
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;
			// Sends the stop action to the service by intent rather than by a direct call.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				retVal = true;
				break;
			default:
		}

		return retVal || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service, the local playlist and a match between them all exist; it gates
	 * receiver updates and decides whether prev and next go to the service.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu for one track; every entry carries the track index as its item
	 * id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int track) {
		// Add items to list long click menu
		if (currentPlaylist != null) {
			// Invalid indexes get no menu entries at all.
			if (currentPlaylist.isValidIndex(track)) {
				AudioItem item = currentPlaylist.getItem(track);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					// The track-info entry is offered only when the item exists; otherwise the
					// header uses the generic title.
					menu.add(MENU_TRACK_INFO, track, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry also requires a phone service, since setting a ringtone on a
				// device without one is refused later.
				if (ringtoneAllowed) {
					if (hasPhoneService()) {
						menu.add(MENU_RINGTONE, track, Menu.NONE, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationAllowed) {
					menu.add(MENU_NOTIFICATION_SOUND, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(MENU_ALARM_SOUND, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (contextShareAllowed) {
					menu.add(MENU_SHARE, track, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Recovers the track from the item id and the action from the group id; handled groups return
	 * true and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// know which item was long-clicked
		int position = item.getItemId();
		// An item id of -1 carries no track, so the base class handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem = null;
		int groupId = item.getGroupId();

		switch (groupId) {
			// Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
			// for trackInfoItem.
			case MENU_TRACK_INFO:
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						boolean isRemote = audioItem.type.isLiveStream();
						trackInfoItem = audioItem;

						showDialog(Audio41223.DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;

			// Without write-settings access, the user is first sent to the settings screen, and
			// onActivityResult then continues with the storage step; with access, the storage step
			// runs at once.
			case MENU_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(Audio41223.REQUEST_STORAGE_RINGTONE, position);
					} else {
						requestSettingsPermission(Audio41223.REQUEST_STORAGE_RINGTONE, position);
					}
				}
				break;

			case MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(Audio41223.REQUEST_STORAGE_NOTIFICATION, position);
					} else {
						requestSettingsPermission(Audio41223.REQUEST_STORAGE_NOTIFICATION, position);
					}
				}
				break;

			case MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(Audio41223.REQUEST_STORAGE_ALARM, position);
					} else {
						requestSettingsPermission(Audio41223.REQUEST_STORAGE_ALARM, position);
					}
				}
				break;

			// Shares the track's description, or a fallback label when that is empty; errors for a
			// missing item or playlist are shown as toasts.
			case MENU_SHARE:
				Intent sendIntent = null;

				if (contextShareAllowed) {
					if (currentPlaylist != null) {
						audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							String message = describeItem(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			// Queues a download whose completion fires a PendingIntent that plays this track, and
			// passes along a second PendingIntent that reloads the playlist from its JSON file.
			case MENU_PLAY_AND_CACHE:
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own IdGenerator request code, so two of
							// them with otherwise equal intents do not replace one another.
							int itemId = IdGenerator.next();
							PendingIntent callback = null;

							// The playlist id and manager action prefix let the play intent
							// identify this playlist.
							Playlist originPlaylist = currentPlaylist;
							String title = audioItem.title;

							Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
							if (originPlaylist != null) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", originPlaylist.id);
							}
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41223_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
							}

							Intent loadIntent = Audio41223_PlaylistManager.createLoadIntent(this, "Audio41223_playlist.json");
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							callback = PendingIntent.getService(this, itemId, intent, 0);
							if (callback != null) {
								// A bound cache service takes the request directly; otherwise the
								// DOWNLOAD action is started with the autoplay callback as an
								// extra.
								if (cacheService != null) {
									cacheService.enqueueDownload(audioItem.uri, false, true, callback);
								} else {
									Intent intent2 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
									intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
									intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", callback);
									startService(intent2);
								}

								Analytics.trackEvent("Audio", "Play", "Audio41223");
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Same download path as play-and-cache, but with no autoplay callback.
			case MENU_DOWNLOAD:
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; there is no intent fallback.
			case MENU_CANCEL_DOWNLOAD:
				if (currentPlaylist != null && cacheService != null) {
					audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case MENU_PLAY: {
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio41223");
				break;
			}

			case MENU_PLAY_NOW: {
				playTrack(position);
				Analytics.trackEvent("Audio", "Play", "Audio41223");
				break;
			}

			// Pause and stop act only on the track the service is currently playing from this
			// playlist.
			case MENU_PAUSE:
				if (audioService != null && currentPlaylist != null
					&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_STOP:
				if (audioService != null && currentPlaylist != null
					&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {

					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// For the track the service is playing, this seeks to 0 and resets the cached
			// progress; for any other track it only resets the cached progress, and nothing
			// changes if the cache service is not bound.
			case MENU_RESTART:
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {

						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(currentPlaylist.getUri(position), 0);
						changed = true;
					}
					// Redraws the rows so their progress display reflects the reset.
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes through the bound service, or by the DELETE intent when it is not bound.
			case MENU_DELETE_CACHED_FILE:
				if (currentPlaylist != null) {
					audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Records the pending action, then either asks for storage permission, with a rationale dialog
	 * first when the system asks for one, or applies the sound type straight away when permission
	 * is already held.
	 */
	private void requestStoragePermission(int action, int position) {
		pendingAction = action;
		pendingTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the user confirms the rationale, pendingAction becomes the request code, so
			// onRequestPermissionsResult can read the sound type back from it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);

				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio41223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingAction);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingAction = -1;
								pendingTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingAction = -1;
						pendingTrack = -1;
					}
				});
			} else {
				// The result arrives in onRequestPermissionsResult, which uses pendingTrack to
				// find the track.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
			}
			return;
		}

		// The request code equals the menu group, so each maps to one RingtoneManager type.
		switch (action) {
			case REQUEST_STORAGE_RINGTONE:
				setAudioAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_NOTIFICATION:
				setAudioAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_ALARM:
				setAudioAsRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Cleared after the immediate path; the permission paths clear them in their own
		// callbacks.
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * The same listener serves OK and Cancel, and tells them apart by the button value it
	 * receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Applies the sound type only when the first result is a grant; an empty results array, as for
	 * an interrupted request, applies nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_STORAGE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including ones passed to the base
		// class.
		pendingAction = -1;
		pendingTrack = -1;
	}

	/**
	 * Asks the user to open the system write-settings screen for this package; the return lands in
	 * onActivityResult with REQUEST_APP_SETTINGS.
	 */
	private void requestSettingsPermission(int action, int position) {
		pendingAction = action;
		pendingTrack = position;
		String message = getString(R.string.write_settings_permission_request);

		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
						startActivityForResult(intent, REQUEST_APP_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingAction = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingAction = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Settings.System.canWrite exists from API 23, so earlier versions return true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Track-info fields, filled by showTrackInfo, saved and restored with the instance state, and
	 * drawn into the dialog by onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a metadata fetch is in progress, or while one is about to start from
	 * onPrepareDialog.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a track's URI by isNewTrackInfo; it is restored from "LastBad7Html".
	 */
	volatile String lastInvalidPage;

	/**
	 * Cleared by the info dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;

	/**
	 * Receives the fetched metadata for an item, clears the task fields, and posts the UI work to
	 * the handler, which was created on the thread that built the activity.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		// Switch to UI thread and show dialog
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing the progress dialog, rather than dismissing it, lets the next
					// showDialog build a new one.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String lineSep = System.getProperty("line.separator");

					// Empty metadata, or null, yields just the title and no stream statistics.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						// A stream song title goes below the item title after a blank line, for
						// example "T", a blank line, then "S".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// A non-zero status is shown as online.
						String onlineStatus = getString(metadata.status != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);

						// Five lines, in this order: status, current and unique listeners, peak,
						// maximum and bitrate.
						trackInfoShoutcast = onlineStatus + lineSep
							+ currentListeners + lineSep
							+ peakListeners + lineSep
							+ maxListeners + lineSep
							+ bitrate;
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

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					// The analytics label depends on whether the item's URI equals
					// lastInvalidPage.
					if (isNewTrackInfo(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * A null path counts as not new.
	 */
	private boolean isNewTrackInfo(String path) {
		return path != null && !path.equals(lastInvalidPage);
	}

	/**
	 * The activity calls this once per dialog id until removeDialog is called; onPrepareDialog
	 * then runs before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field so that onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// Closing the dialog by OK or cancel stops it from being restored on
							// recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so a later request builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
	 * Set when the info dialog is created; onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Restored from the saved state and set to 0 by showTrackInfo, so a new track's description
	 * opens at the top.
	 */
	int trackInfoScrollY;

	/**
	 * For the info dialog it fills each section; for the progress dialog it starts the fetch that
	 * suits trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section below (artist, album, year, stream statistics, description) is shown only
		// when its text is non-empty, and set to GONE otherwise.
		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView field = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (field != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						field.setText(trackInfoTitle);
					} else {
						field.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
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

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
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

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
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

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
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

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);

						// The scroll is applied in a posted task so that it runs after the scroll
						// view has been laid out with the new text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live streams with a new URI use MetadataFetchTask, and live streams whose URI equals
			// lastInvalidPage show empty metadata at once; assets use AssetInfoTask and other
			// items use RemoteFetchTask.
			AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						trackInfoItem = item;

						Audio41223MetadataTaskCallback listener = new Audio41223MetadataTaskCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Skips the network fetch and goes straight to the dialog with empty
						// metadata.
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					trackInfoItem = item;

					Audio41223MetadataListener listener = new Audio41223MetadataListener(this, item);
					// Assets are opened through AssetManager, which needs a file descriptor for
					// the task.
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							AssetManager mgr = this.getAssets();
							String folder1 = item.uri;
							Playlist playlist1 = currentPlaylist;
							String folder2 = playlist1 != null ? playlist1.folder : null;
							// A non-empty playlist folder is prefixed, so folder "a" and URI
							// "b.mp3" open "a/b.mp3".
							boolean bSetFolder = (folder2 != null) && (!"".equals(folder2));
							if (bSetFolder) {
								folder1 = folder2 + "/" + folder1;
							}
							AssetFileDescriptor afd = mgr.openFd(folder1);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio41223AssetErrorRunnable(this, item));
							}
						}
					} else {
						RemoteFetchTask task = new RemoteFetchTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// A missing item posts an error runnable instead of opening a fetch.
				if (handler != null) {
					handler.post(new Audio41223InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * After the settings screen, continues with the storage step if write access is now granted
	 * and both pending fields are set, and otherwise drops the pending action.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Audio41223.REQUEST_APP_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingAction != -1 && pendingTrack != -1) {
					requestStoragePermission(pendingAction, pendingTrack);
				}
			} else {
				pendingAction = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is reported, for example, by devices without telephony.
		return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks storage, the playlist, the item, live-stream status and phone support, then hands the
	 * item, the playlist folder and the sound type to SetRingtoneService.
	 */
	private void setAudioAsRingtone(int position, int type) {
		boolean isExternalStorageWriteable;
		// The external storage state must be MEDIA_MOUNTED; any other state shows a message naming
		// the sound type.
		if (android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			isExternalStorageWriteable = true;
		} else {
			isExternalStorageWriteable = false;
		}

		if (isExternalStorageWriteable) {
			if (currentPlaylist != null) {
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(position)) {
					item = currentPlaylist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become a sound file, so a toast names the refused type.
					if (item.type.isLiveStream()) {
						String typeName = getTypeLabel(type);
						String message = getString(R.string.unable_to_set_live_stream, typeName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasAudioCapability = hasPhoneService();
					// A device without phone service can't use a ringtone

					if (!hasAudioCapability) {
						// Only the ringtone type is refused without phone service; notification
						// and alarm sounds still proceed.
						if (type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
					}

					// The result is broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
					Intent service = new Intent(this, SetRingtoneService.class);
					service.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
					service.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					service.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(service);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getTypeLabel(type);
			String message = getString(R.string.unable_to_set_no_external_storage, typeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names.
	 */
	private String getTypeLabel(int type) {
		String typeName = null;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			// Other values throw; the callers here pass only the three handled constants.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty, adds a remote
	 * item's URI, and wraps the result in the listening_to string.
	 */
	private String describeItem(AudioItem audioItem) {
		String message = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean hasArtist, hasAlbum, hasYear;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				// For example title "T", artist "A", no album and year "Y" gives "T (A, Y)"; with
				// none of the three, the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					message = title + " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;

						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					title = message + ")";
				}

				// A remote item adds a space and its URI after the title.
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				message = title;
			} else {
				// With no title, the URI is used instead; with neither, the text stays empty.
				String path = audioItem.uri;
				if (path != null && path.length() > 0) {
					message = audioItem.uri;
				}
			}
		}

		// Applied in every case, including a null item, where listening_to is formatted with an
		// empty string.
		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * Handles the playback buttons; prev and next go to the service only when it is playing this
	 * playlist, and otherwise move the local index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			// Plays the local current index, or 0 without a playlist, after giving the playlist to
			// the service.
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					Analytics.trackEvent("Audio", "Play", "Audio41223");
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			// With another playlist active in the service, only the local index moves and the rows
			// are redrawn.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// Toggles between SEQUENTIAL and SHUFFLE, with a toast.
			case R.id.indicator_shuffle:
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
			// step.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
		}
	}

	/**
	 * Shows the spinner now if the refresh item exists; otherwise it sets startProgressWhenReady
	 * so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears both the spinner and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service
	 * is playing; the chain ends when playback stops or when seekBar is null, as it is after
	 * onStop.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// A position of -1 is clamped by the seek bar to its minimum, and the
						// label shows 0:00.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Re-reads everything from the service; when the service is missing or is playing another
	 * playlist, the bar is reset to the no-track state.
	 */
	private void updatePlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				// Disable seek bar when stopped
				seekBar.setEnabled(false);

				// Reset play progress to 0
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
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

			// From here on the service is present and playing this playlist.
			seekBar.setEnabled(true);

			if (audioService.hasTrack()) {
				// Update max length of progress bar
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only on the first pass after the view was dropped, when no
				// text is stored, or when the no_track text is showing, so later broadcast text is
				// not overwritten.
				if (trackTitleView == null || statusText == null
					|| statusText.equals(getString(R.string.no_track))) {

					// Do this only the first time or if we're stuck on "No track"
					setTrackTitle(audioService.getNowPlayingText());
				}

				// A position of -1 from the service is shown as 0 and 0:00, and the same goes for
				// a duration of -1 below.
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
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

				// Starts the once-per-second updater only while playing.
				if (audioService.isPlaying()) {
					// Update the time labels once per second while playing
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				// No song in service, so goto beginning
				seekBar.setProgress(0);
			}

			// Scrubbing
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				// Only user drags seek, and only when this playlist is active; the time label
				// follows the drag whenever the service exists.
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					// If user touched progress bar, set music to that point
					if (fromTouch && audioService != null) {
						if (isPlayingThisPlaylist()) {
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

			// Shows pause while playing and play otherwise.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Asks the manager to load Audio41223_playlist.json if it is no older than the given age; it
	 * answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.action.LOAD", null, this, Audio41223_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41223_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
		startService(intent);
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise it checks whether
	 * the cache service's path for that file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist playlist) {
		// With no service playlist, the new playlist is handed over directly.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service playlist matches currentPlaylist, the index search is skipped
				// and only the player state is copied.
				if (!servicePlaylist.matches((Object) currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Keeps the service's index when its item at that index is the service's
					// current item; otherwise it searches the new playlist for the current item,
					// first by item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = playlist.indexOf(audioItem);
							if (index == -1) {
								index = playlist.indexOfUri(audioItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new playlist, leaves the playlist's own
					// index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state before it is handed over.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the playlist manager's results; the loaded and expanded paths both adopt the
	 * manager's static playlist and reapply the persisted modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before currentPlaylist is replaced: false with no service or with a
				// service playlist that does not match, and true when the service has no playlist
				// or a matching one.
				boolean samePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager passes the playlist through its static getter; a null result leaves
				// the current list untouched.
				Playlist playlist = Audio41223_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// Hands the playlist to the service before the list is redrawn.
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					// A freshly loaded playlist is written back to the file.
					sendSaveIntent();

					if (samePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					// Catch up in case we missed any relevant intents while the activity was offscreen
					updatePlayerState();

					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, without the save, which the expand request
				// already asked for, and ending by hiding the spinner.
				boolean samePlaylist = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist playlist = Audio41223_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateList();
					updateShuffleButton(getShuffleMode());
					updateRepeatButton(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do

			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Enum.valueOf throws if the status text is not a PlaylistStatus name.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only an expanding error affects the UI, by hiding the spinner.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors audio service broadcasts into the controls, but only while the service is playing
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist's playback are ignored, so they cannot change this
			// screen.
			boolean imActive = isPlayingThisPlaylist();
			if (!imActive) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				// A missing STATE extra passes null to Enum.valueOf, which throws
				// NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				// The time blinks only while Paused; every other state stops the blinker.
				switch (state) {
					// Preparing shows the new title, shows pause, stops blinking and resets the
					// progress to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The seek bar is looked up again because onStop nulls it; any title other
					// than no_track is cleared.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing re-reads the full state, which also restarts the once-per-second
					// updater.
					case Playing:
						updatePlayerState();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused starts the blinker, which the other states stop.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}

				// Each state change redraws the rows so they show the current track's state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and some other title is
				// showing, new text is replaced by an empty title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals(getString(R.string.no_track))) {

					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				// Errors replace the track title until the next title update.
				String errorText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Publishes currentPlaylist through the manager's static setter before starting SAVE, so the
	 * manager writes this instance to Audio41223_playlist.json.
	 */
	private void sendSaveIntent() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41223.PlaylistManager.action.SAVE", null, this, Audio41223_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41223_playlist.json");

		Audio41223_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		startService(intent);
	}

	/**
	 * Shows pause only when show is true and this playlist is the active one; otherwise shows
	 * play, looking up either button if needed.
	 */
	private void updatePlayPauseButtons(boolean show) {
		if (show && isPlayingThisPlaylist()) {
			// Show the pause button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {
			// Show the play button
			if (playButton == null) {
				playButton = (ImageButton) findViewById(R.id.play);
			}
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null) {
				pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE tints the current drawable with the accent; the other modes restore the shuffle
	 * drawable in the inactive colour.
	 */
	private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, ALL_TRACKS uses the plain icon in the accent, and OFF or
	 * any other mode uses the plain icon in the inactive colour.
	 */
	private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The following setColorFilter replaces this one, so the ALL_TRACKS icon ends
					// up in the accent colour.
					repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the text of the one on screen instead of
	 * queuing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and then reused from the field.
	 */
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * The text is recorded in statusText even when the view cannot be found, so the comparisons
	 * and the saved state still see it.
	 */
	private void setTrackTitle(String playerText) {
		statusText = playerText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(playerText);
		}
	}

	private void stopBlinking() {
		if (blinker != null) {
			// Blinking stops, and the time shows, only once currentTimeView has been found, for
			// example by setCurrentTime.
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// Brings the cache states of the playlist's items up to date with the cached files and the player
	final class CacheRefreshTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * doInBackground reads this reference first, so it must be assigned before the task is
		 * executed.
		 */
		Audio41223 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;
			if (playlist != null && activity.cacheService != null) {
				// With caching off, a cached flag is cleared even when its file exists.
				boolean autoCache = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// current is AudioItem.empty() when the service is playing another playlist,
					// standing in for a real item.
					boolean isActivePlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					AudioItem current = isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.currentPlaylist.size();
					updated = false;
					for (int itemIndex = 0; (itemIndex < numItems) && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.currentPlaylist.getItem(itemIndex);
						if (item != null) {
							String path = item.uri;
							boolean isCurrentItem = item.isSameAs(current);
							// Entries that the cache service does not report as ready are skipped
							// in the cache checks.
							if (activity.cacheService.isReady(path)) {
								CacheItem cache = activity.cacheService.getItem(path);
								// A cached flag stays only when caching is on and its file exists;
								// for example, a cached item with caching off has its flag cleared
								// and sets updated.
								if (cache.cached) {
									if (!(autoCache && activity.isCachedFileAvailable(cache.fileName))) {
										activity.cacheService.setFlag(path, false);
										updated = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED item becomes flagged as cached when its file is
									// present and caching is on; otherwise its state resets to
									// NONE.
									if (autoCache && activity.isCachedFileAvailable(cache.fileName)) {
										activity.cacheService.setFlag(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState state = cache.state;
								// QUEUED items start downloading when auto-download is on,
								// provided they are downloadable and not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isActivePlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING state left on an item that is no
									// longer the active current item is set to STOPPED.
									activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The active current item gets STREAMING, PLAYING or PAUSED from the
							// service; when it is neither playing nor paused it is skipped, and
							// updated is not set for it.
							if (isActivePlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					// Without a service, only the cached-flag and DOWNLOADED checks run.
					int numItems = activity.currentPlaylist.size();
					updated = false;
					for (int itemIndex = 0; (itemIndex < numItems) && !isCancelled(); ++itemIndex) {
						AudioItem item = activity.currentPlaylist.getItem(itemIndex);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.isReady(path)) {
								CacheItem cache = activity.cacheService.getItem(path);
								// A cached item with caching on and its file present is skipped;
								// otherwise its flag is cleared.
								if (cache.cached) {
									if (autoCache && activity.isCachedFileAvailable(cache.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(path, false);
								} else {
									// Only DOWNLOADED entries are looked at further here.
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (autoCache && activity.isCachedFileAvailable(cache.fileName)) {
										activity.cacheService.setFlag(path, true);
									} else {
										activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(updated);
		}

		/**
		 * Redraws the rows on the UI thread when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean updated) {
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
