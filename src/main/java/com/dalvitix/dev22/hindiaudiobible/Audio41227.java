/*
 * Runs the audio playlist screen: it builds or requests a playlist, shows it in a RecyclerView,
 * and drives playback by sending action intents to a bound AudioService, while a bound
 * AudioCacheService tracks downloads and cached files. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so code that reads
 * audioService or cacheService has to cope with either being null. Expandable playlists are
 * loaded, expanded and saved by Audio41227_PlaylistManager, which hands results back through its
 * static current playlist and PLAYLIST_* broadcasts. A per-track context menu, a track info dialog
 * fed by background metadata tasks, and a write-settings-then-storage permission chain for setting
 * sounds complete the flow.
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
 * Main Audio41227 Activity
 */
public class Audio41227 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener {

	// Constants
	public static final String PLAYLIST_FILENAME = "Audio41227_playlist.json";
	/**
	 * Ids of the two managed dialogs built in onCreateDialog. The progress dialog
	 * DIALOG_GETTING_TRACK_INFO is shown first, and its preparation starts the metadata fetch.
	 * showTrackInfo removes it and shows DIALOG_TRACK_INFO once the fetch reports back.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group, while the item id
	 * carries the playlist position, so each group value must differ from the others.
	 */
	private final static int GROUP_ID_RINGTONE = 1;
	private final static int GROUP_ID_NOTIFICATION = 2;
	private final static int GROUP_ID_ALARM = 3;
	private final static int GROUP_ID_SHARE = 4;
	private final static int GROUP_ID_TRACK_INFO = 6;
	private final static int GROUP_ID_DOWNLOAD = 11;
	private final static int GROUP_ID_QUEUE_DOWNLOAD = 12;
	private final static int GROUP_ID_REMOVE_FROM_CACHE = 13;
	private final static int GROUP_ID_SELECT = 14;
	private final static int GROUP_ID_PLAY = 15;
	private final static int GROUP_ID_PAUSE = 16;
	private final static int GROUP_ID_STOP = 17;
	private final static int GROUP_ID_MARK_AS_NEW = 18;
	private final static int GROUP_ID_DELETE_FILE = 19;
	/**
	 * Request codes passed to requestPermissions and kept in pendingType.
	 * onRequestPermissionsResult and handleStoragePermission map each one to a RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_REQUEST_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it before
	 * resuming the storage-permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity asks the same helper; isHelperEnabled queries it
	 * with the key "none".
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	private boolean retainingInstance;
	/**
	 * Its value is given to LabelFormatter.getLabel when a share message would otherwise be empty.
	 */
	int trackIndex = -1;

	// Private members
	private int backgroundColor;
	private String statusText; // Track title or status message
	/**
	 * These remember which sound type and which playlist position a permission flow is for while
	 * the user is in a dialog, the settings screen or the system prompt. A value of -1 means
	 * nothing is pending, and the flow's cancel, deny and finish paths reset both.
	 */
	private int pendingType = -1, pendingItemId = -1; // Permission request tracking (see onRequestPermissionsResult)
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Text shown by the track info dialog. setTrackInfo fills these fields and onPrepareDialog
	 * reads them. onSaveInstanceState and onCreate carry them across recreation, so a dialog that
	 * was showing can be filled again.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	/**
	 * Vertical offset of the dialog's scroll view. It is saved with the instance state and applied
	 * by a posted scrollTo once the dialog is laid out. showTrackInfo resets it to 0 for freshly
	 * fetched info.
	 */
	int trackInfoScrollY;
	/**
	 * The metadata fetch in flight. It is kept so that cancelling the progress dialog, and
	 * onDestroy, can cancel it. showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Item whose track info is being fetched. It is saved as a Parcelable, so after recreation
	 * onCreate treats the info as still pending and onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * volatile, so a write made on another thread is visible here. isNewHtml compares stream URLs
	 * against it, and it survives recreation through the saved state.
	 */
	volatile String lastBad7Html;

	/**
	 * Made lazily by showToast and then reused, so a new announcement replaces the text of the
	 * toast on screen instead of queuing a second toast.
	 */
	private Toast toast = null; // Toast message

	// Colors for icons (active/inactive)
	private int activeColor = 0xdfffffff;
	/**
	 * applyColorTheme recomputes both colors from the toolbar theme at the end of onCreate. These
	 * initial values only hold until then.
	 */
	private int inactiveColor = 0xdfffffff;

	/**
	 * Display rotation read once in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1; // Current rotation

	private AudioService audioService; // The AudioService that is bound to the Audio41227 Activity
	/**
	 * Keeps onStart from calling bindService again while a first bind is still waiting for
	 * onServiceConnected. onStop clears it together with serviceBound when it unbinds.
	 */
	private boolean bindingRequested = false; // True, if we have asked Android to bind to the AudioService
	private boolean serviceBound = false; // True, if we are currently bound to AudioService
	/**
	 * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, so the next title
	 * write finds the view again.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setTotalTime and setCurrentTime on first use. stopBlink and the blink
	 * tick do nothing until currentTimeView has been found.
	 */
	private TextView totalTimeView, currentTimeView;
	/**
	 * updateUi and resetSeekBar fetch it again, and onStop clears it. progressUpdater stops
	 * rescheduling itself when it finds this null.
	 */
	private SeekBar seekBar;
	/**
	 * Phase of the blink toggle. Each blinkTimer tick flips it, so the current-time label
	 * alternates between visible and invisible.
	 */
	private boolean blinkOn = false; // Used to control blink status
	/**
	 * Created with the activity, so it posts to the thread that built the activity. showTrackInfo
	 * and the info error paths use it to change dialogs outside onPrepareDialog.
	 */
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Each receiver field is non-null only while that receiver is registered with
	 * broadcastManager. onStart creates and registers it, and onStop unregisters it and sets it to
	 * null, so a second onStart does not register it twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	protected RecyclerView recyclerView; // Shows list of tracks
	protected LinearLayoutManager layoutManager; // RecyclerView layout manager
	private PlaylistManagerReceiver playlistReceiver;
	private MenuItem refreshItem; // Refresh action (null if none)
	/**
	 * Set by startRefreshAnimation when the menu does not exist yet, and consumed by
	 * onCreateOptionsMenu. It is also saved with the instance state, so the spinner returns after
	 * recreation.
	 */
	private boolean startProgressWhenReady; // True, if the refresh animation should start once the menu exists
	private boolean needRefreshAction; // True, if we need a refresh action
	/**
	 * Decides whether the playlist goes through Audio41227_PlaylistManager (load, expand, save in
	 * onStop, reload in onRestart) or is built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable; // True, if the playlist has to be expanded after loading
	/**
	 * Replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED. onServiceConnected also swaps in the
	 * service's own instance when the two match, so that the activity and the service work on one
	 * object.
	 */
	private Playlist currentPlaylist; // The current playlist
	/**
	 * These are deferred play requests. Whichever of updateAdapter and onServiceConnected first
	 * finds both a playlist and a service handles them. They start playback only if the service is
	 * stopped, or paused on another playlist, and they are cleared after being considered.
	 */
	private boolean autoPlayFirst; // True, if we want to play the first track
	private int autoPlayTrack = -1; // Track we want to play (-1, if none)

