/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with a bound AudioCacheService handling downloads and cached files. onCreate builds the playlist
 * straight from string-array resources, or, when it is expandable, asks a background playlist
 * manager service to load or expand it; the result comes back as a local broadcast to
 * PlaylistManagerReceiver. onStart binds both services and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters. Control buttons send action intents to the service,
 * and AudioServiceReceiver updates the title, seek bar and buttons, but only while the service
 * plays this activity's playlist. Shuffle and repeat modes live in shared preferences and are
 * copied into both the activity's and the service's playlist.
 */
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the playback buttons, and it also receives the
 * adapter's row-click and context-menu callbacks, so all control input arrives through the
 * overridden methods below.
 */
public class Audio337449
        extends AndromoActivity
        implements
		 View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	//region activity state

	private static boolean autoStartEnabled = true;
	/**
	 * One helper instance is shared by every instance of this activity; isHelperEnabled asks it
	 * whether the base-class helper is on for this activity, passing the fixed key "none".
	 */
	private static AndromoActivity.ActivityHelper andromoHelper =
		new AndromoActivity.ActivityHelper();

	private int toolbarColor;
	/**
	 * Both colors start at the same fixed value and are overwritten by applyThemeColors, which
	 * onCreate calls at its end and applyToolbarColors calls again, before the shuffle and repeat
	 * icons are tinted.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Every broadcast between this activity and its services goes through this in-process manager,
	 * so these messages never leave the app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;
	/**
	 * serviceBinding is set before each bindService call so that onStart does not issue a second
	 * bind while one is still pending; onStop clears both flags after it unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * A running cache scan is cancelled and the field cleared in onStop, so the scan does not keep
	 * working on a stopped activity.
	 */
	private CacheUpdateTask cacheUpdateTask;
	private CacheListener pendingPlaylistTask;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Held only while the refresh action is in the options menu; when it is null,
	 * startRefreshAnimation records the request in startProgressWhenReady instead.
	 */
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	/**
	 * The last text given to setTrackTitle, kept even when no title view exists; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;
	private Toast statusToast = null;
	/**
	 * True when the playlist comes from the playlist manager service rather than being built
	 * directly from resources; it is saved in instance state so a recreated activity keeps the
	 * same path.
	 */
	private boolean playlistExpandable;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * needRefreshAction decides whether the refresh item stays in the options menu;
	 * startProgressWhenReady remembers a spinner request made before that menu existed.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * Passed to LabelFormatter.getLabel to build the share text when no track can be described.
	 */
	int selectedIndex = -1;

	//endregion

	//region track info dialog state
	private View trackInfoView;

	/**
	 * Text of the track info dialog: showTrackInfo fills these fields, onPrepareDialog reads them,
	 * and onSaveInstanceState and onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose details are being fetched while progress dialog 3 is shown; it is kept as a
	 * parcelable in instance state and cleared once the result or an error arrives.
	 */
	AudioItem pendingTrackInfoItem;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * Declared volatile so a write from one thread is seen by others; isNewHtml compares a stream
	 * URI against it, and it survives recreation under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	//endregion

	//region context menu state
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * These flags gate the three sound entries of the row context menu; with all of them false,
	 * onCreateItemContextMenu adds none of those entries.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	//endregion

	//region playback UI
	// playback controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	// blinks the current time text while playback is paused
	private boolean blinkVisible = false;
	/**
	 * Each time the BlinkTimer runs this, the current-time label switches between visible and
	 * invisible; stopBlinking forces it back to visible so it never stays hidden after a pause
	 * ends.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * The Handler is bound to the looper of the thread that creates the activity, so track info
	 * results posted through it touch views on the UI thread.
	 */
	private final Handler handler = new Handler();
	//endregion

	//region ServiceConnections
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name,
										IBinder service) {

			// The binder is taken to be a ServiceBinder that holds a reference to the service;
			// audioService can still be null after this, which the checks below allow for.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// The seek bar, title and buttons are brought up to date before the playlist check
			// below, which can replace the playlist.
			refreshPlaybackUi();

			// After rebinding to a service that is paused on this activity's playlist, blinking
			// starts again so the paused state stays visible.
			if (audioService != null
				&& isPlaylistActive()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkController != null)
				{
					blinkController.start();
				}
			}

			// check playlist status
			if (playlist != null && audioService != null)
			{
				// There are three cases: the service has no tracks, so it takes ours without
				// autoplay; the service holds a matching playlist, so we adopt the service's
				// instance (with its current index and state) and point the adapter at it; or it
				// holds another playlist, which is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// service has no playlist; send it ours
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(servicePlaylist))
				{
					// service has the same playlist as us; use the service's copy
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter =
						(PlaylistAdapter)trackList.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An index from the AutoPlayTrack extra plays only when the service is stopped, or
				// paused on another playlist, and it is used up either way; for example, extra 3
				// with the service paused on this same playlist resets the index to -1 without
				// playing.
				if (autoPlayTrackIndex >= 0)
				{
					boolean playlistActive = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistActive))
					{
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// update the shuffle and repeat icons
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {

			// Only the flag is cleared; audioService keeps its last reference until onDestroy
			// clears it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName name,
										IBinder service) {

			ServiceBinder binder = (ServiceBinder) service;
			// The shared cache file "audio_cache.dat" is switched to before this activity's own
			// "Audio337449_cache.dat" is loaded and merged, and both calls repeat on every
			// connect.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio337449_cache.dat");
		}

		@Override
		public void onServiceDisconnected (ComponentName name) {

			cacheServiceBound = false;
			// A disconnect also drops any playlist task that was waiting on this cache service.
			pendingPlaylistTask = null;
		}
	};
	//endregion

	//region main lifecycle methods
	@Override
	protected final boolean isHelperEnabled () {
		return andromoHelper.isEnabled(this, "none");
	}

	@Override
	public final String[] getActivityClasses () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType () {
		return "Audio";
	}

    @Override
    protected final String getActivityTitle () {
		return getString(R.string.Audio337449_activity_title);
	}

    @Override
    protected final void setContentLayout () {
		setContentView(R.layout.audio_main);
	}

    /**
     * A newColor of -1 means "derive from the toolbar theme's foreground"; if that theme attribute
     * does not resolve, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is dimmed from the theme when it can be. Playback controls and time labels
     * get the active color, and the shuffle and repeat indicators get the inactive one until their
     * update methods run.
     */
    private void applyThemeColors (int newColor) {

		// Because -1 is the marker here, a requested color whose ARGB int is -1 (opaque white) is
		// treated as "derive" rather than applied.
		if (newColor == -1)
		{
			// derive the active color from the toolbar theme
			int toolbarTheme =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else
		{
			activeColor = newColor;
		}
		// With no toolbar theme the two colors stay equal, so the indicators show no difference
		// between on and off.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor =
				ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// play and pause buttons
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// track title
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		// current time
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}

		// previous and next buttons
		button = (ImageView)findViewById(R.id.prev);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.next);
		if (button != null)
		{
			button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// shuffle and repeat indicators start with the inactive color
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// total time
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
		{
			text.setTextColor(activeColor);
		}
	}

	@Override
    protected final void applyToolbarColors (int color,
											int contentColor) {
		// A toolbar color of -1 leaves the control strip's background untouched, but the content
		// color is still applied below.
		if (color != -1)
		{
			this.toolbarColor = color;
			LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
			if (toolbar != null)
			{
				toolbar.setBackgroundColor(toolbarColor);
			}
		}

		// apply our colors regardless of toolbar color setting
		applyThemeColors(contentColor);
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {

		// Steps run in this order: services for broadcasts, the controls inflated and wired, the
		// list set up, saved state restored, the autoplay extra read, and then the playlist is
		// built or requested. The playlist step uses the restored flags, so restoring has to come
		// first.
		super.onCreate(savedInstanceState);

		// local broadcast manager for messages from the audio and playlist services
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// use the activity title to set the toolbar title
		setActivityTitle(R.string.Audio337449_activity_title);

		// initialize the playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the id
		// declared inside the inflated layout instead of replacing it, and the stub is hidden if
		// inflation yields nothing.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The button fields are cached here and again lazily in updatePlayPauseButtons; each
		// lookup allows for the layout not having that button.
		if (playButton == null) {
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = ((ImageButton) findViewById(R.id.prev));
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = ((ImageButton) findViewById(R.id.next));
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = ((ImageButton) findViewById(R.id.indicator_shuffle));
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = ((ImageButton) findViewById(R.id.indicator_repeat));
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
		// size, so it can skip relayout of itself on updates.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// This becomes true when the info dialog was showing or a fetch was in progress before
		// recreation; it picks how fresh the reloaded playlist must be.
		boolean trackInfoPending;

		// restore state
		if (savedInstanceState != null)
		{
			//
			// track info dialog states
			//
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =
				savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once, before the service binds and refreshPlaybackUi can
			// supply its own.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested; onServiceConnected or updatePlaylistView use the
			// index later, whichever finds both the playlist and the service ready.
			autoPlayTrackIndex =
				intent.getIntExtra("AutoPlayTrack",
				-1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is still loading or expanding from an earlier run, no new request is
		// made; the playlist stays null until PlaylistManagerReceiver gets the result.
		if (!Audio337449_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio337449_track_types,
				R.array.Audio337449_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// expand on background thread; update UI in broadcast receivers
				long staleAgeMillis;
				// This value is sent to the manager as MAX_AGE_MILLISECS: a fresh start allows a
				// stored playlist up to DAY_IN_MILLIS (86,400,000 ms) old, and resuming with the
				// info dialog passes 0.
				if (!showingTrackInfo && !trackInfoPending)
				{
					// new state, so get daily refresh of web content
					staleAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				else
				{
					// continuing current state, so get latest playlist
					staleAgeMillis = 0;
				}
				loadPlaylist(staleAgeMillis);
			}
			else
			{
				// A non-expandable playlist is built at once from four parallel resource arrays,
				// files, titles, descriptions and types, so no broadcast is involved and the list
				// is filled immediately.
				Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.path = "Audio337449/playlist_351960_214224_337449";
				Playlist.PlaylistExpander expander =
					builder.addTracks(this,
						R.array.Audio337449_track_files,
						R.array.Audio337449_track_titles,
						R.array.Audio337449_track_descriptions,
						R.array.Audio337449_track_types);
				expander.loadPolicy =
					Playlist.LoadPolicy.AUTOMATIC;
				expander.shuffleMode =
					getShuffleMode();
				expander.repeatMode =
					getRepeatMode();
				// The id is this class's fully qualified name, the same value expandPlaylist uses,
				// so a playlist built either way carries one id.
				expander.id = this.getClass().getName();
				playlist = expander.build();
				updatePlaylistView();
			}
		}
		else
		{
			// playlist loading or expanding from previous execution
			if (savedInstanceState == null)
			{
				// On a fresh launch there is no saved flag, so it is worked out from the resources
				// again while the earlier request finishes.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio337449_track_types,
					R.array.Audio337449_track_files);
			}
			if (Audio337449_PlaylistManager.isExpanding(this))
			{
				// The options menu may not exist yet, so startRefreshAnimation may only record the
				// request for onCreateOptionsMenu.
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display =
			((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the colors come from the toolbar theme, since no explicit color exists yet.
		applyThemeColors(-1);
	}

	private int autoPlayTrackIndex = -1;
	private boolean autoPlayPending;

	private PlayerType playerType = PlayerType.STREAM;

	private static String getEventName () {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart () {

		super.onStart();

		// Binding happens only when the service is neither bound nor being bound, so repeated
		// onStart calls make one connection. Each receiver is created and registered only while
		// its field is null; onStop unregisters it and nulls the field so the next onStart
		// registers it again.
		playerType = PodcastPreferences.getPlayerType(this);
		Intent intent;
		if (!serviceBound && !serviceBinding)
		{
			// bind and manage the audio service
			serviceBinding = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running.
			intent =
				new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START",
				null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
				0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
						AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter intentFilter;
		if (audioServiceReceiver == null)
		{
			// receive messages from the AudioService for updating playback UI
			intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver,
					intentFilter);
			}
		}
		if (setRingtoneReceiver == null)
		{
			// receive messages from the SetRingtoneService
			intentFilter =
				new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
					intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			// receive messages from the playlist manager
			intentFilter =
				new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
					intentFilter);
			}
		}
		// Called even before either connection completes; with no service it shows the idle state,
		// and onServiceConnected calls it again.
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart () {

		super.onRestart();

		// Only an expandable playlist is refreshed on return: status EXPANDED triggers a new
		// expansion, SAVED a load that allows a playlist up to one day old, and any other status
		// leaves things as they are.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus state =
				Audio337449_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume () {
		
		super.onResume();
	}

	@Override
	public void onBackPressed () {

		super.onBackPressed();
	}

	@Override
	protected void onPause () {

		super.onPause();

		// The scroll position and player state go to preferences on every pause, so
		// updatePlaylistView can later scroll back to the same row.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop () {

		super.onStop();

		// The playlist is queued for saving unless the manager is already saving or expanding,
		// which keeps two writes of the same file from running together.
		if (playlistExpandable && !Audio337449_PlaylistManager.isSavingOrExpanding(this))
		{
			// save playlist
			savePlaylist();
		}

		if (cacheUpdateTask != null)
		{
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Both services are unbound and all receivers unregistered here, matching what onStart set
		// up, so broadcasts stop reaching a stopped activity.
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
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached title and seek bar views are dropped so they are looked up again;
		// refreshPlaybackUi takes a null title view as a reason to rewrite the title from the
		// service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy () {

		// The fetch task is cancelled and the pending item dropped so no result arrives for a
		// destroyed activity; the blink timer is stopped before super.onDestroy.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		blinkController.stop();
		super.onDestroy();
	}

	//
	// activity lifecycle errata
	//
	private boolean retainingInstance;
	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		// Set when the system keeps a non-configuration instance across recreation; onPause resets
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState (Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		//
		// track info dialog state
		//
		if (pendingTrackInfoItem != null)
		{
			// Stored only when a fetch is in progress; if the key is absent, restoring yields
			// null, which means no fetch is pending.
			savedInstanceState.putParcelable("GettingTrackInfo",
				pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows; otherwise the key is
		// left out and restoring falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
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
	protected void onRestoreInstanceState (Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}
	//endregion

	private void expandPlaylist () {

		// A playlist with no tracks but the same path, modes and id is given to the manager first,
		// then the EXPAND intent carries the resource ids and target file. The manager saves after
		// expanding and answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
		Intent intent =
			new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio337449_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
			new Playlist.PlaylistExpander(this);
		expander.path = "Audio337449/playlist_351960_214224_337449";
		expander.loadPolicy =
			Playlist.LoadPolicy.AUTOMATIC;
		expander.shuffleMode =
			getShuffleMode();
		expander.repeatMode =
			getRepeatMode();
		expander.id = this.getClass().getName();
		Audio337449_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio337449_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio337449_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio337449_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio337449_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			"Audio337449_playlist.json");

		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter and later calls only swap its playlist. The list then
	 * scrolls to the index saved by saveListState, 0 if none, and any pending autoplay runs.
	 */
	private void updatePlaylistView () {

		if (trackList == null)
		{
			return;
		}
		if (trackList.getAdapter() == null)
		{
			PlaylistAdapter listAdapter =
				new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio337449);
			trackList.setAdapter(listAdapter);
		}
		else
		{
			PlaylistAdapter listAdapter =
				(PlaylistAdapter)trackList.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// check for auto start
		if (playlist == null || audioService == null)
		{
			return;
		}
		if (autoPlayTrackIndex >= 0)
		{
			boolean playlistActive =
				playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistActive))
			{
				playTrackAt(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
			autoPlayPending = false;
		}
		else if (autoPlayPending)
		{
			boolean playlistActive =
				playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped()
				|| (audioService.isPaused() && !playlistActive))
			{
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	//region playlist control
	@Override
	public final void onItemClick (int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer in
		// the adapter, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);

		getEventName();
		getString(R.string.Audio337449_activity_title);
		Analytics.trackEvent("Audio", "Play", "Audio337449");
	}

	/**
	 * The playlist's current index is set before anything is checked, so it moves even when the
	 * method returns early for a missing item or service. The item is looked up through the
	 * adapter, so position is an adapter position. The whole playlist goes to the service, which
	 * gets a PLAY action with TRACK_INDEX.
	 */
	private void playTrackAt (int position) {

		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter listAdapter =
			(PlaylistAdapter) trackList.getAdapter();
		if (listAdapter != null)
		{
			item = listAdapter.getItem(position);
		}
		if (item == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);

		Intent intent =
			new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
			position);
		startService(intent);

		// Clearing the cached view makes refreshPlaybackUi take the title from the service again
		// for the new track.
		trackTitleView = null;
		// If the service is not bound, the same PLAY intent is used to bind it, and
		// onServiceConnected refreshes the UI once the connection arrives.
		if (!serviceBound)
		{
			serviceBinding = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshPlaybackUi();
		}
	}
	//endregion

	//region playlist modes
	private SharedPreferences getAudioPrefs () {

		// A named preferences file, so any activity that opens the same name shares the stored
		// shuffle and repeat modes.
		return this.getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * The mode goes to the service, then to our playlist and the icon, and is stored with commit,
	 * which writes synchronously; a toast is shown only for a non-empty message, and menu
	 * selections pass null.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode,
								String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// save the last used mode in preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// indicate what happened if a message was specified
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Our playlist is shuffled when SHUFFLE is chosen; the service's playlist gets the mode too,
	 * but it is reshuffled only when its order no longer matches ours, for example it is skipped
	 * when it is the very object just shuffled.
	 */
	private void setShuffleMode (Playlist.ShuffleMode shuffleMode,
								 String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			// if required, shuffle the playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist =
			(audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;

			// if required, and if the service playlist is not synced with
			// our playlist, shuffle the service playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);

		// save the last used mode in preferences
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// indicate what happened if a message was specified
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * With preferences available the stored name is decoded, defaulting to OFF when nothing is
	 * stored (for example a stored "ONE_TRACK" gives ONE_TRACK); Enum.valueOf throws for a name
	 * that is not a constant. The playlist and then service fallback applies only when the
	 * preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode () {

		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode =
			(prefs != null)
			? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
			: null;
		if (mode == null)
		{
			mode =
				(playlist != null)
				? playlist.repeatMode
				: (audioService != null) ? audioService.getRepeatMode()
				: Playlist.RepeatMode.OFF;
		}
		return  mode;
	}

	/**
	 * Same lookup as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode () {

		SharedPreferences prefs = getAudioPrefs();
		Playlist.ShuffleMode mode =
			(prefs != null)
			? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
			: null;
		if (mode == null)
		{
			mode =
				(playlist != null)
				? playlist.shuffleMode
				: (audioService != null) ? audioService.getShuffleMode()
				: Playlist.ShuffleMode.SEQUENTIAL;
		}
		return  mode;
	}

	private void saveListState() {

		// cache the current list index so we can restore it later
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example in an empty list, and that is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
			{
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						// Player state and current track are saved only when a playlist exists;
						// the scroll index is written in every case.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	//endregion

	//region options
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// optionally show the share menu item as an action
		if (shareMenuEnabled)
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
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {

		// select shuffle menu item based on shuffle state
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int modeId;
				modeId =
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = subMenu.findItem(modeId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		// select repeat menu item based on repeat state
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int modeId = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = subMenu.findItem(modeId);
				if (submenuItem != null)
				{
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {

			// Repeat entries act only when a playlist exists; without one, handled stays false and
			// the item goes on to the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF,
						null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						null);
					handled = true;
				}
				break;

			// The shuffle cases leave handled false, so after the mode is set the item is still
			// passed to the base class.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding so updatePlaylistView can restore
				// it when the expanded playlist arrives.
				saveListState();
				expandPlaylist();

				getEventName();
				getString(R.string.Audio337449_activity_title);
				Analytics.trackEvent("Audio", "Refresh", "Audio337449");
				Analytics.trackEvent("Audio", "Refresh", null);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The text is chosen in this order: the service's now-playing text (unless it is the
			// no_track string) plus the URI when the track is remote; otherwise describeItem on
			// our playlist's current item; otherwise a label for selectedIndex. For example, a
			// remote track titled T at URI U gives the listening_to text for T, a space, then U.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null &&
						nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}
						message += currentTrack.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = describeItem(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					// no selection and no currently playing item
					String listenToString = LabelFormatter.getLabel(this, selectedIndex);
					message = getString(R.string.listening_to, listenToString);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(sendIntent);

				handled = true;
				break;
			}
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}
	//endregion

	//region context menu
	private boolean isPlaylistActive () {

		// True only when the service is bound and playing a playlist that matches ours; receivers
		// and controls use it to decide whether the service's state belongs to this screen.
		return audioService != null && playlist != null
			&& playlist.matches(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share) and its item id carries the row position, which onContextItemSelected reads back.
		// The ringtone entry also needs telephony.
		if (playlist == null || !playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && isCellularDevice())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationSoundEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem menuItem) {

		boolean handled = false;
		// The item id is the row position set by onCreateItemContextMenu, and -1 skips handling
		// entirely.
		int position = menuItem.getItemId();
		if (position != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
				{
					// The sound cases take two permission steps: if system settings can be
					// written, go straight to the storage permission; otherwise ask for the
					// settings permission first, and onActivityResult resumes with the storage
					// step.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(1, position);
						}
						else
						{
							requestSettingsPermission(1, position);
						}
					}
					handled = true;
					break;
				}
				case 2:
				{
					if (notificationSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(2, position);
						}
						else
						{
							requestSettingsPermission(2, position);
						}
					}
					handled = true;
					break;
				}
				case 3:
				{
					if (alarmSoundEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(3, position);
						} else
						{
							requestSettingsPermission(3, position);
						}
					}
					handled = true;
					break;
				}
				case 4:
				{
					if (shareEnabled)
					{
						Intent sendIntent = null;
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(position);
							if (item != null)
							{
								// describeItem always wraps its text in the listening_to string,
								// and the fallback label is used only when that wrapped text is
								// empty.
								String message = describeItem(item);
								if (message.length() == 0)
								{
									// no selection and no currently playing item
									String listenToString = LabelFormatter.getLabel(this, selectedIndex);
									message = getString(R.string.listening_to, listenToString);
								}
								sendIntent =
									new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								Toast.makeText(Audio337449.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(Audio337449.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					handled = true;
					break;
				}
				case 6:
				{
					if (playlist != null)
					{
						AudioItem item =
							playlist.getItem(position);
						if (item != null)
						{
							item.type.isLiveStream();
							// The item is stored and progress dialog 3 shown; onPrepareDialog for
							// that dialog starts the fetch that matches the item's type.
							pendingTrackInfoItem = item;
							this.showDialog(3);
						}
					}
					handled = true;
					break;
				}
				case 11:
				{
					if (playlist != null)
					{
						AudioItem item =
							playlist.getItem(
								position);
						// Download-then-play applies only to downloadable items that are not live
						// streams; anything else is marked handled with no action.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream())
						{
							// intent used to play the track once its download completes
							int playIntentId = IdGenerator.next();

							Playlist currentPlaylist = playlist;

							String trackTitle = item.title;

							Intent playIntent =
								new Intent(
									"com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
									null, Audio337449.this,
									AudioService.class);

							playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
								position);
							playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
								0);

							if (currentPlaylist != null) {
								playIntent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
									currentPlaylist.id);
							}
							playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
								Audio337449_PlaylistManager.getActionPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
									trackTitle);
							}
							// A second PendingIntent for loading the saved playlist file travels
							// inside the play intent, so the play request carries a way to reload
							// this playlist by id.
							Intent loadIntent =
								Audio337449_PlaylistManager.createLoadIntent(this,
									"Audio337449_playlist.json");
							playIntent.putExtra(
								"com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

							PendingIntent pendingIntent =
								PendingIntent.getService(Audio337449.this, playIntentId,
									playIntent, 0);

							if (pendingIntent != null) {

								// With the cache service bound the download is queued directly;
								// otherwise the service is started with a DOWNLOAD intent carrying
								// the URI, AUTOPLAY true and the play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.
										enqueueDownload(item.uri, false, true, pendingIntent);
								} else {
									Intent intent =
										new Intent(
											"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
										item.uri);
									intent.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
										true);
									intent.putExtra(
										"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(intent);
								}

								getEventName();
								getString(R.string.Audio337449_activity_title);
								Analytics.trackEvent("Audio", "Play", "Audio337449");
							} else {
								Toast.makeText(Audio337449.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}
					handled = true;
					break;
				}
				case 12:
				{
					if (playlist != null)
					{
						AudioItem item =
							playlist.getItem(position);
						// Plain download without autoplay, under the same downloadable and
						// non-stream checks, through the bound service or a DOWNLOAD intent with
						// AUTOPLAY false.
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

							if (audioCacheService != null) {
								audioCacheService.download(item.uri);
							} else {
								Intent intent =
									new Intent(
										"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
									item.uri);
								intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
									false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback, so
					// nothing happens while it is unbound.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem item =
							playlist.getItem(position);
						if (item != null)
						{
							audioCacheService.cancelDownload(item.uri);
						}
					}
					handled = true;
					break;
				}
				case 14:
				{
					playTrackAt(position);

					getEventName();
					getString(R.string.Audio337449_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337449");

					handled = true;
					break;
				}
				case 15:
				{
					playTrackAt(position);

					getEventName();
					getString(R.string.Audio337449_activity_title);
					Analytics.trackEvent("Audio", "Play", "Audio337449");

					handled = true;
					break;
				}
				case 16:
				{
					// pause if the item is the current track of the active playlist
					boolean servicePlaylistIsCurrent = isPlaylistActive();
					// Pause is sent only when the row is the current track of the playlist the
					// service is playing, so pausing from another row does not stop the real
					// track.
					if (audioService != null && playlist != null &&
						servicePlaylistIsCurrent && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent =
							new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case 17:
				{
					// stop if the item is the current track of the active playlist
					boolean servicePlaylistIsCurrent = isPlaylistActive();
					if (audioService != null && playlist != null &&
						servicePlaylistIsCurrent && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent =
							new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;
				}
				case 18:
				{
					boolean servicePlaylistIsCurrent = isPlaylistActive();
					boolean modifiedUi = false;
					if (audioService != null && playlist != null) {

						// For the current track of the active playlist, playback also seeks to 0;
						// for any other row only the saved progress is cleared, and that needs the
						// cache service. The list is redrawn only when something changed.
						if (servicePlaylistIsCurrent
							&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
									playlist.getUri(position),
									0);
							}
							modifiedUi = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(
								playlist.getUri(position),
								0);
							modifiedUi = true;
						}
						if (modifiedUi) {
							RecyclerView.Adapter adapter =
								trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem item =
							playlist.getItem(position);
						if (item != null)
						{
							// The cached file is deleted through the bound service, or through a
							// DELETE intent carrying the URI when it is unbound.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else
							{
								Intent intent =
									new Intent(
										"com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
									"com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
									item.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				}
				default:
					break;
			}
		}
		return handled || super.onContextItemSelected(menuItem);
	}
	//endregion

	//region set ringtone
	private void requestStoragePermission (int permissionRequest,
										   int position) {

		// if we have permission, deliver the result immediately
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = position;
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// If should show rationale, show a dialog before the request
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio337449.this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message =
					getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
											int id) {

							switch (id)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Request the permission. The result
									// will be received in
									// onRequestPermissionsResult() below
									ActivityCompat.requestPermissions(Audio337449.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
									break;
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					};

				// reset our pending state if the user cancels the dialog
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {

							// reset our pending request state
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					};
				showConfirmDialog(message, listener, cancelListener);
			}
			else
			{
				// No explanation needed, we can request the permission
				// immediately. The result will be received in
				// onRequestPermissionsResult() below
				ActivityCompat.requestPermissions(Audio337449.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					permissionRequest);
			}
		}
		else
		{
			// call back immediately if permission is already granted
			switch (permissionRequest) {
				case 1:
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setAsSound(position,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setAsSound(position,
						RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void showConfirmDialog (String message, DialogInterface.OnClickListener listener,
									DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener; the negative button falls into its default branch and
		// clears the pending state, as a cancel does.
		AlertDialog alert =
			new AlertDialog.Builder(Audio337449.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		alert.show();
	}

	@Override
	public void onRequestPermissionsResult (int requestCode,
											String permissions[],
											int[] grantResults) {

		// An empty grantResults array means the request was interrupted and counts as denied.
		// After any code the pending state is reset, including codes passed on to the base class.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingPermissionTrack,
						RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// reset our pending request state
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private void requestSettingsPermission (int permissionRequest,
											int position)
	{
		// ask the user to grant the write settings permission; the
		// result is handled in onActivityResult()
		pendingPermissionRequest = permissionRequest;
		pendingPermissionTrack = position;
		String message =
			getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int id) {

					switch (id)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// open the system settings screen; the result is
							// received in onActivityResult() below
							Intent write_settings_intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							write_settings_intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
							startActivityForResult(write_settings_intent, 50);
							break;
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			};

		// reset our pending state if the user cancels the dialog
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

					// reset our pending request state
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			};
		showConfirmDialog(message, listener, cancelListener);
	}

	private boolean canWriteSettings ()
	{
		// the write settings permission only needs a runtime check on Android 6.0 and later
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
			|| Settings.System.canWrite(this);
	}

	void showTrackInfo (final AudioItem item, final StreamMetadata streamMetadata) {

		// Task and pending item are cleared at once, so a later cancel of the progress dialog
		// finds no task to stop.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			// All dialog work is posted to the handler so it runs on the UI thread; the progress
			// dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String crlf = System.getProperty("line.separator");

					// Null and the empty marker both mean no stream data: the title stays plain
					// and the server statistics text is blank, which hides that section.
					if (streamMetadata != null && streamMetadata != StreamMetadata.empty())
					{
						if (streamMetadata.getSongTitle().length() > 0)
						{
							// For title "A" and song title "B" the text is A, two line separators
							// (one blank line), then B.
							trackInfoTitle = item.title + crlf + crlf + streamMetadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A nonzero status selects the online string, followed on separate lines
						// by current and unique listeners, peak, maximum and bitrate.
						trackInfoShoutcast =
							getString((streamMetadata.status != 0)
								? R.string.metadata_status_online
								: R.string.metadata_status_offline) + crlf + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + crlf + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + crlf + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + crlf + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// those three rows for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// show the dialog
					showingTrackInfo = true;
					showDialog(2);
					if (isNewHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	private boolean isNewHtml (String htmlUrl)
	{
		// A null URI never counts as new; any other URI is new unless it equals lastBadHtml.
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog (int id) {

		Dialog dialog = null;
		// Managed dialogs: 2 is the track info dialog, whose inflated view is kept in
		// trackInfoView for onPrepareDialog; 3 is an indeterminate progress dialog whose cancel
		// stops a running fetch.
		switch (id) {
			case 2:
			{
				trackInfoView =
					LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				dialog =
					new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int id) {
								// Closing the dialog by OK or cancel clears showingTrackInfo, so
								// instance state stops restoring it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel (DialogInterface dialog) {
						// The cancel is acted on only while a task exists; with no task the dialog
						// just closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every showDialog call. For dialog 2 it fills the title and shows
		// a section's heading, divider and value only when that text is non-empty; for dialog 3 it
		// starts the fetch.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null)
				{
					// A null or empty title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistValueText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistValueText != null)
					{
						artistValueText.setText(trackInfoArtist);
						artistValueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistValueText != null)
					{
						artistValueText.setVisibility(View.GONE);
					}
				}
				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumValueText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumValueText != null)
					{
						albumValueText.setText(trackInfoAlbum);
						albumValueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumValueText != null)
					{
						albumValueText.setVisibility(View.GONE);
					}
				}
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearValueText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearValueText != null)
					{
						yearValueText.setText(trackInfoYear);
						yearValueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearValueText != null)
					{
						yearValueText.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastValueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastValueText != null)
					{
						shoutcastValueText.setText(trackInfoShoutcast);
						shoutcastValueText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastValueText != null)
					{
						shoutcastValueText.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionValueText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionValueText != null)
					{
						descriptionValueText.setText(trackInfoDescription);
						descriptionValueText.setVisibility(View.VISIBLE);

						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout; before layout the view
							// has no content height and the offset could be clamped to 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionValueText != null)
					{
						descriptionValueText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				// Live streams with a URI other than lastBadHtml fetch stream metadata; a stream
				// whose URI equals it shows the dialog at once with empty metadata. Other items
				// read asset or remote file details.
				if (item.type.isLiveStream())
				{
					// stream item; fetch its metadata
					if (isNewHtml(item.uri))
					{
						pendingTrackInfoItem =
							item;
						final Audio337449MetadataTaskCallback listener = new Audio337449MetadataTaskCallback(this, item);
						MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else
				{
					pendingTrackInfoItem =
						item;
					final Audio337449MetadataListener listener =
						new Audio337449MetadataListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							// prefix the playlist's asset folder
							String filename = item.uri;
							// With folder "F" and URI "x" the asset opened is "F/x"; a null or
							// empty folder leaves "x".
							String dir = playlist != null ? playlist.folder : null;
							if (dir != null && !"".equals(dir))
							{
								filename = dir + "/" + item.uri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio337449AssetErrorRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Reached when no item is pending, for example when the dialog is prepared again
				// without a stored item.
				if (handler != null)
				{
					handler.post(new Audio337449InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {

		// returning from the write settings system screen
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				// continue with the pending request
				if (pendingPermissionRequest != -1
					&& pendingPermissionTrack != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				// reset our pending request state
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	//endregion

	//region set ringtone
	private boolean isCellularDevice () {
		TelephonyManager manager =
			(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as cellular, so only a device that reports
		// PHONE_TYPE_NONE is treated as having no telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for ringtones; each failure shows a toast and stops. The actual work goes to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {

		// check for external storage; if it is not there, give up
		// immediately
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(Audio337449.this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(Audio337449.this,
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)),
						Toast.LENGTH_LONG).show();
					return;
				}

				// ringtones can't be set on devices without telephony
				if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(Audio337449.this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent =
					new Intent(Audio337449.this, SetRingtoneService.class);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
			{
				Toast.makeText(Audio337449.this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(Audio337449.this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used in this class are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int typeName;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeName);
	}
	//endregion

	private String describeItem (AudioItem item) {

		String message = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				boolean hasArtist;
				boolean hasAlbum;
				boolean hasYear;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				hasArtist = (artist != null && artist.length() > 0);
				hasAlbum = (album != null && album.length() > 0);
				hasYear = (year != null && year.length() > 0);
				// Details present are joined with ", " inside parentheses; for example title "T",
				// artist "R", no album and year "Y" gives "T (R, Y)". Remote items then get a
				// space and their URI appended.
				if (hasArtist || hasAlbum || hasYear)
				{
					itemTitle += " (";
					if (hasArtist)
					{
						itemTitle += artist;
						if (hasAlbum)
						{
							itemTitle += ", " + album;
						}
						if (hasYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						itemTitle += album;
						if (hasYear)
						{
							itemTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						itemTitle += year;
					}
					itemTitle += ")";
				}
				if (item.isRemote())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
				message = itemTitle;
			}
			else
			{
				// An item with no title is described by its URI alone, and if that is empty too
				// the message stays empty.
				String trackUri = item.uri;
				if (trackUri != null && trackUri.length() > 0)
				{
					message = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string, even when the message part is
		// empty.
		return getString(R.string.listening_to, message);
	}

    //region onClick
    @Override
	public void onClick (View v) {

		if (v == null)
		{
			return;
		}
		int id = v.getId();
		if (id == R.id.play)
		{
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or 0 when there is no playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
					(playlist != null) ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
					0);
				startService(intent);

				getEventName();
				getString(R.string.Audio337449_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337449");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent =
					new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent =
					new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// If the service plays our playlist it moves to the previous track; otherwise only our
			// playlist's current index moves and the list is redrawn, with no playback started.
			if (isPlaylistActive())
			{
				Intent intent =
					new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				Intent intent =
					new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter =
					trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// toggle the shuffle state and show the new state in the toast
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// move to the next state
			Playlist.RepeatMode mode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
			switch (mode) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}
	//endregion

	//region service receivers
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays our playlist, so another screen's
			// playback does not change this activity's controls.
			if (!isPlaylistActive())
			{
				// ignore service messages unless our playlist is the service's playlist
				return;
			}
			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
					0);
				// stateName must be the name of a PlaybackState constant; Enum.valueOf throws on
				// null or on an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						// show that the track is preparing
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// show the track stopped
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// clear the track title unless it already shows "no track"
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						// refreshPlaybackUi reloads duration, position and title and restarts the
						// one-second progress polling while playing.
						refreshPlaybackUi();

						// show that the track is playing
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// show playback paused
						updatePlayPauseButtons(false);
						// Paused starts the blinking time label; every other state stops it.
						startBlinking();
						break;

					default:
						break;
				}

				// The list is redrawn after each state change so the row indicators follow
				// playback.
				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
			{
				// update the UI to show the new position
				if (seekBar != null) {
					// The position comes in milliseconds from the extra, 0 if missing, and sets
					// both the seek bar and the time label.
					int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows the no_track string. A non-empty text that arrives
				// while the service is stopped and a real title is shown becomes empty, which
				// clears the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// no track text; show "no track"
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
					&& audioService.getState() == AudioService.PlaybackState.Stopped
					&& (statusText != null && !statusText.equals(getString(R.string.no_track))))
				{
					// stopped while a track title is shown; clear the title
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
			{
				// set the track title to say an error occurred
				String message =
					intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {

			final String action = intent.getAction();
			if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {

			final String action = intent.getAction();
			// Whether the service should take the new playlist is decided before the playlist
			// field is replaced, because matches compares against the old one: true when the
			// service has no playlist or a matching one.
			if ("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// preserve state, load the new playlist, and update the active
				// playlist with the old state and new data
				boolean updateActivePlaylist =
					(audioService != null &&
						(audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio337449_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// set the new playlist, with old settings
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// update the list view UI with the loaded playlist
					updatePlaylistView();

					// update the shuffle and repeat modes
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// A freshly loaded playlist is saved again through the manager right after it
					// is shown.
					savePlaylist();
					if (updateActivePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// update the player UI in case the new playlist activated it
					refreshPlaybackUi();

					// start blinking if playback is paused
					if (audioService != null
						&& isPlaylistActive()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand playlist
				expandPlaylist();
			} else if ("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// preserve state, load the new playlist, and update the active
				// playlist with the old state and new data
				boolean updateActivePlaylist =
					(audioService != null &&
						(audioService.getPlaylist() == null
							|| audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist =
						Audio337449_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					// set the new playlist, with old settings
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// update the list view UI with the loaded playlist
					updatePlaylistView();

					// update the shuffle and repeat modes
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Unlike the load branch there is no save here, since the EXPAND request asked
					// the manager to save after expanding.
					if (updateActivePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// stop spinner
				stopRefreshAnimation();
			} else if (!"com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// needs handling here, since it is the one case with a spinner running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// stop progress animation
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
		}
	}
	//endregion

	private void startRefreshAnimation()
	{
		// With the menu item present it shows the progress layout as its action view; otherwise
		// the request is recorded and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		// The flag is cleared in both cases so a later menu rebuild does not start the spinner
		// again.
		startProgressWhenReady = false;
	}

	private void refreshPlaybackUi () {

		// The seek bar is looked up on each call because onStop clears the cached reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			// If the service plays our playlist the seek bar reflects its track; otherwise every
			// control is reset to the idle "no track" state and the list is redrawn.
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when no title view is cached
					// yet or the text is missing or no_track, so a shown error message is not
					// overwritten.
					if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means unknown and shows 0:00; a duration of -1 likewise
					// shows 0:00 as the total.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int mediaDuration = audioService.getDuration();
					if (mediaDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(mediaDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// The updater posts itself again every 1000 ms while the service plays, so
						// the label advances between POSITION_CHANGED broadcasts.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged (SeekBar seekBar, int progress,
												   boolean fromUser) {
						// Only user drags are sent to seekTo; setProgress calls made by broadcasts
						// and the updater report fromUser false and do not loop back into the
						// service.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistActive())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch (SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch (SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter =
						trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Stops rescheduling once the service or seek bar is gone, which ends the chain after
			// onStop or onDestroy.
			if (audioService == null || seekBar == null)
			{
				return;
			}
			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	private void loadPlaylist (long maxAgeMillis) {

		// queue load in a background service
		Intent intent =
			new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.action.LOAD",
				null, this, Audio337449_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			"Audio337449_playlist.json");
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist () {

		// queue save in a background service
		Intent intent =
			new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337449.PlaylistManager.action.SAVE",
				null, this, Audio337449_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
			"Audio337449_playlist.json");

		// The manager's current playlist is set before the SAVE intent is sent, so the manager has
		// the playlist when it handles the request.
		Audio337449_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons (boolean isPlaying)
	{
		boolean playing = false;
		// The pause button shows only when the service is playing and the playlist is ours;
		// otherwise play shows, and exactly one of the two is visible.
		if (isPlaying && isPlaylistActive())
		{
			playing = true;
		}
		if (playButton == null)
		{
			playButton =
				((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton =
				((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIcon (Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button =
			((ImageButton)findViewById(R.id.indicator_shuffle));
		if (button != null)
		{
			// SHUFFLE keeps the current drawable and applies the active tint; any other mode
			// resets the drawable and uses the inactive tint.
			switch (shuffleMode) {
				case SHUFFLE:
					button
						.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					// sequential mode is the inactive state
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button
						.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon (Playlist.RepeatMode repeatMode)
	{
		ImageView button =
			((ImageView)findViewById(R.id.indicator_repeat));
		if (button != null)
		{
			// ALL_TRACKS and OFF share the repeat drawable and differ only in tint, active or
			// inactive; ONE_TRACK switches to the repeat-one drawable.
			switch (repeatMode) {
				case ALL_TRACKS:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					button
						.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));

					// apply our active color
					button
						.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					// apply our active color
					button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					// repeat off is the inactive state
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick taps replace its text instead of queueing several
			// toasts.
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	private void setTotalTimeText(String totalTime) {
		// show the total time label
		if (totalTimeView == null) {
			totalTimeView = ((TextView) findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTimeText(String currentTime) {
		// show the currently-playing time label
		if (currentTimeView == null) {
			currentTimeView = ((TextView) findViewById(R.id.time_current));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String nowPlayingText) {

		// statusText is updated even when the title view cannot be found, so state saving and the
		// no_track comparisons still see the latest text.
		statusText = nowPlayingText;
		if (trackTitleView == null) {
			trackTitleView = ((TextView)findViewById(R.id.track_title));
		}
		if (trackTitleView != null) {
			trackTitleView.setText(nowPlayingText);
		}
	}

	private void stopBlinking() {

		// The label is forced visible after stopping, so a blink phase cannot leave the time
		// hidden.
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {

		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	private void resetSeekBar() {

		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean cachedFileExists(String fileName) {

		// A missing cache service or an empty name counts as not cached; otherwise the cache
		// service's path for the name is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// hands the given playlist to the service, carrying over the current
	// track and playback state from the service's own playlist
	private void syncServicePlaylist(Playlist newPlaylist) {

		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			// If the service already has a playlist that does not match the activity's playlist
			// field, it must match newPlaylist, or the method returns without handing anything
			// over. In that case the service's current track is carried into newPlaylist, and the
			// service's playback state is then copied in.
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's own index is used when its item is the service's
					// current item; otherwise the current item is looked up in newPlaylist, first
					// as the same item and then by URI. For example, an item not found by identity
					// but found at URI position 7 makes 7 current.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The service always ends up with newPlaylist, including when it had no playlist
			// before.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private int displayRotation = -1;
	@Override
	protected void onUserLeaveHint () {
	}

	final class CacheUpdateTask extends AsyncTask {
		/**
		 * The activity must be set before execute, since doInBackground uses it without a null
		 * check. The scan brings the cache service's records into line with the files on disk and
		 * the playback state, and its result tells onPostExecute whether to redraw the list.
		 */
		Audio337449 activity;

		@Override
		protected Object doInBackground(Object[] args) {

			boolean cacheChanged = false;
			// Without a playlist or a bound cache service no work is done and false is returned.
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean servicePlaylistIsCurrent =
						activity.playlist.matches(activity.audioService.getPlaylist());

					// current item of the service if it plays our playlist
					AudioItem currentItem =
						servicePlaylistIsCurrent
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					int playlistSize = activity.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the scan between items.
					for (int offset = 0; offset < playlistSize && !isCancelled(); offset++)
					{
						AudioItem item = activity.playlist.getItem(offset);
						if (item == null)
						{
							continue;
						}
						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						if (activity.audioCacheService.isReady(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							// A cached flag is cleared when caching is off or its file is gone; a
							// DOWNLOADED item without the flag is flagged if the file exists and
							// reset to NONE otherwise.
							if (cacheItem.cached)
							{
								// unlock if the cached file is gone
								if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(url, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state
								== CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								cacheChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;

							// with auto-download enabled, queued downloadable items start downloading.
							// Streams are never downloaded.
							if (autoDownload
								&& cacheState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable()
									&& !item.type.isLiveStream())
								{
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING)
								&& (!servicePlaylistIsCurrent || !isCurrent))
							{
								// item is no longer the service's current item
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								cacheChanged = true;
							}
						}
						// sync the current item with the service playback state
						if (servicePlaylistIsCurrent && isCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							cacheChanged = true;
						}
					}
				}
				else
				{
					// With no service bound, only the cached flags are checked against the files
					// on disk; playback statuses are left as they are.
					int listSize = activity.playlist.size();
					for (int offset = 0; offset < listSize && !isCancelled(); offset++)
					{
						AudioItem item =
							activity.playlist.getItem(offset);
						if (item == null)
						{
							continue;
						}

						String url = item.uri;
						if (activity.audioCacheService.isReady(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							if (cacheItem.cached)
							{
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setFlag(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(url, true);
								}
								else
								{
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							cacheChanged = true;
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected void onPostExecute (Object result) {

			boolean cacheChanged = (Boolean)result;

			// The list is redrawn only when the scan changed something and was not cancelled;
			// onPostExecute does not run after a cancel anyway.
			if (!isCancelled() && cacheChanged && activity.trackList != null)
			{
				// update the track list view to show cache/download status
				RecyclerView.Adapter adapter =
					activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled () {

		}
	}
}
