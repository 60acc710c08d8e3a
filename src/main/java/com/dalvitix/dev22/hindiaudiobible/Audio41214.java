/*
 * Shows a list of audio tracks with a footer of player controls and drives playback through a
 * bound AudioService. onStart binds to the audio and cache services and registers local broadcast
 * receivers, and onStop saves the playlist, unbinds the services and unregisters the receivers.
 * The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by Audio41214_PlaylistManager, whose broadcasts replace currentPlaylist and pass it to
 * the service. Shuffle and repeat modes are stored in shared preferences so that the service and
 * later launches start with them. Row context menus lead to playback, cache downloads, setting a
 * system sound after permission checks, sharing, and a track-info dialog filled by background
 * lookups.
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

/**
 * The activity is its own listener. Footer buttons use it as the View.OnClickListener, and the
 * PlaylistAdapter created in refreshPlaylistView receives it for row clicks (onItemClick) and for
 * row context menus (onCreateItemContextMenu).
 */
public class Audio41214 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ContextMenuListener,
	PlaylistAdapter.ItemClickListener
{
	private static boolean firstLaunch = true;
	/**
	 * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
	 * about the key "none".
	 */
	private static AndromoActivity.ActivityHelper adsHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Holds the last footer background passed to applyToolbarColors that was not -1.
	 */
	private int controlsBackgroundColor;
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
	 * saved in the instance state, and it is compared with the no_track string to decide whether
	 * the title must be taken from the service again.
	 */
	private String statusText;
	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It is null until the
	 * first connection completes, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the cache service connecting until onStop unbinds it; onStart binds again only
	 * while this is false.
	 */
	private boolean cacheServiceBound;
	/**
	 * Set when the cache service connects and set to null by onStop after unbinding. While it is
	 * null, the context menu actions send intents to AudioCacheService instead of calling it
	 * directly.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask playlistTask;
	/**
	 * Root of the track-info dialog layout. It is inflated when dialog 2 is created and refilled
	 * by onPrepareDialog, and onSaveInstanceState reads the dialog's scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. It is restored after recreation and reset
	 * to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the track-info dialog; these six strings survive recreation through the
	 * instance state bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose track info was requested. It is set before showDialog(3), read by onPrepareDialog
	 * to start the lookup, and cleared when the lookup reports back or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup started for the progress dialog; it is cancelled when that dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * Compared with an item's uri by isNewHtml. Being volatile, a write made on one thread is seen
	 * by reads on other threads without locking.
	 */
	volatile String lastLoadedUrl;
	/**
	 * True when the track arrays allow Audio41214_PlaylistManager to expand the playlist; the list
	 * is then loaded or expanded through that service instead of being built in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are available.
	 * onCreate sets it to false, and each consumer resets it after use.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set when the framework asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while the Refresh menu item did not exist yet;
	 * onCreateOptionsMenu starts the spinner once it has the item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the options menu keeps its Refresh item; onCreate sets it from
	 * playlistExpandable.
	 */
	private boolean needRefresh;
	/**
	 * True while the track-info dialog is meant to be open; the OK button and cancelling both
	 * clear it.
	 */
	boolean showingTrackInfo;
	private Playlist currentPlaylist;
	/**
	 * Reference dropped when the cache service disconnects.
	 */
	private CacheListener trackInfoLoader;
	/**
	 * Views cached on first lookup; onStop clears seekBar and trackTitleView so that both are
	 * looked up again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to LabelFormatter to build a generic share text when no track title can be used.
	 */
	int activeTrackIndex = -1;
	/**
	 * Group id (1 ringtone, 2 notification sound, 3 alarm sound) and track index kept while a
	 * permission prompt is open; both go back to -1 once the request is resolved or abandoned.
	 */
	private int pendingStorageType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so a new message replaces the text of the earlier one.
	 */
	private Toast toast = null;
	/**
	 * Footer tints. applyThemeColors replaces these starting values during onCreate, and
	 * secondaryColor is the inactive shade used for the shuffle and repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound and bindingInProgress together keep onStart from binding a second time while a
	 * connection is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the blinking time label gets on the next blink tick.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * lookup callbacks touch views on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 if no display was returned.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, with -1 meaning nothing to
	 * auto-play. onServiceConnected or refreshPlaylistView, whichever first has both a service and
	 * a playlist, consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean unusedFlag;

	/**
	 * Connection to AudioService. On connect it reconciles this screen's playlist with the one the
	 * service already holds, then carries out any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceBinder, and the service is taken from its serviceRef.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist reconciliation, so the footer already reflects the service
			// state.
			updatePlaybackUi();

			// A paused track from this list blinks its time.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					// Use the service's copy of our playlist
					if (currentPlaylist.matches(playlist)) {
						// Adopting the service's own instance means index and player state changes
						// made by the service are seen here directly, and the adapter is pointed
						// at that same object.
						currentPlaylist = playlist;
						// Clearing the start position and auto-play keeps the service from
						// resuming on its own after the hand-over.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					// Give the service our playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// A notification launch plays its track only when the service is stopped, or is
				// paused on a different list; a track from this list that is paused is left alone.
				// The request is cleared either way, so a later reconnect does not replay it.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack) {
					// Reached only when no AutoPlayTrack request was pending.
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}
			// Shuffle and repeat icons are redrawn from the stored preferences on every
			// connection.
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService, which handles downloads, stored playback progress and cache
	 * flags for the rows.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			// audio_cache.dat is selected first, then Audio41214_cache.dat is loaded and merged,
			// so the merge runs after the switch.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio41214_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// trackInfoLoader is dropped together with the connection flag.
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};

	/**
	 * Each tick applies timeBlinkVisible to the current-time label and then flips it, so the label
	 * alternates between shown and hidden. startTimeBlink runs it while a track from this list is
	 * paused, and stopTimeBlink ends it.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Does nothing until the service is connected and updatePlaybackUi has found the seek
			// bar.
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 is shown as 0:00; any other position is turned into label
					// text by TimeFormatter.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reposts itself one second later only while the service reports playing, so
					// pausing or stopping ends the chain until updatePlaybackUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final boolean isHelperEnabled() {
		// Asks the shared helper whether it is enabled for this activity under the key "none".
		return adsHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses() {
		// Activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41214_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		// Layout the base class inflates for this screen.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the footer controls and the list, restores saved UI state, reads any auto-play
	 * request from the launching intent, and either builds the playlist from resources or asks
	 * Audio41214_PlaylistManager to load it. Service binding is left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onStart registers the receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41214_activity_title);

		// The controls footer starts as a ViewStub. Inflating it with -1 as the inflated id
		// (View.NO_ID) keeps the ids from the music_controls layout, so the buttons below can be
		// found by id. If inflate returns null the stub is hidden.
		ViewStub listFooter = (ViewStub)findViewById(R.id.music_controls);
		if (listFooter != null) {
			listFooter.setLayoutResource(R.layout.music_controls);
			listFooter.setInflatedId(-1);
			if (listFooter.inflate() == null) {
				listFooter.setVisibility(View.GONE);
			}
		}
		// Play and pause buttons are kept in fields because updatePlayPauseButtons switches their
		// visibility later.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// The remaining footer buttons are only wired to onClick, which tells them apart by view
		// id.
		ImageButton b;
		b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip a relayout of itself when the adapter content
		// changes.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when the track-info dialog was open or a lookup was pending at save time;
		// it then selects a maximum age of 0 instead of 24 hours for loading the saved playlist.
		boolean hasTrackInfo = false;
		if (savedInstanceState != null) {
			// Restore the current UI state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			hasTrackInfo = showingTrackInfo;
			lastLoadedUrl = savedInstanceState.getString("LastBad7Html");
			// A pending lookup is restored so that onPrepareDialog can restart it when the
			// progress dialog is shown again.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The footer title is restored at once; it may be replaced once the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Spinner and Refresh state are carried over so the options menu looks the same after
			// recreation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we're being launched from a notification
		Intent intent = getIntent();
		if (intent != null) {
			// The default -1 means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// This launch does not ask for track 0 to start on its own.
		autoPlayFirstTrack = false;

		// Restore or create the playlist
		if (!Audio41214_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist can be expanded later
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio41214_track_types,
				R.array.Audio41214_track_files);

			// Expandable lists go through the manager. PlaylistManagerReceiver handles
			// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by starting an expansion.
			if (playlistExpandable) {
				needRefresh = true;
				// Try to load the playlist we saved earlier
				long maxAgeMillis = (showingTrackInfo || hasTrackInfo ? 0 : 24*60*60*1000);	// 24 hours
				// 24*60*60*1000 is 86,400,000 ms; the value becomes 0 when track info was showing
				// or pending.
				loadPlaylistAfter(maxAgeMillis);
			}
			else {
				// Build a new playlist based on the static lists
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				// Make sure to give each playlist a separate path
				expander.path = "Audio41214/playlist_351960_214224_41214";

				// addTracks reads files, titles, descriptions and types from four parallel
				// resource arrays; the expander it returns is used from here on.
				expander = expander.addTracks(
					this,
					R.array.Audio41214_track_files,
					R.array.Audio41214_track_titles,
					R.array.Audio41214_track_descriptions,
					R.array.Audio41214_track_types
				);

				// Modes come from the stored preferences, so a new list starts the way the user
				// left the shuffle and repeat buttons.
				expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The activity class name becomes the playlist id.
				expander.id = this.getClass().getName();
				currentPlaylist = expander.build();
				// Creates the adapter for the list just built and handles any pending auto-play.
				refreshPlaylistView();
			}
		}
		else {
			// If this is the first time we're launching, see if the playlist can be expanded now
			if (savedInstanceState == null) {
				// Only a first launch recomputes expandability here; a recreated activity already
				// restored these flags from its bundle.
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio41214_track_types,
					R.array.Audio41214_track_files);

				needRefresh = playlistExpandable;
			}
			// A running expansion shows the spinner until PLAYLIST_EXPANDED or an expansion error
			// arrives.
			if (Audio41214_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Change the volume controls to media
		setVolumeControlStream(3);

		// Load ads into the ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once, at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 makes applyThemeColors take the foreground color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Tints the footer. Play, pause, previous and next, plus the title and both time labels, get
	 * primaryColor, while the shuffle and repeat indicators get secondaryColor. With itemTextColor
	 * -1 and no toolbar_theme attribute, primaryColor keeps its previous value.
	 */
	private void applyThemeColors(final int itemTextColor) {
		// Apply the color of the first icon
		if (itemTextColor == -1) {
			// Get the default color
			int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (ref != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, ref));
			}
		}
		else {
			primaryColor = itemTextColor;
		}

		// Start the second color the same as the first
		secondaryColor = primaryColor;

		int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (ref != 0) {
			// Pass in primaryColor to use if the theme does not have a secondary color
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, ref), primaryColor);
		}

		// Update views
		ImageView iv;
		TextView tv;
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	@Override
	protected final void applyToolbarColors(
		final int controlsBackgroundColor,
		final int itemTextColor)
	{
		// -1 leaves the footer background as it is; the text color is passed on in every case.
		if (controlsBackgroundColor != -1) {
			this.controlsBackgroundColor = controlsBackgroundColor;
			LinearLayout footer = (LinearLayout)findViewById(R.id.music_controls);
			if (footer != null) {
				footer.setBackgroundColor(this.controlsBackgroundColor);
			}
		}
		applyThemeColors(itemTextColor);
	}

	private static String getEventPrefix() {
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read on each start, so a player type changed while the screen was stopped takes effect.
		streamType = PodcastPreferences.getPlayerType(this);

		// Now that we're visible, bind to the service and register ourself for receiving broadcasts
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent(
				"com.dalvitix.dev22.hindiaudiobible.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service binding is guarded only by its own bound flag.
		if (!cacheServiceBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered on the LocalBroadcastManager, so only broadcasts sent inside
		// this process reach them. Each is created once per start and unregistered and set to null
		// in onStop, so the next start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listens for the ringtone service's success and error broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listens for each outcome of the playlist manager: loaded, not loaded, saved, expanded
		// and error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects this shows the idle footer; onServiceConnected refreshes it
		// again.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists ask the manager again after a restart. EXPANDED starts a new
		// expansion and skips loading, SAVED reloads the file with a 24-hour limit, and other
		// statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio41214_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Look for a saved playlist and load it if it hasn't expired
				loadPlaylistAfter(24*60*60*1000);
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

		// Save the current position in the list
		savePlaybackState();
		// Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when an
		// instance is retained.
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		// Load ads into the ad layout
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio41214_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is handed to the manager for saving before the services are unbound; no
			// save is started while the manager is already saving or expanding.
			savePlaylist();
		}

		if (playlistTask != null) {
			// cancel(true) also allows the running background thread to be interrupted.
			playlistTask.cancel(true);
			playlistTask = null;
		}

		// Unbind the service and unregister ourself
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			// Both binding flags are reset so the next onStart binds again.
			bindingInProgress = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		// Each receiver registered in onStart is unregistered and dropped here.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing these views makes the next updatePlaybackUi look the seek bar up again and take
		// the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Clears the spinner and any spinner request that was waiting for the menu.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// The info lookup and its pending item are dropped before the activity goes away.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingItem = null;

		// Ends the blink ticks, which would otherwise keep touching the time label.
		timeBlinker.stop();
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this instance is being retained across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save any pending metadata request
		if (pendingItem != null) {
			// Written only while a lookup is in progress; onCreate takes its presence as a sign
			// that track info was pending.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		// Save the current UI state
		outState.putString("LastBad7Html", lastLoadedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Save the scroll position
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		// The dialog text is saved whether or not the dialog is open, so a recreated activity can
		// refill it.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Spinner, Refresh and expandability state, read back in onCreate.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends an EXPAND request to Audio41214_PlaylistManager. The playlist handed over carries only
	 * path, load policy, modes and id; the extras name the four track resource arrays and the file
	 * Audio41214_playlist.json, with saving after expansion turned on. PlaylistManagerReceiver
	 * receives the outcome.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio41214_PlaylistManager.class
		);

		// Create a new playlist (referencing just the static arrays)
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		// Make sure to give each playlist a separate path
		expander.path = "Audio41214/playlist_351960_214224_41214";
		expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = this.getClass().getName();

		// The playlist is placed in the manager's static slot before startService, so it is there
		// when the intent is handled.
		Audio41214_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41214_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41214_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41214_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41214_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41214_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays until the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, scrolls back to the
	 * row saved by savePlaybackState, and then carries out a pending auto-play if the service is
	 * connected. Without a service the request stays pending for onServiceConnected.
	 */
	private void refreshPlaylistView() {
		// recyclerView is only available after onCreate has found it.
		if (recyclerView == null) return;

		// Create and set the RecyclerView adapter
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				currentPlaylist,
				R.layout.audio_list_row_audio41214
			));
		}
		else {
			// Update the list
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}

		// Scroll to the last stored position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// getPreferences is private to this activity; listIndex defaults to 0, the top of the
			// list.
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !samePlaylist). A stopped service always gets the auto-play. A paused service
				// gets it only when it holds a different playlist, so a paused track from this
				// same list is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}

				// Don't auto-play any other track
				autoPlayTrack = -1;
			}
			else {
				// Without any auto-play request the method ends here and leaves the flags
				// unchanged.
				if (!autoPlayFirstTrack) {
					return;
				}
				// The same stopped, or paused on another list, rule as above, applied to track 0.
				boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached after either branch, so track 0 is tried at most once per request.
			autoPlayFirstTrack = false;
		}
	}

	// Start playing the selected track
	@Override
	public final void onItemClick(int position) {
		// Make sure the index is valid
		if (position < 0) return;

		// Tell the service to start playing the track
		playTrack(position);

		// Record an event for tracking purposes
		getEventPrefix();
		getString(R.string.Audio41214_activity_title);

		// Logs a Play event with category Audio and label Audio41214.
		Analytics.trackEvent("Audio", "Play", "Audio41214");
	}

	/**
	 * Selects a track and asks the service to play it. The item is taken from the adapter, so if
	 * the adapter returns no item, or no service is connected, the only effect is the index change
	 * on currentPlaylist.
	 */
	private void playTrack(int selectedIndex) {
		AudioItem item = null;

		// Set the current index
		if (currentPlaylist != null) {
			// The index is set first, so the playlist given to the service already points at the
			// chosen track.
			currentPlaylist.setCurrentIndex(selectedIndex);
		}

		// Get the track pointed to by the index
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(selectedIndex);
		}

		// Tell the audio service to start playing the track
		if (item != null && audioService != null) {
			// The whole playlist is handed over before the play intent, so TRACK_INDEX refers to
			// this list.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The play action string comes from the service itself and the intent targets the
			// service's class.
			Intent intent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass()
			);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", selectedIndex);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi take the title from
			// the service.
			trackTitleView = null;

			// If no connection is active, the same play intent is used to bind again, and the
			// footer update waits for onServiceConnected.
			if (!serviceBound) {
				// Bind to the service if it hasn't finished starting
				bindingInProgress = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private SharedPreferences getAudioPrefs() {
		// Preferences file shared by the repeat and shuffle setters and getters; it is separate
		// from the per-activity preferences that hold the list position.
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the current playlist, the repeat icon and the stored
	 * preference, then shows the message as a toast. A null or empty message is skipped, which is
	 * how menu selections change the mode without a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		// Update the service if it's running
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		// Update the playlist if it exists
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}

		// Update the repeat icon
		updateRepeatIcon(mode);

		// Save the new option immediately so that the service will start up with the new setting
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the stored value is in place before the method
				// returns.
				editor.commit();
			}
		}

		// Tell the user what happened
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies a shuffle mode to the UI playlist and to the service's playlist, updates the icon
	 * and stores the mode. In shuffle mode the UI list is shuffled first, and the service list is
	 * shuffled only when its order differs from the UI list; when the service holds the same
	 * instance, adopted in onServiceConnected, it already has the new order and is not shuffled a
	 * second time.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
		// Update the UI playlist if it exists
		Playlist listPlaylist = null;
		if (currentPlaylist != null) {
			listPlaylist = currentPlaylist;
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		// Update the service if it's running
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			// Update the playlist's shuffle mode in memory
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Check if it is essentially the same list we just put into shuffle mode
				boolean shuffleAgain = true;
				if (listPlaylist != null) {
					// hasSameOrder compares the service list with the list that was just shuffled.
					shuffleAgain = !servicePlaylist.hasSameOrder(listPlaylist);
				}
				if (shuffleAgain) {
					servicePlaylist.shuffle();
				}
			}
		}

		// Update the playlist shuffle icon
		updateShuffleIcon(mode);

		// Save the new mode immediately so that the service will start up with the new setting
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Tell the user what happened
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Returns the mode stored under REPEAT_MODE, defaulting to OFF. The fallback to the playlist,
	 * then the service, then OFF applies only when the preferences are unavailable. The stored
	 * name must match a RepeatMode constant, since valueOf throws IllegalArgumentException
	 * otherwise.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default; the stored
	 * name must match a ShuffleMode constant for valueOf.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		if (mode == null) {
			if (currentPlaylist != null) {
				mode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, plus the playlist's player state name and current index
	 * when a playlist exists, in this activity's private preferences. NO_POSITION, returned for
	 * instance for an empty list, is stored as 0. refreshPlaylistView reads listIndex back.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			// Save the current list position and player state
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Populate the action bar
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, then keeps or removes the Share and Refresh items according to
		// shareMenuEnabled and needRefresh.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			// Share is pinned to the action bar with its own icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Add a Refresh option if necessary
		if (needRefresh) {
			// Find the Refresh item
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A spinner requested before the menu existed is started now that the Refresh item is
			// known.
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			// With no Refresh item, a later startRefreshSpinner only records the request.
			refreshMenuItem = null;
			// Hide the Refresh item
			menu.removeItem(R.id.refresh);
		}

		// The final result comes from the base class's createOptionsMenu.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle mode
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		// Checks the submenu entry that matches the stored mode; any mode other than SEQUENTIAL
		// checks the shuffle-on entry.
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = (
					(mode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on
				);

				MenuItem item = shuffleSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// repeat_mode_off is the default and also covers any mode without its own entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK :
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS :
						id = R.id.repeat_mode_all;
						break;
					default :
						break;
				}

				MenuItem item = repeatSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// Respond to the user's selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items not handled below fall through to the base class.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				// Stop playback
				if (audioService != null) {
					// The stop action string and target class come from the connected service.
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// Put the list in sequential mode
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				// Put the list in shuffle mode
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Put the list in no repeat mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				// Put the list in repeat single track mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				// Put the list in repeat all mode
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion so the rebuilt list opens at the
				// same row.
				savePlaybackState();
				// Ask the Playlist Manager to expand the current playlist
				expandPlaylist();

				// Record an event for tracking purposes
				getEventPrefix();
				getString(R.string.Audio41214_activity_title);
				// Two Refresh events are logged, one labelled Audio41214 and one without a label.
				Analytics.trackEvent("Audio", "Refresh", "Audio41214");

				Analytics.trackEvent(
					"Audio",	// name
					"Refresh",	// action
					null);	// label

				handled = true;
				break;
			case R.id.goto_current_track:
				// This entry only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
				// Share text comes, in order, from the service's now-playing title plus a remote
				// uri, then from the playlist's current item through buildListeningText, then from
				// a generic label. A title equal to the no_track string is not used.
				String listeningTo = "";
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						listeningTo = getString(R.string.listening_to, trackTitle);
					}
					// Include the url if the item shows it
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						// A space separates the title text from the uri, and only when a title was
						// used.
						if (listeningTo.length() > 0) listeningTo += " ";
						listeningTo += currentItem.uri;
					}
				}
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					listeningTo = buildListeningText(currentPlaylist.getCurrentItem());
				}
				if (listeningTo.length() == 0) {
					// Get a generic title
					String trackLabel = LabelFormatter.getLabel(this, activeTrackIndex);
					listeningTo = getString(R.string.listening_to, trackLabel);
				}
				// Sent as plain text through ACTION_SEND, so the system chooses the target app.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(sendIntent);

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both are present and the service's playlist matches this screen's list;
	 * footer controls and service broadcasts depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || currentPlaylist == null) return false;
		return (currentPlaylist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry uses the row position as its item id and the action as its group id, and
		// onContextItemSelected reads both back. An invalid position produces no menu.
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;

		AudioItem item = currentPlaylist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info, group 6, is offered only for a real item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Add a "Set as Ringtone" item if enabled
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		// Add a "Set as Notification Sound" item if enabled
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		// Add a "Set as Alarm Sound" item if enabled
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		// Add a "Share" item if enabled
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateItemContextMenu; -1 goes to the base
		// class.
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);

		boolean handled = true;
		int groupId = item.getGroupId();
		switch (groupId) {
			case 1 :	// Ringtone
				// Set the track as a ringtone if enabled
				if (ringtoneEnabled) {
					// Setting a system sound needs WRITE_SETTINGS first, which the user grants on
					// a settings screen, and then storage permission.
					// requestWriteSettingsPermission returns to requestStorageAndSet through
					// onActivityResult.
					if (canWriteSettings()) {
						requestStorageAndSet(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2 :	// Notification sound
				// Set the track as a notification sound if enabled
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3 :	// Alarm sound
				// Set the track as an alarm sound if enabled
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSet(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4 :	// Share
				Intent sendIntent = null;
				// The share text is built from the long-pressed row, not from the playing track.
				if (shareEnabled) {
					if (currentPlaylist != null) {
						String listeningTo = "";

						AudioItem selectedItem = currentPlaylist.getItem(index);
						if (selectedItem != null) {
							listeningTo = buildListeningText(selectedItem);
							if (listeningTo.length() == 0) {
								String trackLabel = LabelFormatter.getLabel(this, activeTrackIndex);
								listeningTo = getString(R.string.listening_to, trackLabel);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// Bring up the share options
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11 :	// Download and play
			{
				if (currentPlaylist != null) {
					AudioItem cacheItem = currentPlaylist.getItem(index);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// With flags 0, PendingIntent.getService hands back an existing
						// PendingIntent whose intent and request code are equal, keeping its old
						// extras, so the request codes from IdGenerator.next() are what can
						// separate one download's play intent from another's.
						int requestCode = IdGenerator.next();

						Playlist playlist = currentPlaylist;

						String title = cacheItem.title;

						// The play intent carries track index, player type, playlist id, the
						// manager's action prefix and title, plus a nested PendingIntent for the
						// manager's load of Audio41214_playlist.json.
						Intent playCacheItem = new Intent(
							"com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
							null,
							this,
							AudioService.class
						);
						playCacheItem.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
						playCacheItem.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playCacheItem.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
						}

						playCacheItem.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41214_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playCacheItem.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
						}

						Intent loadIntent = Audio41214_PlaylistManager.createLoadIntent(this, "Audio41214_playlist.json");
						playCacheItem.putExtra(
							"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent retval = PendingIntent.getService(this, requestCode, playCacheItem, 0);

						// With the cache service bound, the download is queued directly with the
						// play PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true
						// carries it.
						if (retval != null) {
							// Now enqueue the track in the cache service
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(cacheItem.uri, false, true, retval);
							}
							else {
								Intent intentToFwd = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", cacheItem.uri);
								intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", retval);
								startService(intentToFwd);
							}

							// Record an event for tracking purposes
							getEventPrefix();
							getString(R.string.Audio41214_activity_title);

							Analytics.trackEvent("Audio", "Play", "Audio41214");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case 12 :	// Queue download
			{
				// Don't start playing after the download finishes
				if (currentPlaylist != null) {
					AudioItem downloadItem = currentPlaylist.getItem(index);
					// Items that are not downloadable, and live streams, are skipped.
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						// Same bound or unbound split as download and play, but with AUTOPLAY
						// false and no play intent.
						if (audioCacheService != null) {
							audioCacheService.download(downloadItem.uri);
						}
						else {
							Intent intentToFwd = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);
							intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(intentToFwd);
						}
					}
				}
			}
			break;
			case 13 :	// Cancel download
			{
				// The service needs to be running
				if (currentPlaylist != null) {
					// Cancelling has no intent fallback; it acts only while the cache service is
					// bound.
					if (audioCacheService != null) {
						AudioItem info = currentPlaylist.getItem(index);
						if (info != null) {
							audioCacheService.cancelDownload(info.uri);
						}
					}
				}
			}
			break;
			case 14 :	// Play
			{
				playTrack(index);

				// Record an event for tracking purposes
				getEventPrefix();
				getString(R.string.Audio41214_activity_title);

				Analytics.trackEvent("Audio", "Play", "Audio41214");
			}
			break;
			case 15 :	// Play from cache
			{
				// Playing from the cache goes through the same playTrack call as a plain play.
				playTrack(index);

				// Record an event for tracking purposes
				getEventPrefix();
				getString(R.string.Audio41214_activity_title);

				Analytics.trackEvent("Audio", "Play", "Audio41214");
			}
			break;
			case 16 :	// Pause
				// If the audio service is running and we're playing this playlist, pause the selected track
				if (audioService != null) {
					if (currentPlaylist != null) {
						// Make sure this is the same playlist that the service knows about
						if (currentPlaylist.matches(audioService.getPlaylist())) {
							// Only the row the service is on can be paused; any other row is
							// ignored.
							if (currentPlaylist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								);
								startService(intent);
							}
						}
					}
				}
				break;
			case 17 :	// Stop
				// If the audio service is running and we're playing this playlist, stop the selected track
				if (audioService != null) {
					if (currentPlaylist != null) {
						// Make sure this is the same playlist that the service knows about
						if (currentPlaylist.matches(audioService.getPlaylist())) {
							// As with pause, only the row the service is on can be stopped.
							if (currentPlaylist.isCurrentIndex(index)) {
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								Intent intent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								);
								startService(intent);
							}
						}
					}
				}
				break;
			case 18 :	// Replay from the start
			{
				// Needs a connected service. When this row is the service's current track of this
				// list it seeks to 0 and resets the stored progress for its uri; for any other row
				// only the stored progress is reset, and only with the cache service bound. The
				// adapter is then redrawn so the row shows the reset.
				boolean changed = false;
				if (audioService != null) {
					if (currentPlaylist != null) {
						// Make sure this is the same playlist that the service knows about
						if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(currentPlaylist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
			break;
			case 19 :	// Delete from cache
				// Delete the track from cache without confirming
				if (currentPlaylist != null) {
					AudioItem deleteItem = currentPlaylist.getItem(index);
					if (deleteItem != null) {
						// Deletes directly when the cache service is bound, otherwise sends a
						// DELETE intent with the uri.
						if (audioCacheService != null) {
							// Delete the file
							audioCacheService.deleteCachedFile(deleteItem.uri);
						}
						else {
							Intent intentToFwd = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentToFwd.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", deleteItem.uri);
							startService(intentToFwd);
						}
					}
				}
				break;
			case 6 :	// Track info
				if (currentPlaylist != null) {
					// Storing pendingItem and showing dialog 3 is all that happens here;
					// onPrepareDialog starts the actual lookup.
					AudioItem infoItem = currentPlaylist.getItem(index);
					if (infoItem != null) {
						infoItem.type.isLiveStream();
						// Remember that we want to show the track info for this item
						pendingItem = infoItem;

						// The progress dialog starts the request
						showDialog(3);
					}
				}
				break;
			default : handled = false;
		}

		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Sets a track as a system sound once storage permission is granted. The group id and index
	 * are parked in fields first. Without permission it either shows a rationale dialog or
	 * requests the permission directly with the group id as request code, and
	 * onRequestPermissionsResult continues from there; with permission it calls setAsSystemSound
	 * at once.
	 */
	private void requestStorageAndSet(final int groupId, final int index) {
		// Save the group ID and index so we can continue after getting permission
		pendingStorageType = groupId;
		pendingTrackIndex = index;

		// Permission to write to external storage has to be granted at runtime
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
			PackageManager.PERMISSION_GRANTED
		) {
			// Have we already asked and been denied?
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this,
				"android.permission.WRITE_EXTERNAL_STORAGE"
			)) {
				// Show a dialog explaining what is needed
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						// -1 is DialogInterface.BUTTON_POSITIVE (OK) and -2 is BUTTON_NEGATIVE
						// (Cancel); both buttons share this handler.
						switch (which) {
							case -1 : {
								// pendingStorageType still holds the group id here, so it serves
								// as the request code that onRequestPermissionsResult switches on.
								ActivityCompat.requestPermissions(
									Audio41214.this,
									new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingStorageType);
								break;
							}
							case -2 : {
								pendingStorageType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default :
								pendingStorageType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingStorageType = -1;
						pendingTrackIndex = -1;
					}
				};
				// The method returns while the dialog is open; the flow continues in the dialog
				// handlers.
				showPermissionDialog(message, clickHandler, cancelHandler);
				return;
			}
			// Request permission to write to external storage
			ActivityCompat.requestPermissions(
				this,
				new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				groupId
			);
			return;
		}

		// Groups 1 and 2 keep their value as sound type and group 3 becomes type 4;
		// getSoundTypeLabel accepts exactly these types.
		switch (groupId) {
			case 1:	// Ringtone
				setAsSystemSound(index, 1);
				break;
			case 2:	// Notification sound
				setAsSystemSound(index, 2);
				break;
			case 3:	// Alarm sound
				setAsSystemSound(index, 4);
				break;
		}

		// Reset the pending state vars
		pendingStorageType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(
		final String message,
		final DialogInterface.OnClickListener clickHandler,
		final DialogInterface.OnCancelListener cancelHandler)
	{
		// Both buttons use the same click handler, which tells them apart by which; dismissing
		// without a button calls the cancel handler.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickHandler)
			.setNegativeButton(android.R.string.cancel, clickHandler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes are the group ids used by requestStorageAndSet, and a grant calls
		// setAsSystemSound with the same mapping, 3 becoming type 4. Other codes go to the base
		// class. The pending fields are reset after every code.
		switch (requestCode) {
			case 1 :
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// An empty grantResults array means the request was interrupted, and then
					// nothing is set.
					setAsSystemSound(pendingTrackIndex, 1);
				}
				break;
			case 2 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, 2);
				}
				break;
			case 3 :
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingTrackIndex, 4);
				}
				break;
			default :
				// It is not one of our requests
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Either the user granted permission or canceled
		// Either way, reset the saved params
		pendingStorageType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Parks the group id and index, then asks the user to allow WRITE_SETTINGS. OK opens the
	 * system screen, whose result returns to onActivityResult; Cancel or dismissing clears the
	 * parked values.
	 */
	private void requestWriteSettingsPermission(final int groupId, final int index) {
		// Save the group ID and index so we can continue after getting permission
		pendingStorageType = groupId;
		pendingTrackIndex = index;
		// Prompt for the necessary permission
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface di, int which) {
				switch (which) {
					case -1 : {
						// The package: uri opens the screen for this app, and request code 50
						// matches the check in onActivityResult.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
						startActivityForResult(intent, 50);
						break;
					}
					case -2 : {
						pendingStorageType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default :
						pendingStorageType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingStorageType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, clickHandler, cancelHandler);
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) WRITE_SETTINGS is granted at install time, so the check passes; from M
		// on Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Called back when a lookup finishes, possibly off the main thread. The lookup state is
	 * cleared at once, and the dialog work is posted to mainHandler: the progress dialog is
	 * removed, the info fields are filled from the item and metadata, and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing these first marks the lookup as done before the posted UI work runs.
		infoLoadTask = null;
		pendingItem = null;

		// This may not be executed on the main UI thread
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// Dismiss the progress dialog if it's showing
					removeDialog(3);

					// Store the track info
					if (metadata == null || metadata == StreamMetadata.empty()) {
						// With null metadata, or the object StreamMetadata.empty() returns
						// (compared by reference), only the item title is used and the Shoutcast
						// section is emptied, which hides it.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						// The platform line separator is used between all lines of the dialog
						// text.
						String lineSeparator = System.getProperty("line.separator");
						// Include the original title
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title T with song title S gives T, an empty line, then
							// S.
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Include the Shoutcast info
						StringBuilder b = new StringBuilder();
						// Builds five lines: online or offline (status 0 is offline), current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						b.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						b.append(lineSeparator);
						b.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						b.append(lineSeparator);
						b.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
						b.append(lineSeparator);
						b.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
						b.append(lineSeparator);
						b.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = b.toString();
					}

					// Artist, album and year are emptied, so their sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// Reset the scroll to the default position
					trackInfoScrollY = 0;

					// Show the dialog
					showingTrackInfo = true;
					// showDialog(2) creates the dialog on first use and then calls
					// onPrepareDialog, which fills it from these fields.
					showDialog(2);

					// The analytics label depends on whether the uri differs from lastLoadedUrl.
					boolean hasHtml = isNewHtml(item.uri);
					if (hasHtml) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
						return;
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewHtml(final String url) {
		// A null url is not new; any other url is new unless it equals lastLoadedUrl.
		return (url != null && !url.equals(lastLoadedUrl));
	}

	/**
	 * Creates the managed dialogs 2 (track info) and 3 (progress while loading); other ids go to
	 * the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:	// Track info
				// Inflate the layout that will be used to display the track information
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach it; OK and cancelling both clear showingTrackInfo.
				dialog = new AlertDialog.Builder(this)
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

			case 3:	// Track info loading
				// Indeterminate progress dialog shown while a lookup runs. Cancelling it cancels
				// the task, drops the pending item and removes the dialog, so the next
				// showDialog(3) builds a new one.
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoLoadTask != null) {
							infoLoadTask.cancel(true);
							infoLoadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// Reset the dialog before it is displayed
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Managed dialogs are prepared each time they are shown, so the track-info view is
		// refilled from the fields and the lookup for dialog 3 is started here.
		super.onPrepareDialog(id, dialog);

		// Each optional section (artist, album, year, Shoutcast, description) shows its heading,
		// divider line and text only when its string is non-empty, and hides all three otherwise.
		// Nothing is filled unless showingTrackInfo is set.
		if (id == 2) {		// Track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					// An empty or missing title shows the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Show artist
				View artistHead = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHead != null) artistHead.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				// Show album
				View albumHead = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHead != null) albumHead.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				// Show year
				View yearHead = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHead != null) yearHead.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				// Show Shoutcast info
				View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				// Show the description
				final View descHead = trackInfoView.findViewById(R.id.description_heading);
				final View descLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHead != null) descHead.setVisibility(View.VISIBLE);
					if (descLine != null) descLine.setVisibility(View.VISIBLE);
					if (descTextView != null) {
						descTextView.setText(trackInfoDescription);
						descTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has been laid out
							// with the new description.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descHead != null) descHead.setVisibility(View.GONE);
					if (descLine != null) descLine.setVisibility(View.GONE);
					if (descTextView != null) descTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {		// Track info loading
			// Dialog 3 starts the lookup. A live stream with a new url fetches stream metadata,
			// and a live stream with an already seen url shows empty metadata. A bundled asset is
			// read from an asset file descriptor. Anything else is fetched remotely. Every path
			// ends in showTrackInfo or the tag listener.
			final AudioItem item = pendingItem;
			if (item != null) {
				// A live stream with a new url fetches stream metadata through MetadataFetchTask;
				// the callback object receives the item to report back for.
				if (item.type.isLiveStream()) {
					boolean hasHtml = isNewHtml(item.uri);
					if (hasHtml) {
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new Audio41214MetadataTaskCallback(this, item));
						infoLoadTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose url is not new skips the fetch and shows the dialog at
					// once with empty metadata.
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingItem = item;
				Audio41214MetadataListener listener = new Audio41214MetadataListener(this, item);

				// Example: playlist folder music and uri a.mp3 open the asset music/a.mp3; a null
				// or empty folder uses the uri as it is.
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoLoadTask = task;
					try {
						String url = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
						// openFd throws IOException when the asset cannot be opened; the catch
						// then clears the lookup state and posts the asset error runnable to the
						// main thread.
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						infoLoadTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Audio41214AssetErrorRunnable(this, item));
						}
						return;
					}
				}

				// Anything that is neither a live stream nor an asset is fetched by
				// RemoteFetchTask with the same listener.
				RemoteFetchTask task = new RemoteFetchTask(listener);
				infoLoadTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// Without a pending item there is nothing to load, so the progress dialog is replaced by a
			// toast on the next main loop pass.
			if (mainHandler != null) {
				mainHandler.post(new Audio41214InfoErrorRunnable(this));
			}

			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by requestWriteSettingsPermission. If writing settings is
		// now allowed and a request is still parked, the flow resumes with the storage check;
		// otherwise the parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingStorageType != -1 && pendingTrackIndex != -1) {
					// This will perform the necessary permission checks before continuing
					requestStorageAndSet(pendingStorageType, pendingTrackIndex);
				}
			}
			else {
				// Reset the pending state vars
				pendingStorageType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// Telephony is assumed when no TelephonyManager is returned; only PHONE_TYPE_NONE counts
		// as none.
		boolean hasTelephony = true;

		// Telephony is available unless the phone type is NONE
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}

		return hasTelephony;
	}

	private void setAsSystemSound(int index, int ringtoneType) {
		// Checks in turn for mounted external storage, a playlist, a valid index, a non-live item
		// and, for ringtones, telephony, showing a toast at the first check that fails. If all
		// pass it hands the item to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				// Get the selected item
				AudioItem selectedItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					selectedItem = currentPlaylist.getItem(index);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
							this,
							getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else {
						// Only ringtone type 1 is refused without telephony; notification and
						// alarm sounds still proceed.
						if (!hasTelephony() && ringtoneType == 1) {
							Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else {
							// Launch the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist folder and the type; its
							// outcome comes back as RINGTONE_SET or ERROR on SetRingtoneReceiver.
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeLabel(final int ringtoneType) {
		// Accepts only 1, 2 and 4 and throws IllegalArgumentException for any other value, so
		// callers must map group 3 to type 4 first.
		switch (ringtoneType) {
			case 4 :
				return getString(R.string.alarm_sound);
			case 2 :
				return getString(R.string.notification_sound);
			case 1 :
				return getString(R.string.ringtone);
			default :
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	private String buildListeningText(AudioItem item) {
		// Formats an item for sharing and wraps the result in the listening_to string, so even a
		// null item yields that string around an empty value.
		String formatted = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// If the album, artist, or year are known, append them
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Example: title T, no album, artist B, year Y gives "T (B, Y)"; with only an
				// album A it gives "T (A)".
				if (hasAlbum || hasArtist || hasYear) {
					// Append the info to the title
					StringBuilder b = new StringBuilder();
					b.append(title);
					b.append(" ");
					b.append("(");
					if (hasAlbum) {
						b.append(album);
						if (hasArtist) {
							b.append(", ");
							b.append(artist);
						}
						if (hasYear) {
							b.append(", ");
							b.append(year);
						}
					}
					else if (hasArtist) {
						b.append(artist);
						if (hasYear) {
							b.append(", ");
							b.append(year);
						}
					}
					else if (hasYear) {
						b.append(year);
					}
					b.append(")");
					formatted = b.toString();
				}
				else {
					formatted = title;
				}

				// If necessary, append the url
				if (item.isRemote()) {
					// For remote items the uri is added after a space.
					StringBuilder b = new StringBuilder();
					if (formatted.length() > 0) {
						b.append(formatted);
						b.append(" ");
					}
					b.append(item.uri);
					formatted = b.toString();
				}
			}
			else {
				// Check for a Url
				String url = item.uri;
				// Without a title the uri alone is used; with neither, the formatted text stays
				// empty.
				if (url != null && url.length() > 0) {
					formatted = item.uri;
				}
			}
		}

		// Embed the string in the "listening to" text
		return getString(R.string.listening_to, formatted);
	}

	@Override
	public void onClick(View view) {
		// Dispatches footer buttons by view id. Play, pause and stop act only with a connected
		// service; previous and next fall back to moving the local index when the service is not
		// playing this list.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Tell the service to start playing
				if (audioService != null) {
					// Always set the playlist before you start playing it
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
					// Index 0 is sent when there is no playlist; player type 0 matches the binding
					// intent in onStart.
					int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(intent);

					// Record an event for tracking purposes
					getEventPrefix();
					getString(R.string.Audio41214_activity_title);

					Analytics.trackEvent("Audio", "Play", "Audio41214");
				}
			}
			else if (id == R.id.pause) {
				// Pause playback
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				// Stop playback
				if (audioService != null) {
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass()
					);
					startService(intent);
				}
			}
			else {
				if (id == R.id.prev) {
					// Go to the previous track
					if (isPlayingThisPlaylist()) {
						// When the service plays this list the move goes through the service;
						// otherwise only the local index moves and the list is redrawn to show it.
						Intent intent = new Intent(
							audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(intent);
					}
					else {
						if (currentPlaylist != null) {
							currentPlaylist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (id == R.id.next) {
					// Go to the next track
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(
							audioService.getNextAction(),
							null,
							this,
							audioService.getClass()
						);
						startService(intent);
					}
					else {
						if (currentPlaylist != null) {
							// MANUAL is passed as the reason for this advance.
							currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					if (id == R.id.indicator_shuffle) {
						// The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a
						// toast for the new state.
						Playlist.ShuffleMode mode = getShuffleMode();
						if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						}
						else {
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						}
					}
					else {
						if (id == R.id.indicator_repeat) {
							Playlist.RepeatMode mode = getRepeatMode();
							// The repeat button cycles from OFF to ONE_TRACK to ALL_TRACKS and
							// back to OFF.
							switch (mode) {
								case OFF :
									setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
									break;
								case ONE_TRACK :
									setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
									break;
								case ALL_TRACKS :
									setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
									break;
								default :
									break;
							}
						}
					}
				}
			}
		}
	}

	private void startRefreshSpinner() {
		// Without the menu item yet, the request is only recorded, and onCreateOptionsMenu starts
		// the spinner later.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		// Clearing the action view puts back the normal Refresh icon.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Recomputes the footer from the service. The seek bar is fetched on every call because
		// onStop clears the field. When this list is not playing, the footer is reset to the idle
		// state; otherwise the seek range, position, times, title and buttons follow the service.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				// Redraw the playlist in case it's out of sync
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				// Without a current track the seek bar is enabled but left at 0.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Make sure the track title is up to date
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTimeText(TimeFormatter.format(current));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Always display the track length immediately
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					}
					else {
						setTotalTimeText("0:00");
					}

					// Start the seek bar timer
					if (audioService.isPlaying()) {
						// Starts the once-a-second progressUpdater only while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. A user drag seeks the service only when this
				// list is playing, but the time label follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							// Change the time immediately
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Make sure the Play/Pause buttons reflect the current state
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void loadPlaylistAfter(long maxAgeMillis) {
		// Sends a LOAD request for Audio41214_playlist.json with maxAgeMillis passed through as
		// MAX_AGE_MILLISECS; the result arrives as a PlaylistManagerReceiver broadcast.
		Intent intent = new Intent(
			"com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.action.LOAD",
			null,
			this,
			Audio41214_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41214_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		// Sends a SAVE request for Audio41214_playlist.json; the manager takes the playlist from
		// its static slot.
		Intent intent = new Intent(
			"com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.action.SAVE",
			null,
			this,
			Audio41214_PlaylistManager.class
		);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41214_playlist.json");

		// Hand the playlist to the PlaylistManager
		Audio41214_PlaylistManager.setCurrentPlaylist(currentPlaylist);

		// The playlist was placed in the manager's static slot just above, before this intent is
		// sent.
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Show the Pause button if we're playing
		playing = (playing && isPlayingThisPlaylist());

		// playing has already been narrowed to this list playing; exactly one of play and pause
		// ends up visible when both buttons exist.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and any other mode use the plain shuffle drawable in the inactive shade;
		// SHUFFLE keeps the current drawable and uses primaryColor.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				case SEQUENTIAL :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both tinted with
		// primaryColor; OFF and any other mode use the plain drawable in the inactive shade.
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF :
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		// Null or empty messages are ignored.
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

	private void setTotalTimeText(String total) {
		// Both time labels are looked up once and cached; a missing view makes the call do
		// nothing.
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(total);
		}
	}

	private void setCurrentTimeText(String current) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(current);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated first, so the saved state keeps the title even when the view is
		// missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startTimeBlink() {
		// Blinking needs currentTimeView, which setCurrentTimeText caches; before that, nothing
		// starts.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.start();
		}
	}

	// Ends the blinking and leaves the time shown.
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.stop();
			// The label is made visible because the last tick may have hidden it.
			if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// True if the cached file for the given path exists on disk
	private boolean isCachedFileAvailable(String filePath) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// name is mapped to a path by the cache service and checked on disk.
		return audioCacheService != null && filePath != null && filePath.length() > 0
			&& new File(audioCacheService.getFilePath(filePath)).exists();
	}

	private void resetSeekBar() {
		// Finds the seek bar if needed, moves it to 0 and shows 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// Hands the given playlist to the service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist playlist) {
		// With no connected service or no playlist nothing happens. If the service already has a
		// list that matches neither currentPlaylist nor the new list, the method returns without
		// handing anything over.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object)currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Reached when the service's list matches the new list but not
					// currentPlaylist. The service's index is kept if that slot still holds the
					// item the service is playing; otherwise the item is searched in the new list,
					// first as an object and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// Check if the item is in the list first, then by url
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever the service already had a
				// playlist.
				playlist.playerState = audioService.getState();
			}
			// The new list is handed over even when the service had none.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		// Both icons are drawn from the stored preferences.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list becomes currentPlaylist,
	 * takes the stored modes, is synced into the service and shown; a failed load starts an
	 * expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isSameList = true;
				// Computed before currentPlaylist is replaced, so it compares the service's list
				// with the old one. It is false without a service, or when the service holds a
				// non-null list that does not match; a service with no list counts as the same.
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
					isSameList = false;
				}

				// Get the repeat and shuffle policy from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list is read from the manager's static slot.
				Playlist newPlaylist = Audio41214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Use the new playlist from now on
					currentPlaylist = newPlaylist;
					// Stored preferences override the modes saved in the file.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					// The order matters: the service is synced first, then the adapter is
					// refreshed (which may auto-play), then icons, and then the list is saved
					// again with its new modes.
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();
					savePlaylist();

					// isSameList can only be true with a connected service, so audioService is
					// non-null here.
					if (isSameList) {
						// Add the new playlist to the service
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					updatePlaybackUi();

					// A track from this list that is paused keeps its time blinking after the
					// reload.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist, so create a new one
				expandPlaylist();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a loaded list, except that no save is started here, since
				// expandPlaylist asked the manager to save after expanding; the spinner is hidden
				// even when no list came back.
				boolean isSameList = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
					isSameList = false;
				}

				// Get the repeat and shuffle policy from the preferences
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Load the new list
				Playlist newPlaylist = Audio41214_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Use the new playlist from now on
					currentPlaylist = newPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updateModeIcons();

					if (isSameList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}

				// Hide the refresh spinner
				stopRefreshSpinner();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio41214.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant for valueOf; only an
				// expansion error changes the UI, by hiding the spinner.
				String strPlaylistStatus = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (strPlaylistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(strPlaylistStatus);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Make sure to hide the refresh spinner
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	// Cache Service Broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Audio Service Broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Make sure this is the same playlist
			if (!isPlayingThisPlaylist()) {
				// Every broadcast is ignored unless the service is playing this screen's list.
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				// Read the new state and update the UI
				String strState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

				// valueOf throws when the STATE extra is missing or names no PlaybackState, so
				// each STATE_CHANGED broadcast needs a valid one.
				switch (AudioService.PlaybackState.valueOf(strState)) {
					// While preparing, the pause button is already shown and the position is reset
					// to 0.
					case Preparing :
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTimeBlink();

						// Reset the seek bar and position text
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// A stop resets the position and shows the play button.
					case Stopped:
						// Reset the seek bar and position text
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is blanked only when it shows a real title; a no_track title
						// is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Playing does a full refresh, which also restarts the progress updater.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// Pausing shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}
				// Update the button icons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Rows are redrawn after every state change so their icons follow the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar
				if (seekBar != null) {
					// SEEK_POSITION defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the text label
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A non-empty text is blanked while the service is
				// stopped, unless the title currently shows no_track.
				if (status != null && status.length() != 0) {
					if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				else {
					status = getString(R.string.no_track);
				}
				setTrackTitle(status);
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each track with the files on disk and with the
	 * service's playback state, in the background. The activity field must be set before execute.
	 * doInBackground reports whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio41214 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean, unboxed here.
			boolean updated = ((Boolean)result);
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			// Nothing is checked without both a playlist and the cache service.
			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean isQueuingEnabled = CacheSettings.isAutoDownloadEnabled();

				// Check if the service is playing the same playlist
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the item
					// each track is compared with.
					AudioItem playingItem = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int n = activity.currentPlaylist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem trackItem = activity.currentPlaylist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							boolean isPlayingThisTrack = trackItem.isSameAs(playingItem);
							// Only tracks the cache service already has a record for are
							// reconciled.
							if (activity.audioCacheService.isReady(url)) {
								// The given item has been cached previously
								CacheItem ci = activity.audioCacheService.getItem(url);

								// A cached flag is cleared when caching is disabled or the file is
								// gone; a DOWNLOADED record without the flag gains it if the file
								// exists and is reset to NONE otherwise.
								if (ci.cached) {
									if (!(cacheEnabled && activity.isCachedFileAvailable(ci.fileName))) {
										// Remove the flag to keep the track cached permanently
										activity.audioCacheService.setFlag(url, false);
										updated = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									// Flag it now if the file exists, otherwise reset it
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								// Check if queued files should now be downloaded
								CacheItem.CacheState state = ci.state;
								// QUEUED tracks start downloading when auto-download is on; a
								// PLAYING or STREAMING record for a track that is not the one
								// playing from this list is marked STOPPED.
								if (isQueuingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.download(trackItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isPlayingThisPlaylist || !isPlayingThisTrack)) {
									// A track that claims to be playing but isn't is now stopped
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// Check if we're playing the current track
							if (isPlayingThisPlaylist && isPlayingThisTrack) {
								// The track being played is marked STREAMING or PLAYING, or PAUSED
								// when paused; when the service is neither, the track is skipped
								// without marking.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				}
				else {
					// Just check all the tracks
					int n = activity.currentPlaylist.size();
					// Without a service only the cached flags are reconciled; play states are left
					// as they are.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem trackItem = activity.currentPlaylist.getItem(i);
						if (trackItem != null) {
							String url = trackItem.uri;
							if (activity.audioCacheService.isReady(url)) {
								// The given item has been cached previously
								CacheItem ci = activity.audioCacheService.getItem(url);
								// A cached flag with caching enabled and the file present needs no
								// change.
								if (ci.cached) {
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									// Remove the flag to keep the track cached permanently
									activity.audioCacheService.setFlag(url, false);
								}
								else {
									// Records without the flag that are not DOWNLOADED need no
									// change.
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									// Flag it now if the file exists, otherwise reset it
									if (cacheEnabled && activity.isCachedFileAvailable(ci.fileName)) {
										activity.audioCacheService.setFlag(url, true);
									}
									else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			// Boxed into a Boolean, as onPostExecute expects.
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