	/**
	 * With these initial values, only the share entry is added to the track context menu. The
	 * matching handlers in onContextItemSelected check the same flags again.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true; // Is set ringtone/alarm/notification/share enabled?
	private boolean showShareAction = true; // Is Share action visible?
	/**
	 * True while the track info dialog is up. Its OK and cancel listeners clear it, and
	 * onPrepareDialog leaves the dialog unfilled when it is false. It is saved so a showing dialog
	 * can be restored.
	 */
	boolean showingTrackInfo; // Are we showing track info?
	private CacheListener cacheListener; // Cache listener

	private AudioCacheService cacheService; // The AudioCacheService that is bound to the Audio41227 Activity
	private boolean cacheBound; // True, if we are currently bound to AudioCacheService
	/**
	 * onStop cancels this task and drops it before unbinding the cache service.
	 */
	private CacheSyncTask cacheSyncTask;

	// View for track info dialog
	private View trackInfoView;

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
		return getString(R.string.Audio41227_activity_title);
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcasts stay within this app's process. onStart registers the player, ringtone
		// and playlist receivers on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio41227_activity_title);

		// Inflate basic music controls
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With -1 (View.NO_ID), the inflated root keeps whatever id its own layout gives it
			// instead of being given a new one.
			musicControlsStub.setInflatedId(-1); // This view doesn't get a resource ID
			final View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play
		if (playButton == null) {
			// These button fields are also filled lazily by updatePlayPauseButtons, so a lookup
			// happens here only if they are still empty. Every transport and mode control sends
			// its clicks to onClick, which dispatches on the view id.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Pause
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

	    // Prev
	    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
	    if (prevButton != null) {
	    	prevButton.setOnClickListener(this);
	    }

	    // Next
	    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
	    if (nextButton != null) {
	    	nextButton.setOnClickListener(this);
	    }

	    // Shuffle
	    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton != null) {
	    	shuffleButton.setOnClickListener(this);
	    }

