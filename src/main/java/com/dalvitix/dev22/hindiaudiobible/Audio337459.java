/*
 * Shows one audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a bound AudioCacheService for downloads, cache flags and saved progress. A plain playlist
 * is built at once from array resources. An expandable one is loaded, expanded or saved by
 * Audio337459_PlaylistManager, which hands the result back through its static current-playlist
 * slot and local broadcasts that PlaylistManagerReceiver handles. Services are bound and receivers
 * registered in onStart and released in onStop, so most methods check the service references for
 * null first. The seek bar, times, title and play/pause buttons follow service state through
 * broadcasts and a one-second polling runnable. Context menu actions open track info dialogs, set
 * ringtone, notification or alarm sounds after permission steps, share, download and reset
 * progress.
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

public class Audio337459 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation, and other methods compare it with the no_track string to decide whether a
	 * new title may replace it.
	 */
	private String statusText;

	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can still
	 * hold a service after onStop has unbound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Becomes true only in cacheConnection.onServiceConnected. onStop and onServiceDisconnected
	 * set it back to false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * onStop cancels it and clears it when it is set.
	 */
	private CacheRefreshTask cacheRefreshTask;


	/**
	 * Background colour given to the controls layout by applyToolbarColors, except when that
	 * colour is -1.
	 */
	private int controlsColor;

	//track info
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog. onSaveInstanceState saves it, onPrepareDialog
	 * applies it again, and showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track info strings below are filled by showTrackInfo, saved across recreation and shown
	 * by onPrepareDialog. A null or empty string hides its section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog is fetching. onPrepareDialog reads it to start the
	 * fetch. When it comes back from saved state, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Fetch started by onPrepareDialog. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI that isNewMetadata compares against; saved across recreation. Being volatile, a write
	 * made on one thread is seen by reads on any other.
	 */
	volatile String lastBad7Html;

	//playlist autoupdate
	private boolean playlistExpandable;
	/**
	 * When true, updateAdapter or the service connection starts track 0 once both the playlist and
	 * the service are ready. Each of those paths then sets it back to false.
	 */
	private boolean playFirstTrack;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	//recyclerview
	protected RecyclerView recyclerView;
	/**
	 * savePlaylistPosition uses it to store the first fully visible row, and updateAdapter uses it
	 * to scroll back to that row.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Starts at -1. The share paths pass it to LabelFormatter.getLabel when they have no other
	 * text to share.
	 */
	int nowPlayingIndex = -1;
	/**
	 * Null until the options menu is created, and null whenever the refresh action has been
	 * removed from the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed. onCreateOptionsMenu
	 * checks it and starts the spinner.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;

	//current Playlist
	private Playlist currentPlaylist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheListener;

	//player progress
	private SeekBar seekBar;
	/**
	 * The setters fill these views lazily with findViewById when they are null.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * onStop and playTrack set this to null, so the next setTrackTitle looks it up again.
	 * updateProgressUi reads that null as a sign that the title should be refreshed.
	 */
	private TextView trackTitleView;

	/**
	 * setPlayButtonsVisible shows only one of these two buttons at a time.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private static boolean enabled = true;
	/**
	 * Sound request and playlist index waiting on a permission dialog or the system write-settings
	 * screen. They go back to REQUEST_NONE and -1 once the request finishes, is refused or is
	 * cancelled.
	 */
	private int pendingRequestCode = REQUEST_NONE;
	private int pendingItemId = -1;
	private static final int REQUEST_NONE = -1;
	/**
	 * These codes double as permission request codes, so onRequestPermissionsResult can tell which
	 * sound type to set.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen. Its result arrives in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ids of the managed dialogs, passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	// context menu groups
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_PLAY_AFTER_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DELETE = 19;


	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
	 * when both the service and the playlist are present, and then reset to -1.
	 */
	private int autoPlayTrack = -1;


	/**
	 * One toast reused by showToast, so a new message replaces the text on screen.
	 */
	private Toast toast = null;
	/**
	 * Static, so all instances of this activity share one helper.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
	/**
	 * Placeholder colours until applyColors runs at the end of onCreate and replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * True while the track info dialog is up. Both ways of closing the dialog clear it, and when
	 * it comes back from saved state, onCreate loads the playlist with a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * bindingRequested stops a second bindService call while a connection is still pending. onStop
	 * clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	/**
	 * These flags decide which context menu entries exist. With the three sound flags false, only
	 * track info and share are added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Keeps the share action always shown in the toolbar, with its icon.
	 */
	private boolean showShareAction = true;

	/**
	 * Flips on every blink tick. It decides whether that tick shows or hides the current time.
	 */
	private boolean blinkOn = false;
	/**
	 * Flashes the current time while paused by switching its visibility on each tick. startBlink
	 * and stopBlink control it, and ticks do nothing until currentTimeView has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Built on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper. The track info callbacks use it to reach dialog code from task results.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate, or -1 when there is no display.
	 */
	private int rotation = -1;


	@Override
	protected final boolean isHelperEnabled()
	{
		// Delegates to the shared static helper with the key "none".
		return activityHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitle()
	{
		return getString(R.string.Audio337459_activity_title);
	}

	@Override
	protected final void setContentLayout()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected final String getActivityType()
	{
		return "Audio";
	}

	/**
	 * Inflates the controls, wires the buttons, restores saved state and then obtains the playlist
	 * in one of three ways: load or expand through the manager service, build it directly, or wait
	 * for a load already in progress. Colours are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		boolean restoredStateIsPlaying = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio337459_activity_title);

		// The controls come from a ViewStub. Setting the inflated id to NO_ID keeps the id of the
		// inflated layout's root instead of giving it the stub's id.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);

			View view = controlsStub.inflate();
			// A failed inflation hides the stub so it takes no space.
			if (view == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Each button is checked for null, so layouts that leave out some controls still work.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restores what onSaveInstanceState wrote. Keys that are missing give null, false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending track-info item means a fetch was running when the state was saved. That
			// later forces a fresh playlist load.
			if (gettingTrackInfoItem != null)
				restoredStateIsPlaying = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title back on screen at once, before the service reconnects.
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");


			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The AutoPlayTrack extra selects a track to start once the service connects; -1 means
			// none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;
		// While the manager service is not busy, an expandable playlist is loaded from saved JSON
		// and anything else is built directly. When the track info dialog or its fetch is being
		// restored, the max age is 0; otherwise it is 86,400,000 ms, which is 24 hours.
		if (!Audio337459_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337459_track_types, R.array.Audio337459_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				long maxAge;
				if (showingTrackInfo || restoredStateIsPlaying)
				{
					maxAge = 0L;
				}
				else
				{
					maxAge = 86400000L;
				}
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist comes straight from the array resources, with the
				// shuffle and repeat modes stored in preferences and the class name as its id. It
				// goes to the adapter at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio337459/playlist_351960_214224_337459";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio337459_track_files,
						R.array.Audio337459_track_titles,
						R.array.Audio337459_track_descriptions,
						R.array.Audio337459_track_types);
				tracksBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.id = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// The manager is already loading or expanding, so no new request is sent; its result
			// arrives through PlaylistManagerReceiver. Only a fresh start works out whether the
			// playlist is expandable, because a restored start already has the saved value.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio337459_track_types, R.array.Audio337459_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio337459_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		//we want to control volume using hardware buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		//show appropriate ads
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// Loads a banner into the content ad layout.
		AdManager.loadBanner(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// Passing -1 makes applyColors take the active colour from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * With -1, the active colour is the toolbar theme's foreground colour; it stays unchanged if
	 * the theme attribute resolves to 0. Any other value is used as given. The inactive colour
	 * comes from the theme relative to the active colour, or equals it when there is no theme.
	 * Transport buttons, title and times get the active tint, and the shuffle and repeat
	 * indicators the inactive one.
	 */
	private void applyColors(int controlsBackgroundColor)
	{
		if (controlsBackgroundColor == -1)
		{
			int toolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarColor != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarColor));
			}
		}
		else
		{
			activeColor = controlsBackgroundColor;
		}
		inactiveColor = activeColor;
		int toolbarColor = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarColor != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarColor), activeColor);
		}
		ImageView playActionView = (ImageView)findViewById(R.id.play);
		if (playActionView != null)
			playActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseActionView = (ImageView)findViewById(R.id.pause);
		if (pauseActionView != null)
			pauseActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(activeColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);
		ImageView prevActionView = (ImageView)findViewById(R.id.prev);
		if (prevActionView != null)
			prevActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextActionView = (ImageView)findViewById(R.id.next);
		if (nextActionView != null)
			nextActionView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleActionView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleActionView != null)
			shuffleActionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatActionView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatActionView != null)
			repeatActionView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	@Override
	protected final void applyToolbarColors(int backgroundColor, int controlsBackgroundColor)
	{
		// -1 leaves the controls background as it is. The foreground colours are applied in either
		// case.
		if (backgroundColor != -1)
		{
			controlsColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsColor);
		}
		applyColors(controlsBackgroundColor);
	}


	private static String getEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds AudioService with its START action and player type 0, unless it is already bound or a
	 * bind is pending. Also binds the cache service and registers the three local receivers, each
	 * only when it is not registered yet. The final updateProgressUi runs before either connection
	 * callback, and runs again once the player connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindingRequested)
		{
			bindingRequested = true;
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// No pending flag guards this bind; cacheServiceBound becomes true only once the
		// connection callback runs.
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Player broadcasts handled by AudioServiceReceiver: state, now-playing text,
			// position, track change and error.
			IntentFilter audioReceiverFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			audioReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			audioReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			audioReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioReceiverFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneReceiverFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			setRingtoneReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			setRingtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneReceiverFilter);
		}

		if (playlistManagerReceiver == null)
		{
			// Manager broadcasts handled by PlaylistManagerReceiver: loaded, not loaded, saved,
			// expanded and error.
			IntentFilter playlistManagerReceiverFilter = new IntentFilter(
					"com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerReceiverFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.ERROR");
			playlistManagerReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerReceiverFilter);
		}

		updateProgressUi();
	}

	@Override
	protected void onRestart()
	{
		// Runs only for expandable playlists. An EXPANDED status sends the expand request again
		// and returns. A SAVED status reloads the JSON with a 24-hour max age. Any other status
		// leaves the playlist alone.
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio337459_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				requestExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED)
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

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and playback state whenever the activity leaves the foreground.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds()
	{
		super.refreshAds();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is already saving or expanding. Then it
		// stops the cache task, unbinds both services, unregisters the receivers and forgets the
		// cached title and seek views. audioService itself is not cleared here.
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio337459_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheRefreshTask != null)
		{
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (serviceBound)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so the next onStart and updateProgressUi look these views up again.
		trackTitleView = null;
		seekBar = null;

		// Drops the spinner and any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running info fetch so its callbacks find no pending item.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;

		audioService = null;

		// Stops the blink timer before the activity goes away.
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is keeping state; onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when a fetch is pending. A missing key restores as null, which onCreate
		// reads as no fetch pending.
		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read and saved only while the dialog is showing. Otherwise
		// no offset is written and the restored value is 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);
				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The empty template playlist is published through setCurrentPlaylist before the service is
	 * started, so it is in place by the time the EXPAND intent is handled. The array resource ids
	 * tell the manager what to expand. SAVE_AFTER_EXPANDING asks it to write
	 * Audio337459_playlist.json afterwards.
	 */
	private void requestExpand()
	{
		Intent managerIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio337459_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio337459/playlist_351960_214224_337459";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio337459_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337459_track_files);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337459_track_titles);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337459_track_descriptions);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337459_track_types);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337459_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop,
		// stops it.
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time, passing this activity as context, context menu listener
	 * and item listener. Later calls only swap in the new playlist. It then scrolls to the saved
	 * listIndex (0 by default). With the service connected, it handles a pending auto-play or
	 * first-track start.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, currentPlaylist,
					R.layout.audio_list_row_audio337459);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (currentPlaylist != null)
		{
			if (audioService != null)
			{
				// Auto-play starts only if the service is stopped, or paused on some other
				// playlist. For example, with autoPlayTrack 3 and the service paused on this same
				// playlist, nothing plays and autoPlayTrack still goes back to -1, so the paused
				// track is kept.
				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(autoPlayTrack);

					autoPlayTrack = -1;
				}
				else
				{
					// Without auto-play or a first-track request there is nothing more to do, and
					// playFirstTrack is left as it is.
					if (!playFirstTrack)
						return;

					boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					{
						playTrack(0);
					}
				}
				playFirstTrack = false;
			}
		}
	}

	@Override
	public final void onItemClick(int adapterPosition)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (adapterPosition < 0)
			return;

		playTrack(adapterPosition);
		getEventName();
		getString(R.string.Audio337459_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337459");
	}

	/**
	 * Moves the playlist's current index, then fetches the item through the adapter at the same
	 * index. Only when an item exists and the service is connected does it hand the playlist to
	 * the service, reset the start position and auto-play, and send the play action with the track
	 * index. startService keeps the service running past unbinding.
	 */
	private void playTrack(int trackIndex)
	{
		if (currentPlaylist != null)
			currentPlaylist.setCurrentIndex(trackIndex);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem playItem = (adapter != null) ? adapter.getItem(trackIndex) : null;

		if (playItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent startIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				// Forces the title view to be looked up again, which also lets updateProgressUi
				// replace the title with the service's now-playing text.
				trackTitleView = null;
				// If the service has since unbound, it is bound again with the same intent and the
				// UI refreshes when it reconnects. Otherwise the UI refreshes now.
				if (!serviceBound)
				{
					bindingRequested = true;
					bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateProgressUi();
			}
		}
	}

	private SharedPreferences getPlayerPrefs()
	{
		// A named preference file holding the shuffle and repeat modes. It is separate from the
		// activity's own preferences, which hold the list position.
		SharedPreferences preferences =
				getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity",
						Context.MODE_PRIVATE);
		return preferences;
	}

	/**
	 * Applies the mode to the service and to the playlist, updates the indicator, and stores the
	 * mode's name under REPEAT_MODE with a synchronous commit. A null or empty message shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shuffling the activity's playlist happens whenever SHUFFLE is chosen. The service's playlist
	 * is shuffled only if its order differs from the activity's, so a playlist whose order already
	 * matches is not shuffled a second time. Choosing SEQUENTIAL only changes the mode and does
	 * not reorder anything.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist servicePlaylist = null;

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean isDifferentPlaylist = (currentPlaylist != null)
						? !servicePlaylist.hasSameOrder(currentPlaylist) : true;
				if (isDifferentPlaylist)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Returns the mode stored under REPEAT_MODE, or OFF by default. valueOf throws on a stored
	 * name that is not a constant and never returns null, so the fallbacks below apply only when
	 * no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
			repeatMode  = Playlist.RepeatMode.valueOf(
					preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
				repeatMode = currentPlaylist.repeatMode;
			else
			{
				if (audioService != null)
					repeatMode = audioService.getRepeatMode();
				else
					repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPrefs();
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(
					preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
				shuffleMode = currentPlaylist.shuffleMode;
			else
			{
				if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
				else
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaylistPosition()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible, for example on an empty list, and is stored as 0.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == -1)
				topIndex = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null)
				{
					// updateAdapter reads listIndex back. playerState and currentTrack are stored
					// only when a playlist exists.
					prefsEditor.putInt("listIndex",  topIndex);
					if (currentPlaylist != null)
					{
						prefsEditor.putString("playerState", currentPlaylist.playerState.name());
						prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Adds the share action as an always-shown icon, or removes it. Keeps the refresh item only
	 * when needRefreshAction is set; in that case it remembers the item and starts any spinner
	 * requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null)
			{
				MenuItem shuffleModeSubMenuItem = shuffleModeSubMenu.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeSubMenuItem != null)
					shuffleModeSubMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null)
		{
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null)
			{
				// Stays on the off entry if the switch matches no mode.
				int submenuItem = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
				case OFF:
					submenuItem = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					submenuItem = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					submenuItem = R.id.repeat_mode_all;
					break;
				}
				MenuItem repeatModeSubMenuItem = repeatModeSubMenu.findItem(submenuItem);
				if (repeatModeSubMenuItem != null)
					repeatModeSubMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that set handled to false also go to the base class. This includes both shuffle
	 * entries, which are applied here first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
		case R.id.refresh:
		{
			// The scroll position is saved before the expand so updateAdapter can return to it
			// when the new list arrives.
			savePlaylistPosition();
			requestExpand();
			getEventName();
			getString(R.string.Audio337459_activity_title);
			Analytics.trackEvent("Audio", "Refresh", "Audio337459");
			Analytics.trackEvent("Audio", "Refresh", null);
			break;
		}

		case R.id.share:
		{
			// Share text comes first from the service: its now-playing text, unless that is the
			// no_track string, followed by a space and the URI for remote items. Without a track
			// it comes from the playlist's current item. Empty text falls back to a label for
			// nowPlayingIndex.
			String shareText = "";
			if (audioService != null && audioService.hasTrack())
			{
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0)
				{
					if (!nowPlayingText.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, nowPlayingText);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				}
			}
			else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
			{
				shareText = getListeningTo(currentPlaylist.getCurrentItem());
			}
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to,
						LabelFormatter.getLabel(this, nowPlayingIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;
		}

		case R.id.repeat_mode_off:
			// Repeat changes need a playlist; without one the item goes to the base class.
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_single:
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				handled = false;
			break;

		case R.id.repeat_mode_all:
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}


	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both references exist and the activity's playlist matches the service's.
		// Many UI updates and broadcast handlers check this first.
		return (audioService != null && currentPlaylist != null)
			? currentPlaylist.matches(audioService.getPlaylist()) : false;
	}

	/**
	 * The playlist index becomes each entry's item id and the group id picks the action. Invalid
	 * indexes get no menu entries. The ringtone entry also needs a device with telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int id)
	{
		if (currentPlaylist != null)
		{
			if (currentPlaylist.isValidIndex(id))
			{
				AudioItem item = currentPlaylist.getItem(id);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(CONTEXT_MENU_TRACK_INFO, id,
							0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony())
					menu.add(CONTEXT_MENU_RINGTONE, id,
							0, R.string.audio_context_menu_ringtone);
				if (notificationAllowed)
					menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, id,
							0, R.string.audio_context_menu_notification_sound);
				if (alarmAllowed)
					menu.add(CONTEXT_MENU_ALARM_SOUND, id,
							0, R.string.audio_context_menu_alarm_sound);
				if (shareAllowed)
				{
					menu.add(CONTEXT_MENU_SHARE, id,
							0, R.string.audio_context_menu_share);

				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();

		// Items with id -1 do not belong to these entries and go straight to the base class.
		if (id == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
		case CONTEXT_MENU_TRACK_INFO:
		{
			if (currentPlaylist != null)
			{
				AudioItem itemInfo = currentPlaylist.getItem(id);
				if (itemInfo != null)
				{
					itemInfo.type.isLiveStream();

					// Must be set before showDialog, because onPrepareDialog reads it to start the
					// fetch.
					gettingTrackInfoItem = itemInfo;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}

		case CONTEXT_MENU_RINGTONE:
		{
			if (!ringtoneAllowed)
				break;
			// Setting a sound first needs WRITE_SETTINGS, then the storage permission. Without
			// WRITE_SETTINGS the request is parked and the settings screen is offered;
			// onActivityResult picks it up again.
			if (!canWriteSettings())
			{
				requestWriteSettings(REQUEST_SET_RINGTONE, id);
				break;
			}
			setSoundWithPermission(REQUEST_SET_RINGTONE, id);
			break;
		}

		case CONTEXT_MENU_NOTIFICATION_SOUND:
		{
			if (!notificationAllowed)
				break;
			if (!canWriteSettings())
			{
				requestWriteSettings(REQUEST_SET_NOTIFICATION, id);
				break;
			}
			setSoundWithPermission(REQUEST_SET_NOTIFICATION, id);
			break;
		}

		case CONTEXT_MENU_ALARM_SOUND:
			if (!alarmAllowed)
				break;
			if (!canWriteSettings())
			{
				requestWriteSettings(REQUEST_SET_ALARM, id);
				break;
			}
			setSoundWithPermission(REQUEST_SET_ALARM, id);
			break;

		case CONTEXT_MENU_SHARE:
		{
			if (!shareAllowed)
				break;
			String str = null;
			Intent shareIntent = null;
			// Shares the formatted text for the chosen item. A missing playlist or item shows a
			// toast instead and starts no activity.
			if (currentPlaylist != null)
			{
				AudioItem shareItem = currentPlaylist.getItem(id);
				if (shareItem != null)
				{
					str = getListeningTo(shareItem);
					if (str.length() == 0)
					{
						str = getString(R.string.listening_to,
								LabelFormatter.getLabel(this, nowPlayingIndex));
					}
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, str);
				}
				else
				{
					Toast toast = Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
			if (shareIntent != null)
				startActivity(shareIntent);
			break;
		}

		case CONTEXT_MENU_DELETE:
		{
			if (currentPlaylist != null)
			{
				AudioItem deleteItem = currentPlaylist.getItem(id);
				if (deleteItem != null)
				{
					// With the cache service bound the call is direct. Otherwise a DELETE intent
					// starts the service, so deletion also works while unbound.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(deleteItem.uri);
					}
					else
					{
						Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", deleteItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		}

		case CONTEXT_MENU_DOWNLOAD:
		{
			if (currentPlaylist != null)
			{
				AudioItem downloadItem = currentPlaylist.getItem(id);
				// Only downloadable items that are not live streams may be downloaded. The
				// fallback intent asks for no auto-play.
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
				{
					if (audioCacheService != null)
					{
						audioCacheService.download(downloadItem.uri);
					}
					else
					{
						Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
								downloadItem.uri);
						downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		}

		case CONTEXT_MENU_PLAY_AFTER_DOWNLOAD:
		{
			if (currentPlaylist != null)
			{
				AudioItem downloadItem = currentPlaylist.getItem(id);
				if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream())
				{
					// Each PendingIntent gets its own request code from IdGenerator.
					// PendingIntents that differ only in extras would otherwise be treated as the
					// same one and reused.
					int requestCode = IdGenerator.next();

					Playlist playlist = currentPlaylist;
					String filename = downloadItem.title;

					Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
							this, AudioService.class);
					playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
					playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
								playlist.id);
					playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
							Audio337459_PlaylistManager.getActionPrefix());
					if (filename != null && !filename.isEmpty())
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", filename);

					// The play PendingIntent also carries a second PendingIntent that sends the
					// manager's load intent for Audio337459_playlist.json.
					Intent loadIntent = Audio337459_PlaylistManager.createLoadIntent(this,
							"Audio337459_playlist.json");
					playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									IdGenerator.next(),
									loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(
							this, requestCode, playIntent, 0);

					// The play intent goes to the cache service with the download, either directly
					// or as the AUTOPLAY_INTENT extra with AUTOPLAY set. If it cannot be built, an
					// error toast is shown.
					if (autoplayIntent != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(downloadItem.uri, false, true, autoplayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent(
									"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);
							downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getEventName();
						getString(R.string.Audio337459_activity_title);
						Analytics.trackEvent("Audio", "Play", "Audio337459");
					}
					else
					{
						Toast toast = Toast.makeText(
								this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
			break;

		}

		case CONTEXT_MENU_STOP_DOWNLOAD:
			// Needs the cache service bound; with no service there is no download to cancel from
			// here.
			if (currentPlaylist != null && audioCacheService != null)
			{
				AudioItem downloadItem = currentPlaylist.getItem(id);
				if (downloadItem != null)
				{
					audioCacheService.cancelDownload(downloadItem.uri);
				}
			}
			break;

		case CONTEXT_MENU_PAUSE:
			if (audioService != null && currentPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				if (currentPlaylist.matches(servicePlaylist))
				{
					if (currentPlaylist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(),
								null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
			}
			break;

		case CONTEXT_MENU_STOP:
			if (audioService != null && currentPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (currentPlaylist.matches(servicePlaylist))
				{
					if (currentPlaylist.isCurrentIndex(id))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(),
								null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;

		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_PLAY_NOW:
			playTrack(id);
			getEventName();
			getString(R.string.Audio337459_activity_title);
			Analytics.trackEvent("Audio", "Play", "Audio337459");
			break;

		case CONTEXT_MENU_RESET:
		{
			// For the current track of the playing playlist, the service seeks to 0 and the cached
			// progress is cleared. For any other row only the cached progress is cleared, which
			// needs the cache service. The list is redrawn only when something changed.
			boolean listUpdated = false;

			if (audioService != null && currentPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isCurrentPlaylist = currentPlaylist.matches(servicePlaylist);
				if (isCurrentPlaylist && currentPlaylist.isCurrentIndex(id))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						String uri = currentPlaylist.getUri(id);
						audioCacheService.setProgress(uri, 0);
					}
					listUpdated = true;
				}
				else
				{
					if (audioCacheService != null)
					{
						String uri = currentPlaylist.getUri(id);
						audioCacheService.setProgress(uri, 0);
						listUpdated = true;
					}
				}

				if (listUpdated)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		}

		default:
			handled = false;
			break;
		}
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Records the pending request, then checks the storage permission. If it is missing, it shows
	 * the rationale or asks directly and returns; onRequestPermissionsResult finishes the job. If
	 * it is granted, it sets the sound now and clears the pending state.
	 */
	private void setSoundWithPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionRationale(message,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener reads the field rather than the parameter,
									// since this runs later from the dialog; the field still holds
									// the same code.
									ActivityCompat.requestPermissions(Audio337459.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = REQUEST_NONE;
									pendingItemId = -1;
									break;

								default:
									pendingRequestCode = REQUEST_NONE;
									pendingItemId = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								pendingRequestCode = REQUEST_NONE;
								pendingItemId = -1;
							}
						});
			}
			else
			{
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
			return;
		}

		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			setSound(itemId, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_SET_NOTIFICATION:
			setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_SET_ALARM:
			setSound(itemId, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}
		pendingRequestCode = REQUEST_NONE;
		pendingItemId = -1;
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value.
	 * Dismissing with back or a touch outside calls the cancel listener.
	 */
	private void showPermissionRationale(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults array, as happens when the request is interrupted, counts as a
		// refusal. The pending request is cleared whatever the outcome.
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = REQUEST_NONE;
		pendingItemId = -1;
	}

	private boolean hasTelephony()
	{
		// Assumes telephony when no TelephonyManager is returned. Only PHONE_TYPE_NONE, as on a
		// device without a phone radio, counts as none.
		boolean has = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
				Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				has = false;
		}
		return has;
	}

	/**
	 * Keeps the pending request and explains why the permission is needed. OK opens the system
	 * write-settings screen for this package, whose result comes back in onActivityResult. Cancel
	 * or dismissing clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingItemId = itemId;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionRationale(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent writeSettingsIntent =
									new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = REQUEST_NONE;
							pendingItemId = -1;
							break;

						default:
							pendingRequestCode = REQUEST_NONE;
							pendingItemId = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = REQUEST_NONE;
						pendingItemId = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// Before API 23, WRITE_SETTINGS is granted at install time, so the answer is always true
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
			return true;
	}

	/**
	 * Called with a fetch result. Clears the pending fetch, then posts the dialog work to the
	 * handler. There it removes the progress dialog, builds the title and stream statistics text,
	 * clears artist, album and year, takes the description, resets the scroll and shows the info
	 * dialog.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
			@Override
			public void run()
			{
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				final String newline = System.getProperty("line.separator");

				// With no metadata, or the empty instance, only the item title is shown. The
				// statistics text is empty, so its section stays hidden.
				if (metadata == null || metadata == StreamMetadata.empty())
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				else
				{
					if (metadata.getSongTitle().length() > 0)
					{
						// A song title is added after a blank line. For example, item title "A"
						// and song title "B" give "A", an empty line, then "B".
						trackInfoTitle = item.title + newline + newline +
								metadata.getSongTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}
					// Any non-zero status counts as online. Listener counts and bitrate follow,
					// one per line.
					trackInfoShoutcast = getString((metadata.status != 0)
							? R.string.metadata_status_online
							: R.string.metadata_status_offline);
					trackInfoShoutcast += newline;
					trackInfoShoutcast +=
							getString(R.string.metadata_current_listeners,
									metadata.currentListeners, metadata.uniqueListeners);
					trackInfoShoutcast += newline;
					trackInfoShoutcast += getString(
							R.string.metadata_peak_listeners, metadata.peakListeners);
					trackInfoShoutcast += newline;
					trackInfoShoutcast += getString(
							R.string.metadata_max_listeners, metadata.maxListeners);
					trackInfoShoutcast += newline;
					trackInfoShoutcast += getString(
							R.string.metadata_bitrate,
							metadata.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;

				showDialog(DIALOG_TRACK_INFO);

				// Reports whether the item's URI still differs from lastBad7Html.
				if (isNewMetadata(item.uri))
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
				}
				else
				{
					Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
				}
			}});
		}
	}

	private boolean isNewMetadata(String url)
	{
		// A null URI is never new. A null lastBad7Html makes any non-null URI new.
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * Managed dialogs are built once per id and then reused until removeDialog. The inflated info
	 * layout is kept in trackInfoView, so onPrepareDialog and onSaveInstanceState can reach its
	 * views.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater factory = LayoutInflater.from(this);
			if (factory != null)
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						// Both ways of closing the dialog clear the flag, so a later restore does
						// not reopen it.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		}

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog. The next showDialog
						// then builds and prepares a fresh one, which starts a new fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			break;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on each showDialog, so this is where the info fetch starts. Live streams fetch stream
	 * metadata only while isNewMetadata holds, and otherwise go straight to the empty result.
	 * Assets are read through a file descriptor, and anything else is fetched remotely.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem item = gettingTrackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewMetadata(item.uri))
					{
						gettingTrackInfoItem = item;
						MetadataFetchTask task = new MetadataFetchTask(
								new Audio337459MetadataTaskCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					Audio337459MetadataListener listener = new Audio337459MetadataListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try
						{
							String path = item.uri;
							// The playlist folder is put in front of asset paths. For example,
							// folder "f" and URI "x.mp3" give "f/x.mp3"; a null or empty folder
							// leaves the URI as it is.
							String prefix = currentPlaylist != null ? currentPlaylist.folder : null;
							if (prefix != null && !"".equals(prefix))
								path = prefix + "/" + path;
							AssetFileDescriptor descriptor = getAssets().openFd(path);
							task.execute(descriptor);
						}
						catch (IOException ex)
						{
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Audio337459AssetErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteFetchTask task = new RemoteFetchTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// With no item there is nothing to fetch. Removing the progress dialog, with a
				// toast, is posted so it happens after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Audio337459InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
			break;
		}

		case DIALOG_TRACK_INFO:
		{
			// Each section is shown only when its text is non-empty. The album_* views show
			// trackInfoAlbum, the year_* views trackInfoYear and the shoutcast_* views the stream
			// statistics.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.album_heading);
				View yearLine = trackInfoView.findViewById(R.id.album_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoAlbum);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.year_heading);
				View albumLine = trackInfoView.findViewById(R.id.year_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoYear);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearheading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View yearline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView yearTextview = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (yearheading != null)
						yearheading.setVisibility(View.VISIBLE);
					if (yearline != null)
						yearline.setVisibility(View.VISIBLE);
					if (yearTextview != null)
					{
						yearTextview.setText(trackInfoShoutcast);
						yearTextview.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearheading != null)
						yearheading.setVisibility(View.GONE);
					if (yearline != null)
						yearline.setVisibility(View.GONE);
					if (yearTextview != null)
						yearTextview.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, once the text's height
							// is known; scrolling before layout would have nothing to move.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// After the settings screen, a granted permission carries the parked request on to the
			// storage permission step. A refusal drops it.
			if (canWriteSettings())
			{
				if (pendingRequestCode != REQUEST_NONE && pendingItemId != -1)
				{
					setSoundWithPermission(pendingRequestCode, pendingItemId);
				}
			}
			else
			{
				pendingRequestCode = REQUEST_NONE;
				pendingItemId = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Needs mounted external storage, a valid index and an item that is not a live stream; a
	 * ringtone also needs telephony. The item, playlist folder and sound type go to
	 * SetRingtoneService. Every other case shows a toast naming the reason.
	 */
	private void setSound(int itemId, int soundType)
	{
		String message;

		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (currentPlaylist != null)
			{
				AudioItem item = null;
				if (currentPlaylist.isValidIndex(itemId))
					item = currentPlaylist.getItem(itemId);
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
							ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
									currentPlaylist.folder);
							ringtoneIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(ringtoneIntent);
						}
						else
						{
							message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						message = getString(
								R.string.unable_to_set_live_stream, getSoundName(soundType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(
							this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			message = getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType));
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	private String getSoundName(int soundType)
	{
		// Callers pass only the three RingtoneManager types; any other value throws.
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
	 * "T", artist "A", no album and year "Y" give "T (A, Y)". Remote items get a space and the URI
	 * added. With no title the URI is used alone. The result is wrapped in the listening_to
	 * string, even when it is empty.
	 */
	private String getListeningTo(AudioItem shareItem)
	{
		String shareString = "";
		if (shareItem != null)
		{
			String title = shareItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = shareItem.artist;
				String album = shareItem.album;
				String year = shareItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					shareString = title + " (";
					if (hasArtist)
					{
						shareString += artist;
						if (hasAlbum)
							shareString += ", " + album;
						if (hasYear)
							shareString += ", " + year;
					}
					else if (hasAlbum)
					{
						shareString += album;
						if (hasYear)
							shareString += ", " + year;
					}
					else if (hasYear)
					{
						shareString += year;
					}
					shareString += ")";
				}
				else
				{
					shareString = title;
				}
				if (shareItem.isRemote())
				{
					if (shareString.length() > 0)
						shareString += " ";
					shareString += shareItem.uri;
				}
			}
			else
			{
				String uri = shareItem.uri;
				if (uri != null && uri.length() > 0)
					shareString = shareItem.uri;
			}
		}

		return getString(R.string.listening_to, shareString);
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play starts the playlist's current index, or 0 when there is no playlist, and needs
			// the service to be connected.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(),
							null,
							this, audioService.getClass());
					startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
							(currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
					startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					getEventName();
					getString(R.string.Audio337459_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337459");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, prev and next go to the service.
				// Otherwise only the local index moves, and the list is redrawn so the highlight
				// follows.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prevIntent);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(nextIntent);
				}
				else if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, with a toast for each change.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Takes the service from the binder, refreshes the UI and starts blinking if this playlist is
	 * paused. A matching non-empty service playlist replaces the activity's own, so both share one
	 * instance. An empty or missing one gets the activity's playlist. Any pending auto-play or
	 * first-track start runs next, then the indicators are set from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;
			updateProgressUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			// update playlist if it changed
			if (currentPlaylist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that does not match is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (currentPlaylist.matches(servicePlaylist))
					{
						currentPlaylist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayTrack >= 0)
				{
					boolean isCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
					// Auto-play here uses the same rule as updateAdapter, and also clears
					// playFirstTrack.
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its reference.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Picks the shared cache file first, then merges in the data kept for this playlist.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio337459_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * While playing, updates the seek bar and current time once a second by posting itself again
	 * on the seek bar. The loop ends once the service is no longer playing or the seek bar is
	 * gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					// -1 means no known position. SeekBar clamps the value into its range and the
					// time shows 0:00.
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Swaps the refresh item for a progress layout. If the menu does not exist yet, the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Also cancels any deferred request.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar again on every call and returns early without one. When the service is
	 * playing this playlist, it fills in duration, position, times and title, starts polling while
	 * playing, attaches the seek listener and sets the play/pause buttons. Otherwise it resets
	 * every control to the no-track state and redraws the list.
	 */
	private void updateProgressUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);

			int seekPosition;
			int duration;
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());

				// The title is replaced only when the view is not cached, statusText is null or it
				// shows no_track. Titles or errors set from broadcasts are therefore kept.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				seekPosition = audioService.getPosition();
				if (seekPosition != -1)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				duration = audioService.getDuration();
				if (duration != -1)
					setTotalTime(TimeFormatter.format(duration));
				else
					setTotalTime("0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			}
			else
			{
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// User drags seek the service only while this playlist is playing, but the
						// time label follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							String playTime = TimeFormatter.format(progress);
							setCurrentTime(playTime);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
			boolean playing = audioService.isPlaying();
			setPlayButtonsVisible(playing);
		}
		else
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayButtonsVisible(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver answers by calling requestExpand.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent managerIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.action.LOAD",
				null, this, Audio337459_PlaylistManager.class);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
				"Audio337459_playlist.json");
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * The playlist to save goes through setCurrentPlaylist before the service starts. The SAVE
	 * intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.action.SAVE",
				null, this, Audio337459_PlaylistManager.class);
		managerIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337459_playlist.json");
		Audio337459_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(managerIntent);
	}

	private boolean isCachedFileAvailable(String filename)
	{
		// True only with the cache service bound, a non-empty name and an existing file at the
		// path the cache service gives.
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getFilePath(filename)).exists();
	}

	private void resetProgress()
	{
		// The seek bar may have been cleared by onStop, so it is looked up again.
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Brings cache entries into line with the cache settings and with current playback, on a
	 * background thread. The activity field must be set before execute, because doInBackground
	 * uses it.
	 */
	final class CacheRefreshTask extends AsyncTask<Object, String, Boolean>
	{
		Audio337459 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			boolean changed = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null)
			{
				// keepOffline decides whether downloaded files stay flagged as cached. queue
				// decides whether queued entries are downloaded now.
				boolean keepOffline = CacheSettings.isCacheEnabled();
				boolean queue = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());

					// AudioItem.empty() stands in when another playlist is playing, so no item
					// counts as now playing.
					AudioItem nowPlayingItem = isCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.currentPlaylist.size();
					for (int i = 0; i < itemCount && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
							if (activity.audioCacheService.isReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached flag is cleared when offline keeping is off or the file
								// is gone. A DOWNLOADED entry that is not yet flagged becomes
								// cached if allowed, and otherwise goes back to NONE.
								if (cacheItem.cached)
								{
									if (!(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)))
									{
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued entries that can be downloaded and are not live streams
								// are downloaded when auto-download is on. PLAYING or STREAMING
								// entries that are not the item now playing are marked STOPPED.
								if (queue && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isNowPlayingItem))
								{
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The item now playing gets STREAMING, PLAYING or PAUSED from the
							// service. A stopped service changes nothing for it and is not counted
							// as a change.
							if (isCurrentPlaylist && isNowPlayingItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else if (activity.audioService.isPaused())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the player service only the cached flags are brought into line.
					int itemCount = activity.currentPlaylist.size();
					for (int i = 0; i < itemCount && (!isCancelled()); i++)
					{
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.audioCacheService.isReady(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached)
								{
									if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))
										continue;
									activity.audioCacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFlag(uri, true);
									else
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// The list is redrawn only when an entry changed and the task was not cancelled.
			if (!isCancelled() && changed.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	/**
	 * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
	 * is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String title;

			String action = intent.getAction();
			if ((!isPlayingCurrentPlaylist()))
				return;
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on a missing
				// or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						resetProgress();
						setPlayButtonsVisible(false);
						stopBlink();
						// On stop, the title is blanked unless it already shows no_track.
						if (statusText != null)
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						break;

					case Playing:
						// updateProgressUi restarts the one-second polling.
						updateProgressUi();
						setPlayButtonsVisible(true);
						stopBlink();
						break;

					case Paused:
						setPlayButtonsVisible(false);
						startBlink();
						break;

					case Preparing:
						if (audioService != null)
						{
							title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						setPlayButtonsVisible(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Redraws the list after every state change so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as 0.
					int seekPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				title = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, new text blanks the
				// title unless no_track is already showing.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				// Errors are shown in the title slot; a null message changes nothing.
				if (error != null)
					setTrackTitle(error);
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	/**
	 * Turns manager broadcasts into playlist updates. The new playlist is read from the manager's
	 * static slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			boolean serviceIsCurrentPlaylist;
			Playlist servicePlaylist;

			String action = intent.getAction();
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decides whether the service is on the old playlist, or has none, before
				// currentPlaylist is replaced. If so, the service is given the new one.
				serviceIsCurrentPlaylist = true;
				if (audioService == null)
					serviceIsCurrentPlaylist = false;
				else
				{
					servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(currentPlaylist))
						serviceIsCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio337459_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;

					// The new playlist takes the modes stored in preferences, overriding whatever
					// it was saved with.
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					synchronizePlaylist(currentPlaylist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// A loaded playlist is saved again. The expanded case below skips this,
					// because requestExpand already asks the manager to save after expanding.
					savePlaylist();

					if (serviceIsCurrentPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

					updateProgressUi();
					if (audioService != null)
					{
						if (isPlayingCurrentPlaylist() &&
								audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlink();
						}
					}
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				requestExpand();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				serviceIsCurrentPlaylist = true;
				if (audioService == null)
					serviceIsCurrentPlaylist = false;
				else
				{
					servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.matches(currentPlaylist))
						serviceIsCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio337459_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					currentPlaylist = newPlaylist;

					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					synchronizePlaylist(currentPlaylist);

					updateAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (serviceIsCurrentPlaylist)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}

				}
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.dalvitix.dev22.hindiaudiobible.Audio337459.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// STATUS names a PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner.
				String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_SAVING:
						break;
					default:
					}
				}
			}
		}

		/**
		 * Hands newPlaylist to the service and resets its start position. It returns early only
		 * when the service's playlist matches neither the current nor the new playlist. A matching
		 * service playlist copies its player state across.
		 */
		private void synchronizePlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepare();
					if (!servicePlaylist.matches((Object) currentPlaylist))
					{
						if (!servicePlaylist.matches(newPlaylist))
							return;

						// The service's current index is kept unless it is -1 or points at an item
						// other than the one now playing. In that case the item is searched for in
						// newPlaylist, first as an item and then by URI. For example, if it is
						// found at 6, the new current index becomes 6; -1 leaves the index
						// unchanged.
						int fileIndex = servicePlaylist.getCurrentIndex();
						if (fileIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(fileIndex),
								audioService.getCurrentItem()))
						{
							AudioItem nowPlayingItem = audioService.getCurrentItem();
							if (nowPlayingItem != null)
							{
								fileIndex = newPlaylist.indexOf(nowPlayingItem);
								if (fileIndex == -1)
									fileIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
							else
								fileIndex = -1;
						}

						// store the new current index
						if (newPlaylist.isValidIndex(fileIndex))
							newPlaylist.setCurrentIndex(fileIndex);
					}
					newPlaylist.playerState = audioService.getState();
				}

				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * The argument means "playing". Pause is shown only when the argument is true and the service
	 * is playing this playlist; otherwise play is shown. For example, true while another playlist
	 * plays still shows play.
	 */
	private void setPlayButtonsVisible(boolean visible)
	{
		boolean showPlay = visible && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPlay)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPlay)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the active colour. Any other mode
	 * resets the icon and tints it with the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleModeImageView = (ImageButton)findViewById(
				R.id.indicator_shuffle);
		if (shuffleModeImageView != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleModeImageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				shuffleModeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				shuffleModeImageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				shuffleModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon, with the
	 * inactive and active tint respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatModeImageView = (ImageView)findViewById(
				R.id.indicator_repeat);
		if (repeatModeImageView != null)
		{
			switch (mode)
			{
			case OFF:
				repeatModeImageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				repeatModeImageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				repeatModeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				repeatModeImageView.setImageDrawable(
						getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				// The SRC_IN filter set next replaces this one, so the active colour is what
				// stays.
				repeatModeImageView.setColorFilter(
						ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
				repeatModeImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				repeatModeImageView.setImageDrawable(
						this.getResources().getDrawable(
								R.drawable.ic_repeat_black_24dp));
				repeatModeImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void showToast(String message)
	{
		// A null or empty message shows nothing. The single toast is made once and its text
		// replaced for each message.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	private void setCurrentTime(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when no title view exists, so later checks see the latest
		// text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink()
	{
		// Does nothing until the time view has been found. Otherwise it makes the time visible so
		// it cannot stay hidden partway through a blink.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