	    // Repeat
	    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
	    	repeatButton.setOnClickListener(this);
	    }

      // Set up RecyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // A fixed size tells the RecyclerView that adapter changes do not change its own size, so it
      // need not lay itself out again for them.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      boolean trackInfoPending;
      // This restores what onSaveInstanceState wrote. trackInfoPending becomes true if the info
      // dialog was showing or a fetch was in flight. That changes the maximum age of the playlist
      // load requested below from one day to 0.
      if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts back the last title or status message. setTrackTitle writes the same text back
			// into statusText.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		// Process Intent Extras
		final Intent intent = getIntent();
		if (intent != null) {
			// A missing extra or -1 means no track is queued for auto-play; any value of 0 or more
			// is consumed by updateAdapter or onServiceConnected.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// Set up Playlist
		if (!Audio41227_PlaylistManager.isLoadingOrExpanding(this)) {
			// This branch runs only when the manager is neither loading nor expanding. Otherwise
			// its pending broadcast will deliver the playlist, and no new request is made.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio41227_track_types, R.array.Audio41227_track_files);
			if (playlistExpandable) {
				needRefreshAction = true; // Need a refresh icon in the Menu
				// 86400000 ms is one day. That age goes to the manager as MAX_AGE_MILLISECS, and 0
				// is sent instead when track info was showing or pending.
				requestPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else { // Use local playlist
				// A non-expandable playlist is built synchronously from the four resource arrays.
				// It takes the stored shuffle and repeat modes and uses the class name as its id,
				// and then the adapter is installed at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio41227/playlist_351960_214224_41227";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
						R.array.Audio41227_track_files,
						R.array.Audio41227_track_titles,
						R.array.Audio41227_track_descriptions,
						R.array.Audio41227_track_types);
				resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.id = getClass().getName();
				currentPlaylist = resourceExpander.build();
				// Set the adapter for the RecyclerView
				updateAdapter();
			}
		} else {
			// Only a fresh start recomputes these; after recreation, the values restored from the
			// bundle above are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio41227_track_types, R.array.Audio41227_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the spinner again for an expansion that is still running. The
			// PLAYLIST_EXPANDED broadcast, or an ERROR with status ERROR_EXPANDING, stops it.
			if (Audio41227_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Default volume is music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Remembers the display rotation at creation time.
			rotation = display.getRotation();
		}
		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

	/**
	 * With themeId -1, activeColor becomes the toolbar theme's foreground color; any other
	 * argument is used directly as the color. inactiveColor is then derived from activeColor.
	 * Play, pause, prev, next, the title and both time labels get activeColor. Shuffle and repeat
	 * start with inactiveColor until updateShuffleIcon and updateRepeatIcon tint them by mode.
	 */
	private void applyColorTheme(int themeId) {
		// -1 means: take the active color from the toolbar theme
		if (themeId == -1) {
			// If resolveResourceId returns 0, the theme lookup is skipped and activeColor keeps
			// its previous value.
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				final Context themed = ThemeUtils.getThemedContext(this, themeId);
				activeColor = ThemeUtils.getForegroundColor(themed);
			}
		} else {
			activeColor = themeId;
		}

		// Set color of inactive buttons
		inactiveColor = activeColor;
	    // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
	    // getInactiveColor derives it from the active color.
	    themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			final Context themed = ThemeUtils.getThemedContext(this, themeId);
			inactiveColor = ThemeUtils.getInactiveColor(themed, activeColor);
		}

		// Play
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Pause
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}

		// Current time
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}

		// Prev
		final ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Next
		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle
		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Repeat
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Total time
		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	protected final void applyToolbarColors(final int backgroundColorArg, final int themeColor) {
		// -1 as the background skips repainting the controls bar. The theme color is always passed
		// on, and -1 there makes applyColorTheme read the toolbar theme.
		if (backgroundColorArg != -1) {
			backgroundColor = backgroundColorArg;
			// Set the background color based on what we're passed
			final LinearLayout background = (LinearLayout) findViewById(R.id.music_controls);
			if (background != null) {
				background.setBackgroundColor(backgroundColor);
			}
		}
		applyColorTheme(themeColor);
	}

	// Used to prefix an event ID
	private static String eventPrefix() {
		// Lower-cases "Audio" and appends "_event", which gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * When we are ready to start the activity, we bind to the AudioService and register receivers
	 */
	@Override
	protected void onStart() {
		// Binds the player and cache services, registers the receivers, and refreshes the
		// controls. Until onServiceConnected runs, audioService may still be null, so updateUi
		// shows the idle state, and the connection callback refreshes it again.
		super.onStart();

		// Make sure we are bound to Audio Service
		playerType = PodcastPreferences.getPlayerType(this);
		// bindingRequested covers the time between bindService and onServiceConnected, so that a
		// quick stop and start does not issue a second bind.
		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			// The same PLAYER_TYPE extra of 0 goes into the play intents sent from onClick and
			// from the download-and-play context action.
			final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// When it connects, the cache connection sets cacheBound and tells the service which cache
		// files to use.
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register receiver to monitor state changes in AudioService
		if (audioReceiver == null) {
			// The filter holds the actions that AudioServiceReceiver branches on; CATEGORY_DEFAULT
			// is added to match broadcasts that carry that category.
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Monitor Playlist Manager events
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the UI and show the current state of the player
		updateUi();
	}

	/**
	 * Runs only when coming back from the stopped state. For expandable playlists, status EXPANDED
	 * starts a new expansion and returns. Status SAVED requests a load with a one-day maximum age.
	 * Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus status = Audio41227_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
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
		// Stores the scroll position and player state on each pause, so that updateAdapter can
		// scroll back to where the list was.
		super.onPause();
		// Save current playlist position
		savePosition();
        retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		// Undoes what onStart set up: it saves an expandable playlist, then cancels the cache
		// sync, unbinds both services and unregisters every receiver.
		super.onStop();

		// Save current playlist
		if (playlistExpandable && !Audio41227_PlaylistManager.isSavingOrExpanding(this)) {
			// Saving is skipped while the manager is saving or expanding. An expansion started by
			// expandPlaylist saves on its own, because it sends SAVE_AFTER_EXPANDING.
			savePlaylist();
		}

		// The task reads cacheService and audioService, so it is cancelled before those bindings
		// are released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		// If we have an associated service, disconnect so we don't leak
		if (serviceBound) {
			// Android does not call onServiceDisconnected for a voluntary unbindService, so the
			// flags are reset here. audioService itself keeps its value until onDestroy.
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		// Unregister broadcast receivers when the activity stops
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

		// Clearing these forces fresh view lookups after the next start. A null seekBar also ends
		// the progressUpdater loop at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the metadata fetch and stopping the blink timer halts callbacks that would
		// otherwise reach this activity's fields and views after it is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// The keys written here are the ones onCreate reads back, so both sides must use the same
		// names. The scroll offset is read from the live dialog only while it is showing.
		super.onSaveInstanceState(outState);
		// A non-null pendingItem means a fetch was in flight. onCreate treats the presence of this
		// key as pending track info.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. The empty playlist placed
	 * in the manager's static slot carries the path, the modes and the id, and the intent names
	 * the arrays and the file to save into afterwards. The result arrives later as
	 * PLAYLIST_EXPANDED, or as ERROR, through PlaylistManagerReceiver, which also stops the
	 * spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41227_PlaylistManager.class);
        // Hand the playlist manager an empty playlist with our settings to be expanded
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41227/playlist_351960_214224_41227";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The manager's static current playlist is shared with savePlaylist and with the
        // PLAYLIST_* handlers, which read the finished playlist from it.
        Audio41227_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41227_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41227_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41227_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41227_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME); // where to save
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Start refresh action
		startRefreshAnimation();
	}

	/**
	 * Installs or refreshes the adapter, scrolls to the saved listIndex, and then handles any
	 * pending auto-play. An explicit autoPlayTrack takes priority over autoPlayFirst. Either one
	 * plays only if the service is stopped, or paused on a different playlist, so a track already
	 * being heard is not restarted. Without a playlist or a bound service it returns early and
	 * leaves the requests for onServiceConnected.
	 */
	private void updateAdapter() {
		if (recyclerView == null) return;
		// Create the adapter if needed, otherwise refresh the existing adapter with the new playlist
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio41227));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(currentPlaylist);
			}
		}
		// Scroll to position in list where we left off
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by savePosition; it is 0 when nothing has been saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (currentPlaylist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		// Example: launched with AutoPlayTrack=3 while the service is stopped, track 3 starts and
		// autoPlayTrack goes back to -1. Had the service been playing, nothing would start, but
		// the request would still be dropped.
		if (autoPlayTrack >= 0) {
			final boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayFirst) {
			final boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayFirst = false;
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);
		eventPrefix();
		getString(R.string.Audio41227_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio41227");
	}

	/**
	 * Causes AudioService to play specified track in playlist
	 *
	 * @param trackIndex The index of the track to play.
	 */
	private void playTrack(final int trackIndex) {
		// The playlist's current index moves first, so it changes even if the checks below stop
		// playback from starting.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(trackIndex);
		}
		// The adapter item serves as the validity check: a position with no item, or no bound
		// service, ends here without sending anything.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem currentItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (currentItem == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

        // The service gets our playlist object and a start position of 0 before the play intent
        // arrives, and TRACK_INDEX tells it which track to play.
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

		final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
		startService(intent);

		// Clear track title view so it is looked up again
		trackTitleView = null;

		// If the player is not bound, binding with the same intent lets onServiceConnected refresh
		// the controls. Otherwise they are refreshed right away.
		if (!serviceBound) {
			bindingRequested = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateUi();
		}
	}

	/**
	 * Obtain shared preferences for this class
	 *
	 * @return Shared preferences
	 */
	private SharedPreferences getPrefs() {
		// Modes live in this named preference file, which is separate from the per-activity
		// getPreferences file that savePosition and updateAdapter use.
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Sets playlist and AudioService repeat mode and updates UI
	 *
	 * @param mode The new repeat mode
	 * @param announcement The text to be shown in the Toast as an announcement
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String announcement) {
		// Applies the mode to the service and to our playlist, updates the icon, and stores the
		// enum name under REPEAT_MODE, which getRepeatMode reads first. A null or empty
		// announcement shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit updates the stored value before it returns, so the next getRepeatMode
				// call already reads the new mode.
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	 * Sets shuffle mode and updates UI
	 *
	 * @param mode The new shuffle mode
	 * @param announcement The text to be shown in the Toast as an announcement
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String announcement) {
		// Our playlist is shuffled first. The service's playlist then gets the same mode, and it
		// is shuffled separately only when we have no playlist or hasSameOrder reports that its
		// order differs from ours.
		final Playlist alternatePlaylist;
		// Shuffle mode is applied to both our playlist and the one bound to the AudioService
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		if (audioService != null) {
			alternatePlaylist = audioService.getPlaylist();
		} else {
			alternatePlaylist = null;
		}
		if (alternatePlaylist != null) {
			alternatePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (currentPlaylist == null || !alternatePlaylist.hasSameOrder(currentPlaylist)) {
					alternatePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	/**
	 * Gets repeat mode from preferences, or playlist, if any, or audio service, if any, or defaults to OFF
	 * @return Repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences take priority. The fallbacks to the playlist, the service and OFF
		// apply only when no preferences object is available.
		Playlist.RepeatMode result = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf parses the stored name, so only names of RepeatMode constants may be stored
			// under REPEAT_MODE. When nothing is stored, the default is OFF.
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (currentPlaylist != null) {
				result = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Gets shuffle mode from preferences, or playlist, if any, or audio service, if any, or defaults to SEQUENTIAL
	 * @return Shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule for PLAYLIST_MODE: the stored string must be a ShuffleMode constant name,
			// and SEQUENTIAL is the default.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
	 * Writes into the per-activity preferences that updateAdapter reads when it restores the list
	 * position. Nothing is written before the layout manager exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list, and that case is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// Also save info we'll want on startup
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
	public boolean onCreateOptionsMenu(final Menu menu) {
	  // Runs after onCreate. A refresh requested earlier is started here through
	  // startProgressWhenReady, and refreshItem is kept so the refresh animation methods can swap
	  // its action view.
	  final MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.audio_list_options_menu, menu);
	  if (showShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
      } else {
          menu.removeItem(R.id.share);
      }
	  if (needRefreshAction) {
          refreshItem = menu.findItem(R.id.refresh);
          if (startProgressWhenReady) {
              startRefreshAnimation();
          }
      } else {
          refreshItem = null;
		menu.removeItem(R.id.refresh);
	  }
	  // Finishes through the base class's createOptionsMenu, not super.onCreateOptionsMenu, and
	  // returns its result.
	  return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// ShuffleMode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		// Each time the menu opens, the check marks follow the stored modes. SEQUENTIAL checks
		// "off" and any other shuffle mode checks "on".
		if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// RepeatMode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				int actionId = R.id.repeat_mode_off;
				// ONE_TRACK and ALL_TRACKS map to their own items; any other repeat mode keeps the
				// "off" item.
				switch(repeatMode) {
					case ONE_TRACK:
						actionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						actionId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = subMenu.findItem(actionId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		boolean handled = false;
		// When a case leaves handled false, the item also goes to super.onOptionsItemSelected.
		switch (item.getItemId()) {
			// Refresh saves the scroll position and then expands the playlist again; the new list
			// arrives through PLAYLIST_EXPANDED.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				eventPrefix();
				getString(R.string.Audio41227_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio41227");
				Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			// The repeat items do nothing, and fall through to the superclass, while there is no
			// playlist.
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
			// The shuffle items change the mode but leave handled false, so the superclass also
			// receives the item.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.share:
				// Share the now playing text (and URL) or a description of the current playlist item
				String message = "";
				// Example: the service is playing a remote item with now playing text "Track A".
				// The message is the listening_to string for "Track A", then a space, then the
				// item's URI.
				if (audioService != null && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					// The no_track placeholder is skipped in the same way as an empty title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					message = describeItem(currentPlaylist.getCurrentItem());
				}

				// An empty message falls back to the listening_to string formatted with
				// LabelFormatter's label for trackIndex.
				final String shareText = message.length() == 0
						? getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex))
						: message;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

	  return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * This is the check used by the receivers, updateUi, the seek bar and the prev/next buttons:
	 * the service must be bound and hold a playlist that matches ours.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		// Every entry added here uses the position as its item id and a GROUP_ID_* value as its
		// group; onContextItemSelected recovers both from the chosen item.
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) return;
		final AudioItem audioItem = currentPlaylist.getItem(position);
		if (audioItem != null) {
			contextMenu.setHeaderTitle(audioItem.title);
			contextMenu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Set ringtone if enabled and I have a phone service
		if (ringtoneEnabled && hasPhoneService()) {
			// hasPhoneService also answers true when no TelephonyManager is returned.
			contextMenu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		// Set notification sound if enabled
        if (notificationEnabled) {
            contextMenu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
		// Set alarm sound if enabled
        if (alarmEnabled) {
            contextMenu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
		// Share track if enabled
        if (shareEnabled) {
            contextMenu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Determine playlist item selected, if any
		final int position = item.getItemId();
		// The item id is the playlist position set when the menu was built; -1 means the entry is
		// not tied to a position, and the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();

		switch (groupId) {
			// Track info goes through the progress dialog: showDialog leads to onPrepareDialog,
			// which starts the fetch for pendingItem.
			case GROUP_ID_TRACK_INFO:
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case GROUP_ID_RINGTONE:
				// Setting a sound needs two grants in order. Write-settings comes first and is
				// granted in the system screen, then storage write. Before Build.VERSION_CODES.M,
				// canWriteSettings is true, so only the storage step applies.
				if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
				}
				break;
			case GROUP_ID_NOTIFICATION:
				if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
				}
				break;
			case GROUP_ID_ALARM:
				if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
				}
				break;
			case GROUP_ID_SHARE:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (currentPlaylist != null) {
						final AudioItem audioItem = currentPlaylist.getItem(position);
						if (audioItem != null) {
							final String message = describeItem(audioItem);
							final String shareText = message.length() == 0
									? getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex))
									: message;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download and play: the play intent is wrapped in a PendingIntent for the cache
			// service to fire once the file is ready. It carries a second PendingIntent that
			// reloads PLAYLIST_FILENAME through the manager. Only downloadable items that are not
			// live streams qualify.
			case GROUP_ID_DOWNLOAD:
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// PendingIntent matching ignores extras. With flags 0, reusing a request
						// code for the same action would return an older PendingIntent with an
						// older TRACK_INDEX, so each one gets a fresh IdGenerator code.
						final int intentId = IdGenerator.next();
						final Playlist autoPlayPlaylist = currentPlaylist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if (autoPlayPlaylist != null) {
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", autoPlayPlaylist.id);
						}
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41227_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
						}
						// Lets the service reload the playlist when it plays the downloaded track
						final Intent loadIntent = Audio41227_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, playIntent, 0);
						if (autoPlayIntent != null) {
							// A bound cache service is called directly. Otherwise the same request
							// goes as a DOWNLOAD intent with AUTOPLAY set, which starts the
							// service.
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
							} else {
								final Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							eventPrefix();
							getString(R.string.Audio41227_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio41227");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queued download is the same request without auto-play. The intent fallback sets
			// AUTOPLAY to false.
			case GROUP_ID_QUEUE_DOWNLOAD:
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Removal cancels the item's download through the bound service only; without a
			// binding nothing happens.
			case GROUP_ID_REMOVE_FROM_CACHE:
				if (currentPlaylist != null && cacheService != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case GROUP_ID_SELECT:
			case GROUP_ID_PLAY:
				playTrack(position);
				eventPrefix();
				getString(R.string.Audio41227_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41227");
				break;
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing. They reset startPosition and turn off auto-play before sending
			// the action.
			case GROUP_ID_PAUSE:
				// Only act on the track of the playlist that is playing
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case GROUP_ID_STOP:
				// Only act on the track of the playlist that is playing
				if (audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Mark as new sets the saved progress back to 0. For the track now playing it also
			// seeks the player to 0. Any other track needs the cache service bound. The list
			// redraws only when something changed.
			case GROUP_ID_MARK_AS_NEW:
				if (audioService != null && currentPlaylist != null) {
					boolean changed = false;
					if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0); // force position back to very beginning
						if (cacheService != null) {
							cacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						changed = true;
	                } else if (cacheService != null) {
						cacheService.setProgress(currentPlaylist.getUri(position), 0);
						changed = true;
	                }
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// When the cache service is not bound, deletion falls back to starting it with a
			// DELETE intent for the item's URI.
			case GROUP_ID_DELETE_FILE:
				if (currentPlaylist != null) {
					final AudioItem audioItem = currentPlaylist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above returns true, even when its guard skipped the action. Only
		// unknown groups reach the superclass.
		return true;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes match the pendingType given to requestPermissions, and on a grant the
		// position kept in pendingItemId is used. Both pending fields are cleared afterwards
		// whatever the outcome, including for codes handed to the superclass.
		switch (requestCode) {
			case PERMISSION_REQUEST_RINGTONE:
				// An empty grantResults array, which is what an interrupted request delivers,
				// counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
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
     * Stores the request, explains it, and on OK opens the system write-settings screen for this
     * package with REQUEST_WRITE_SETTINGS; onActivityResult picks the stored request up on return.
     * Cancel, any other button and dismissing the dialog clear the pending request.
     */
    private void requestWriteSettings(final int requestCode, final int positionArg) {
        pendingType = requestCode;
        pendingItemId = positionArg;

        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Send the user to Android Settings, where they can grant the permission
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings page for this app itself.
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogClickListener,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingType = -1;
                    pendingItemId = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so it
        // counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument.
		// Dismissing the dialog goes to the cancel listener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * This is the second step of the set-sound flow. If storage write is already granted, the
	 * sound is set at once. Otherwise the permission is requested, after an explanation dialog
	 * when Android says a rationale should be shown. The answer comes back in
	 * onRequestPermissionsResult with the same code.
	 */
	private void handleStoragePermission(final int requestCode, final int positionArg) {
		pendingType = requestCode;
		pendingItemId = positionArg;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain why we need the permission before asking for it
				final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses pendingType, which still holds requestCode here because
								// only the cancel paths reset it.
								ActivityCompat.requestPermissions(Audio41227.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingItemId = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// When the permission is already granted, the request code maps straight to a
				// RingtoneManager type, and the pending request is cleared right after.
				case PERMISSION_REQUEST_RINGTONE:
					setRingtone(positionArg, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_NOTIFICATION:
					setRingtone(positionArg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_ALARM:
					setRingtone(positionArg, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingItemId = -1;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Legacy managed dialogs: the activity builds each id once and reuses it through
		// onPrepareDialog until removeDialog discards it.
		Dialog result;
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
				gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the fetch and removes the dialog, so the next
				// request builds a fresh one. With no task running, the listener does nothing.
				gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				result = gettingTrackInfoDialog;
				break;
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so that onPrepareDialog and
				// onSaveInstanceState can reach its fields and its scroll view.
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							showingTrackInfo = false; // Just close the dialog
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false; // Just close the dialog
						}
					})
					.create();
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Called before each showDialog. For the info dialog it copies the track fields into the
		// views; for the progress dialog it starts the fetch that later leads to showTrackInfo.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Leaves the dialog as it is when it is not flagged as showing or its view is
				// missing.
				if (!showingTrackInfo || trackInfoView == null) return;
				TextView tv;

				// Set Title field
				if ((tv = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
					// The title row always shows, with a placeholder when the title is empty. The
					// rows below hide their heading, line and text views when their value is null
					// or empty.
					if (trackTitle == null || trackTitle.length() == 0) {
						tv.setText(getString(R.string.track_has_no_title));
					} else {
						tv.setText(trackTitle);
					}
				}

				// Set Artist field
				View view;
				// Example: with trackArtist "" (as setTrackInfo leaves it), artist_heading,
				// artist_line and artist_text all become GONE.
				final boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
				if ((view = trackInfoView.findViewById(R.id.artist_heading)) != null) {
					view.setVisibility(haveArtist ? View.VISIBLE : View.GONE);
				}
				if ((view = trackInfoView.findViewById(R.id.artist_line)) != null) {
					view.setVisibility(haveArtist ? View.VISIBLE : View.GONE);
				}
				if ((tv = (TextView) trackInfoView.findViewById(R.id.artist_text)) != null) {
					if (haveArtist) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				// Set Album field
				final boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				if ((view = trackInfoView.findViewById(R.id.album_heading)) != null) {
					view.setVisibility(haveAlbum ? View.VISIBLE : View.GONE);
				}
				if ((view = trackInfoView.findViewById(R.id.album_line)) != null) {
					view.setVisibility(haveAlbum ? View.VISIBLE : View.GONE);
				}
				if ((tv = (TextView) trackInfoView.findViewById(R.id.album_text)) != null) {
					if (haveAlbum) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				// Set Year field
				final boolean haveYear = (trackYear != null && trackYear.length() > 0);
				if ((view = trackInfoView.findViewById(R.id.year_heading)) != null) {
					view.setVisibility(haveYear ? View.VISIBLE : View.GONE);
				}
				if ((view = trackInfoView.findViewById(R.id.year_line)) != null) {
					view.setVisibility(haveYear ? View.VISIBLE : View.GONE);
				}
				if ((tv = (TextView) trackInfoView.findViewById(R.id.year_text)) != null) {
					if (haveYear) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				// Set Shoutcast field
				final boolean haveShoutcast = (trackShoutcast != null && trackShoutcast.length() > 0);
				if ((view = trackInfoView.findViewById(R.id.shoutcast_heading)) != null) {
					view.setVisibility(haveShoutcast ? View.VISIBLE : View.GONE);
				}
				if ((view = trackInfoView.findViewById(R.id.shoutcast_line)) != null) {
					view.setVisibility(haveShoutcast ? View.VISIBLE : View.GONE);
				}
				if ((tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text)) != null) {
					if (haveShoutcast) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				// Set Description field
				final boolean haveDescription = (trackDescription != null && trackDescription.length() > 0);
				if ((view = trackInfoView.findViewById(R.id.description_heading)) != null) {
					view.setVisibility(haveDescription ? View.VISIBLE : View.GONE);
				}
				if ((view = trackInfoView.findViewById(R.id.description_line)) != null) {
					view.setVisibility(haveDescription ? View.VISIBLE : View.GONE);
				}
				if ((tv = (TextView) trackInfoView.findViewById(R.id.description_text)) != null) {
					if (haveDescription) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						// Scroll to saved position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Wait until the view is laid out before scrolling
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					} else {
						tv.setVisibility(View.GONE);
					}
				}
				break;
			// Starts a task that gets the track info; its callback then shows the "Track Info" dialog.
			case DIALOG_GETTING_TRACK_INFO:
				// The item is captured locally; the fetch callbacks work on this reference even
				// after pendingItem is cleared.
				final AudioItem currentItemOfInterest = pendingItem;
				// Nothing to look up. The dialog is removed with a toast in a later message, because
				// this runs while that same dialog is being prepared.
				if (currentItemOfInterest == null) {
					if (handler != null) {
						handler.post(new Audio41227InfoErrorRunnable(this));
					}
					Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
					return;
				}

				// A live stream is looked up only when its URL differs from lastBad7Html. A match
				// skips the fetch and shows the dialog with empty metadata.
				if (currentItemOfInterest.type.isLiveStream()) {
					if (isNewHtml(currentItemOfInterest.uri)) {
						// Stream: fetch the stream metadata
						pendingItem = currentItemOfInterest;
						// The callback gets the item along with the task's result. infoTask keeps
						// the task so it can be cancelled.
						final MetadataFetchTask task = new MetadataFetchTask(new Audio41227MetadataTaskCallback(this, currentItemOfInterest));
						infoTask = task;
						task.execute(new String[] { currentItemOfInterest.uri });
					} else {
						showTrackInfo(currentItemOfInterest, StreamMetadata.empty());
					}
				} else {
					// Local asset or remote file
					pendingItem = currentItemOfInterest;
					// The listener carries the item so the result is shown for it. Asset tracks
					// are opened from the app's assets, inside the playlist's folder; other tracks
					// are fetched by URI with RemoteFetchTask.
					final Audio41227MetadataListener listener = new Audio41227MetadataListener(this, currentItemOfInterest);
					if (currentItemOfInterest.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						infoTask = task;
						try {
							final String fileName = currentItemOfInterest.uri;
							final String subfolder = currentPlaylist != null ? currentPlaylist.folder : null;
							// Example: folder "Audio41227" and uri "a.mp3" give
							// "Audio41227/a.mp3". A null or empty folder uses the uri alone.
							final String path = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							// When openFd fails, the pending state is cleared and the asset error
							// runnable is posted to the handler instead of being run inside this
							// preparation.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio41227AssetErrorRunnable(this, currentItemOfInterest));
							}
						}
					} else {
						final RemoteFetchTask task = new RemoteFetchTask(listener);
						infoTask = task;
						task.execute(new String[] { currentItemOfInterest.uri });
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write-settings screen: if the grant is now present and a request is
		// still pending, the storage step continues. Otherwise the request is dropped. resultCode
		// is not consulted; the grant is checked directly with canWriteSettings.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingItemId != -1) {
						handleStoragePermission(pendingType, pendingItemId);
					}
				} else {
					pendingType = -1;
					pendingItemId = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Callback for the metadata tasks. It clears the fetch state at once, then on the handler
	 * swaps the progress dialog for the info dialog. The analytics label depends on whether
	 * isNewHtml is true for the item's URL.
	 */
	void showTrackInfo(final AudioItem currentItemOfInterest, final StreamMetadata metaData) {
		infoTask = null;
		pendingItem = null;
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				setTrackInfo(currentItemOfInterest, metaData);
				// A fresh dialog starts at the top; only a restored one uses a saved offset.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				if (isNewHtml(currentItemOfInterest.uri)) {
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				} else {
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}
		});
	}

	// Fills the track info fields from the item and its stream metadata
	private void setTrackInfo(final AudioItem currentItemOfInterest, final StreamMetadata metaData) {
		// StreamMetadata.empty() is compared by identity, and any other non-null value counts as
		// real metadata. Example: item title "Live" with song title "Song" gives "Live", two line
		// separators, then "Song". trackShoutcast lists status, listeners, peak, maximum and
		// bitrate, one per line.
		if (metaData != null && metaData != StreamMetadata.empty()) {
			final String newLine = System.getProperty("line.separator");
			if (metaData.getSongTitle().length() > 0) {
				trackTitle = currentItemOfInterest.title + newLine + newLine + metaData.getSongTitle();
			} else {
				trackTitle = currentItemOfInterest.title;
			}
			// A status of 0 reads as offline; any other value reads as online.
			trackShoutcast =
				getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners)) + newLine +
				getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners)) + newLine +
				getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners)) + newLine +
				getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate));
		} else {
			trackTitle = currentItemOfInterest.title;
			trackShoutcast = "";
		}
		// Artist, album and year are emptied on every call, so the dialog hides those rows; the
		// description comes straight from the item.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = currentItemOfInterest.description;
	}

	/**
	 * Determine if we are showing new HTML
	 *
	 * @param s The new HTML to check, or null, if none
	 * @return True, if the new HTML should be examined; false, if it has already been examined
	 */
	private boolean isNewHtml(final String url) {
		// False for null and for the URL held in lastBad7Html; true for any other URL.
		return url != null && !url.equals(lastBad7Html);
	}

	// Audio Service Connection
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder exposes the service through serviceRef. The null checks below allow for
			// get() returning null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateUi();
			// A paused service on our playlist starts the time blinking, the same as the Paused
			// broadcast does.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (currentPlaylist != null && audioService != null) {
				// Use the service's playlist if it is the same as ours, otherwise give the service ours if it has none
				final Playlist alternatePlaylist = audioService.getPlaylist();
				// A service with no tracks takes our playlist. A matching one replaces ours, so
				// both sides then share the service's object and its current index. A different
				// non-empty playlist is left alone.
				if (alternatePlaylist == null || alternatePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (currentPlaylist.matches(alternatePlaylist)) {
					currentPlaylist = alternatePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(alternatePlaylist);
					}
				}
				// mayAutoPlay means the service is stopped, or paused on another playlist.
				// Example: autoPlayTrack=2 while the service is playing our playlist starts
				// nothing, yet both requests are cleared.
				final boolean mayAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (mayAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
			// The shuffle and repeat icons follow the stored modes, not the service's.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			// Android calls this when the connection is lost, not on unbindService; audioService
			// keeps its value.
			serviceBound = false;
		}
	};

	/**
	 * ServiceConnection that manages binding/unbinding of the cache service
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect, the cache service switches to audio_cache.dat and then merges
			// Audio41227_cache.dat. cacheBound lets onStop unbind later.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio41227_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * BroadcastReceiver for Audio Cache Service events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * BroadcastReceiver class that handles events broadcast by Audio Service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing our playlist, so state from
			// another playlist does not change these controls.
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				final String serializedState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
				// the sender has to supply a valid name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(serializedState);
				switch (playbackState) {
					// Preparing shows the pause button, stops blinking, and resets the seek bar
					// and time to zero while the track loads.
					case Preparing:
						// Set track title
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped blanks a real title but keeps the no_track text, and resets the seek
					// bar and time.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;
					default:
						break;
				}
				// After any state change, the list is redrawn so the adapter can show the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar's maximum comes from getDuration in updateUi, and the position
					// uses the same scale; TimeFormatter turns it into the label text.
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text is blanked while the service is
				// stopped and a real title is showing.
				if (s == null || s.length() == 0) {
					s = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						s = "";
					}
				}
				setTrackTitle(s);
			} else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is excluded before the ERROR test, so only ERROR reaches this
				// branch. A null message leaves the title unchanged.
				final String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The spinner is an action view on the refresh item. If the menu does not exist yet, the
	 * request is remembered and replayed in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true; // start once the menu has been created
		}
	}

	private void stopRefreshAnimation() {
		// Also clears a spinner request that was waiting for the menu.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * When the service plays our playlist, this sets the seek bar range, the position, both times
	 * and the title, and starts progressUpdater if playing. Otherwise it shows the idle state with
	 * no_track. It fetches seekBar again each time, which restores the field onStop cleared.
	 */
	private void updateUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when its view was never found or it shows the
					// placeholder, so a status or error message already on screen stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position or duration of -1 is treated as unknown and shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// Update total time
					final int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the one-second update loop; progressUpdater keeps rescheduling
						// itself while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags count. They seek the service only when it plays our playlist,
				// but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				    @Override
				    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				        if (fromUser && audioService != null) {
				        	// Only seek if our playlist is the one being played
				        	if (isPlayingCurrentPlaylist()) {
				        		audioService.seekTo(progress);
				        	}
				            setCurrentTime(TimeFormatter.format(progress));
				        }
					}

				    @Override
					public void onStartTrackingTouch(SeekBar bar) {}

				    @Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved PLAYLIST_FILENAME, no older than maxAge ms.
	 * PLAYLIST_LOADED brings the playlist, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void requestPlaylistLoad(final long maxAge) {
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.action.LOAD", null, this, Audio41227_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Requests saving the current playlist.
	 */
	private void savePlaylist() {
		// The playlist to save is handed over through the manager's static slot, next to the SAVE
		// intent. PLAYLIST_SAVED is filtered for but leads to no action in the receiver.
		final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.action.SAVE", null, this, Audio41227_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio41227_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	/**
	 * Pause shows only when the argument is true and the service plays our playlist; in all other
	 * cases Play shows. Both buttons are looked up lazily if onCreate found none.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		// Toggle the Play and Pause buttons, depending on the state we're in
		final boolean isPlayingExpandedPlaylist = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingExpandedPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingExpandedPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
	 * other value reset the drawable and tint it with the inactive color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch(newMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive color, ONE_TRACK shows the
	 * repeat-one icon in the active color, and ALL_TRACKS shows the plain icon in the active
	 * color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode newMode) {
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(newMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The primary-color filter set next is replaced by the SRC_IN filter right
					// after it, so the active color is what shows.
					int repeatColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					repeatButton.setColorFilter(repeatColor);
					repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Null or empty text is ignored. A single Toast is created on first use and reused, so a quick
	 * second announcement replaces the first one's text.
	 */
	private void showToast(String toastStr) {
	  if (toastStr == null || toastStr.length() == 0) return;
	  if (toast == null) {
	    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	  }
	  if (toast != null) {
		  toast.setText(toastStr);
		  toast.show();
	  }
	}

	private void setTotalTime(final String text) {
	  if (totalTimeView == null) {
		  totalTimeView = (TextView) findViewById(R.id.time_total);
	  }
	  if (totalTimeView != null) {
	    totalTimeView.setText(text);
	  }
	}

	// Current time (text view to the left of the seek bar)
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText changes even when no view is found yet; onSaveInstanceState saves it, and
	 * updateUi and the receiver compare it with no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
	  if (trackTitleView == null) {
		  trackTitleView = (TextView) findViewById(R.id.track_title);
	  }
	  if (trackTitleView != null) {
	    trackTitleView.setText(text);
	  }
	}

	// Stops blinking the current time and leaves it visible
	private void stopBlink() {
		// This acts only once currentTimeView has been looked up. The label is made visible so it
		// does not stay hidden partway through a blink.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Starts blinking the current time
	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private boolean cachedFileExists(final String path) {
		// Turns the cache item's file name into a path through the bound service. It is false
		// without a binding or for a null or empty name.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	// Brings the newly loaded playlist in line with the one the AudioService plays, then hands it to the service
	private void syncServicePlaylist(final Playlist playlist) {
		// If the service plays a playlist that does not match currentPlaylist but does match the
		// new one, the new list's current index is set to the service's track. It takes the
		// service's own index if that still points at the service's current item, then an item
		// lookup, then a URI lookup. If the service plays an unrelated list, the method returns
		// without handing anything over.
		if (audioService != null && playlist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) currentPlaylist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					// Example: the service's index 4 no longer holds its current item X, and the
					// new list has X at 6. indexOf finds 6, and it becomes current; a miss on both
					// lookups leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// playlist.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIcons() {
		// Both icons follow the persisted modes.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	// Blink timer to toggle time indicator view on/off
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label's visibility, and BlinkTimer supplies the timing.
			// stopBlink makes the label visible again.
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

	/**
	 * Polls the service once a second while it plays. It stops when the service or seekBar is gone
	 * or playback has stopped, and updateUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;

			int position = audioService.getPosition();

			// A -1 position is shown as 0:00, and the seek bar clamps the -1 progress to its
			// minimum.
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L); // once per second
			}
		}
	};

	/**
	 * Applies playlists the manager has finished loading or expanding. Both paths keep the stored
	 * repeat and shuffle modes, sync with the service, refresh the list and icons, and give the
	 * new playlist to the service if the service had none or had a match for the old one. A load
	 * is also saved back, and NOT_LOADED falls back to expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before currentPlaylist is replaced, because the match has to be made
				// against the old playlist.
				final boolean sameAudioServicePlaylist = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist) : false);
				// The modes are read from preferences before the swap, so the new playlist takes
				// the user's stored choice rather than its own.
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				final Playlist theCurrentPlaylist = Audio41227_PlaylistManager.getCurrentPlaylist();
                if (theCurrentPlaylist != null) {
					currentPlaylist = theCurrentPlaylist;
					currentPlaylist.repeatMode = oldRepeatMode;
					currentPlaylist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateModeIcons();
					savePlaylist();
					if (sameAudioServicePlaylist) {
						// sameAudioServicePlaylist is true only when a service is bound, so
						// audioService is not null here.
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is usable, the lists are rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean sameAudioServicePlaylist = (audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist) : false);
				final Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				final Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				final Playlist theCurrentPlaylist = Audio41227_PlaylistManager.getCurrentPlaylist();
                if (theCurrentPlaylist != null) {
					currentPlaylist = theCurrentPlaylist;
					currentPlaylist.repeatMode = oldRepeatMode;
					currentPlaylist.shuffleMode = oldShuffleMode;
					syncServicePlaylist(currentPlaylist);
					updateAdapter();
					updateModeIcons();
					if (sameAudioServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager had no playlist to give.
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dalvitix.dev22.hindiaudiobible.Audio41227.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is parsed with valueOf, so it must be a PlaylistStatus name.
				// Only ERROR_EXPANDING has an effect, stopping the spinner.
				final String value = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (value == null) return;
				final PlaylistStatus status = PlaylistStatus.valueOf(value);
				switch (status) {
					case ERROR_SAVING:
						return;
					case ERROR_LOADING:
						return;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private boolean hasPhoneService() {
		// True for any phone type other than NONE, and also when no TelephonyManager is returned,
		// so only a device that reports no phone radio counts as lacking one.
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRingtone(final int position, final int type) {
		// The checks run in order: external storage mounted, a playlist, a valid position with an
		// item, not a live stream, and, for ringtones, a phone radio. Each failure shows its own
		// toast. On success, SetRingtoneService receives the item, the playlist folder and the
		// type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist != null) {
				final AudioItem audioItem;
				if (currentPlaylist.isValidIndex(position)) {
					audioItem = currentPlaylist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds may still be set on a device without a phone
					// radio; only the ringtone type is refused.
					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
	}

	private String typeName(final int type) {
		// TYPE_ALARM is handled outside the switch. RINGTONE and NOTIFICATION map to their
		// strings, and any other value throws IllegalArgumentException, so callers must pass one
		// of those three types.
		if (type != RingtoneManager.TYPE_ALARM) {
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(R.string.alarm_sound);
	}

	private String describeItem(AudioItem item) {
		// Example: title "Song", no artist, album "A", year "Y" gives "Song (A, Y)", and a remote
		// item then gets a space and its URI. With no title the URI alone is used. With neither,
		// the listening_to string is formatted with an empty string.
		String s = "";
		if (item != null) {
			// Title followed by the artist, album and year that are known
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album and year is
				// non-empty; the present ones are joined with commas.
				if (hasArtist || hasAlbum || hasYear) {
					String text = title + " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					title = text + ")";
				}
				// Remote items also get their URL appended
				s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			} else {
				// Without a title, use the URL if there is one
				final String url = item.uri;
				if (url != null && url.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, s);
	}

	@Override
	public void onClick(View view) {
		// A null view is ignored. Otherwise the view id picks the action.
		int id;
		if (view == null) {
			return;
		} else {
			id = view.getId();
		}
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play sends our playlist's current index, or 0 when there is no playlist.
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", ((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(intent);
				eventPrefix();
				getString(R.string.Audio41227_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio41227");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Prev and next go to the service only when it plays our playlist. Otherwise they just
			// move our playlist's cursor and redraw the list, or show a toast when there is no
			// playlist.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (currentPlaylist != null) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and announces the result. Any non-sequential
			// mode switches back to SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
			// each step.
			switch(repeatMode) {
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
	}

	/**
	 * Empty body without a super call, so nothing runs when the user leaves the activity.
	 */
	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Task that brings the cache states of the playlist's items in line with the files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reaches the activity's playlist, services and list through this field rather
		 * than the enclosing instance.
		 */
		Audio41227 activity;

		@Override
		protected final void onPostExecute(final Object result) {
			// Runs on the main thread. It redraws the list only if the background pass reported a
			// change and the task was not cancelled.
			final Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Walks the playlist and brings each ready cache record in line with the files. A
			// cached flag is cleared when caching is off or the file is missing. A DOWNLOADED item
			// gets the flag if its file exists, and goes back to NONE otherwise. The loop checks
			// isCancelled on every pass.
			boolean changed = false;
			if (activity.currentPlaylist != null && activity.cacheService != null) {
				final boolean storageAvailable = CacheSettings.isCacheEnabled();
				final boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					final AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						final String url = audioItem.uri;
						final boolean isPlayingItem = audioItem.isSameAs(playingItem);
						// With a bound player this branch also starts queued downloads when
						// auto-download is allowed, and marks a PLAYING or STREAMING record as
						// STOPPED when it is not the item being played.
						if (activity.cacheService.isReady(url)) {
							final CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.cached) {
								if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
									activity.cacheService.setFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
									activity.cacheService.setFlag(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// The state checked here is the one read before the flag updates
							// above.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.cacheService.download(audioItem.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The playing item's state follows the player whether or not its cache
						// record is ready: STREAMING or PLAYING while playing, PAUSED when paused.
						// A player in any other state leaves it unchanged.
						if (samePlaylist && isPlayingItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							changed = true;
						}
					}
				} else {
					// Without a bound player, only the flag and file reconciliation runs.
					final int size = activity.currentPlaylist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						final AudioItem audioItem = activity.currentPlaylist.getItem(i);
						if (audioItem != null) {
							final String url = audioItem.uri;
							if (activity.cacheService.isReady(url)) {
								final CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {}
	}
}
