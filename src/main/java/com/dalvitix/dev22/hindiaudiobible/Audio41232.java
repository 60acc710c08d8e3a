/*
 * Runs an audio playlist screen that binds to a playback service and a cache service and mirrors
 * their state in a control bar and a RecyclerView list. onCreate either builds a fixed playlist
 * from resource arrays or asks Audio41232_PlaylistManager to load or expand one, and
 * PlaylistManagerReceiver receives those results as local broadcasts. onStart binds the services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so cache and
 * playback calls depend on a live binding between those two calls. Playback changes come back
 * through AudioServiceReceiver into updateTrackUi, the seek bar and the title. Context menu
 * actions go through permission checks, the track-info dialogs, the cache service or the ringtone
 * service.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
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
 * Implements View.OnClickListener for the control-bar buttons and the PlaylistAdapter callbacks
 * for row taps and row context menus; refreshPlaylistView passes this activity to the adapter for
 * each of those roles.
 */
public class Audio41232 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue a
     * ringtone, notification or alarm action that was waiting on that permission.
     */
    private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
	 * key "none".
	 */
	private static ActivityHelper helper = new ActivityHelper();
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Kept only while needRefresh keeps the refresh item in the menu; a null value makes
	 * startRefreshAnimation defer the spinner through startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later; it is saved in the bundle so a recreated screen still shows progress.
	 */
	private boolean startProgressWhenReady;
	/**
	 * The playlist shown in the list; it is replaced by the service's instance when they match on
	 * connection, or by the manager's result after a load or expand.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService so a repeated onStart does not bind again while the
	 * connection is pending; serviceBound is set only once onServiceConnected runs.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; several
	 * handlers compare it with the no_track string to decide whether to overwrite the title.
	 */
	private String statusText;
	/**
	 * Replaced by applyColors in onCreate when the toolbar theme attribute resolves; otherwise
	 * this initial value stays in use.
	 */
	private int accentColor = -536870913;
	/**
	 * Starts equal to accentColor in applyColors and is then dimmed through getInactiveColor; used
	 * for shuffle and repeat indicators when their mode is off.
	 */
	private int iconColor = -536870913;
	private int toolbarColor;
	private ImageButton playButton;
	private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; then the
     * playlist is loaded, expanded and saved through the manager instead of being built here.
     */
    private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheListener cacheSession;
	/**
	 * Starts at -1 and is passed to LabelFormatter.getLabel to build a fallback share text when no
	 * track description is available.
	 */
	int currentTrackIndex = -1;

	/**
	 * Root of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads the
	 * scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * These fields hold what dialog 2 displays; onPrepareDialog reads them, and they are saved in
	 * the bundle so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata fetch; cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with an item uri in isNewTrackHtml; volatile because fetch tasks may touch it from
	 * another thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched; set before showDialog(3), cleared by showTrackInfo, by a
	 * cancel or on error, and saved so a recreated screen restarts the fetch.
	 */
	AudioItem pendingItem;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Blinks the current-time text while paused: each tick applies the current blinkVisible value
	 * and then flips it, so the view alternates between visible and invisible; startTitleBlink
	 * stops it and forces the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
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
	 * Polls the service once a second while playing; it reposts itself only when isPlaying() is
	 * true, so it stops by itself after a pause or stop and updateTrackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; the bar still receives -1 but the
				// text shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					String s = TimeFormatter.format(pos);
					setCurrentTime(s);
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) { // update again in a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Display rotation captured in onCreate; -1 until a display is found.
	 */
	private int rotation = -1;
	/**
	 * Track index from the launching intent; it is used once, after both the playlist and the
	 * service are ready, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and playlist are both ready.
     */
    private boolean refreshPending;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    public final String[] getActivityClasses() {
        // Class list read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio41232_activity_title);
	}
	
	@Override
	protected final String getActivityType() {
		return "Audio";
	}

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper with the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {}
    
	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio41232_activity_title);

		// Inflates the music controls in place of the stub; setInflatedId(View.NO_ID) lets the
		// inflated root keep the id from its own layout, and the stub is hidden if inflation gives
		// no view.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because setPlayButtonState toggles their visibility;
		// each control button sends its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// One local variable is reused to wire prev, next, shuffle and repeat, so each lookup must
		// complete before the next assignment.
		ImageButton nextButton = (ImageButton)findViewById(R.id.prev);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		nextButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		nextButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Used without a null check here, so the layout must contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true when track info was showing or being fetched before the restart
		boolean restoringTrackInfo = false;
		// Restores track-info and menu state; a restored pendingItem means a fetch was
		// interrupted, so restoringTrackInfo is also true in that case.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle stores the text back into statusText and shows it when the title view
			// exists.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no automatic playback was requested.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;

		// When the manager is neither loading nor expanding, an expandable playlist is loaded
		// asynchronously and a fixed one is built here from the resource arrays. When it is busy,
		// its result comes by broadcast and only the flags are recomputed on a fresh start.
		if (!Audio41232_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio41232_track_types,
					R.array.Audio41232_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Picks the maximum cache age for the manager: 0 when restoring track info,
				// otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long age = restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000;
				loadPlaylist(age);
			} else {
				// Builds the fixed playlist synchronously from four parallel resource arrays
				// (files, titles, descriptions, types), with the saved shuffle and repeat modes
				// and the class name as its id, the same id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio41232/playlist_351960_214224_41232";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41232_track_files,
						R.array.Audio41232_track_titles,
						R.array.Audio41232_track_descriptions,
						R.array.Audio41232_track_types);
				tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.id = this.getClass().getName();
				playlist = tracks.build();
				
				// Attaches or updates the adapter and may start autoplay if the service is already
				// connected.
				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes the flags here; after recreation the saved values from
			// the bundle are kept.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio41232_track_types,
						R.array.Audio41232_track_files);
			}
			// Shows the spinner while the manager expands; PLAYLIST_EXPANDED or an ERROR_EXPANDING
			// status stops it.
			if (Audio41232_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Passing -1 tells applyColors to take the accent from the toolbar theme.
		applyColors(-1);
	}
	
	/**
	 * With color -1 the accent comes from the toolbar theme's foreground, and any other value is
	 * used as given; iconColor then starts as the accent and is dimmed through getInactiveColor
	 * when the theme resolves. Play, pause, prev, next and both time texts get the accent, while
	 * shuffle and repeat get iconColor until their update methods recolor them by mode.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (t != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, t));
			}
		} else {
			accentColor = color;
		}
		iconColor = accentColor;
		int t = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (t != 0) {
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, t), accentColor);
		}

		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(accentColor);
		}
	}

	@Override
	protected final void applyToolbarColors(int primaryColor, int accentColor) {
		// -1 leaves the control bar background as it is; the accent is passed on, so -1 there also
		// re-derives it from the theme.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(accentColor);
	}

    private static String getEventPrefix() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected void onStart() {
		super.onStart();
        // Re-read on each start so a changed preference takes effect without recreation.
        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// The START action with player type 0 and BIND_AUTO_CREATE creates the service if it
			// is not running; playerConnection receives the instance.
			serviceBinding = true;
			Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheConnection sets cacheBound only after connecting, and onStop unbinds only when it
		// is set.
		if (!cacheBound) {
			bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only when absent; onStop unregisters them and sets
		// them back to null, so each start registers exactly one of each.
		if (audioReceiver == null) {
	        // Playback broadcasts: state, now-playing text, position, track change and error;
	        // registration is through LocalBroadcastManager, so only broadcasts sent inside this
	        // process arrive.
	        IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Manager results: loaded, not loaded, saved, expanded and error.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the new binding completes; audioService can still hold the instance from an
		// earlier binding, since only onDestroy clears it, and playerConnection refreshes the UI
		// again on connect.
		updateTrackUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// For a manager-backed playlist, acts on the manager's last status: EXPANDED expands again
		// from the resources, SAVED reloads the file with a one-day maximum age, and other
		// statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio41232_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// Stores the list scroll position, player state and current track before the screen can be
		// killed.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
    public final void refreshAds() {
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved before the screen goes away, unless the manager is
		// saving or expanding it.
		if (playlistExpandable && !Audio41232_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stops any cache reconciliation, since it reads cacheService, which is cleared just
		// below.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Both flags are reset so the next onStart binds again; audioService itself stays set
		// until onDestroy.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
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
		
		// Dropping these forces fresh lookups; a null titleView also makes updateTrackUi refresh
		// the title from the service on the next pass.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a pending spinner is not replayed later.
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch so its callback cannot show a dialog on a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		blinkTimer.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change rather than
		// finished.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match the ones read in onCreate; pendingItem is written only when a fetch
		// is in progress.
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog's scroll view only while it is shown;
		// otherwise no TrackInfoScrollY is written and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is expected to be the app's ServiceBinder; the null checks on
			// audioService below also cover a null from serviceRef.get().
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, title and buttons now that the service is available.
			updateTrackUi();

			// A paused service on this playlist restarts the time blink that stopped with the
			// previous screen.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}
			
			// Reconciles playlists: if the service holds a non-empty playlist that matches ours,
			// the screen adopts the service's instance, keeping its current index and state, and
			// gives it to the adapter; if the service holds none or an empty one, it receives
			// ours; a different non-empty playlist leaves both alone.
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if (p != null && p.size() != 0) {
					if (playlist.matches(p)) {
						playlist = p;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// The requested track starts only when the service is stopped, or paused on
				// another playlist, so a paused track of this playlist is not restarted; the
				// request is consumed either way.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// Indicators are drawn from the saved preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference remains until onDestroy.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
    private Audio41232.PlaylistCacheTask cacheTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder b = (ServiceBinder)binder;
			// Selects the shared cache file first and then merges this screen's own cache file
			// into it; the calls happen in that order.
			cacheService = (AudioCacheService) b.serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio41232_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
		
	};

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives cache broadcasts and takes no action on them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    /**
     * Updates the control bar from playback broadcasts; anything arriving while the service plays
     * another playlist, or while no service or playlist exists, is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown state name, so the service must send
				// one of the PlaybackState constant names.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState) {
					// Stopped resets the bar to 0:00, shows play and stops the blink; the title is
					// blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayButtonState(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing shows the new track's text and the pause button before playback
					// actually starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayButtonState(true);
						startTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						// updateTrackUi resets duration and position and restarts the one-second
						// poller.
						updateTrackUi();
						setPlayButtonState(true);
						startTitleBlink();
						break;
					case Paused:
						// Paused shows play and starts blinking the elapsed time.
						setPlayButtonState(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Redraws every row so per-row playback markers follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
				// After onStop seekBar is null, so position updates are dropped until
				// updateTrackUi finds the bar again.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String s = TimeFormatter.format(pos);
					setCurrentTime(s);
				}
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				// Empty or null text shows the no-track string; real text arriving while the
				// service is stopped blanks the title unless it already reads no-track, which
				// matches the Stopped case above.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				// A null error message leaves the current title in place.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
        	if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        		"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
			}
        }
    }
    
    /**
     * Applies the manager's load, expand and error results to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Must be computed before playlist is replaced: true when the service has no
        		// playlist or one matching the old list.
        		boolean wasPlayingPlaylist = false;
        		if (audioService != null) {
        			Playlist aPlaylist = audioService.getPlaylist();
        			if (aPlaylist == null || aPlaylist.matches(playlist)) {
        				wasPlayingPlaylist = true;
        			}
        		}
        		// The saved modes are re-applied to the loaded playlist, so the user's preferences
        		// win over whatever the loaded file holds.
        		Playlist.RepeatMode rMode = getRepeatMode();
        		Playlist.ShuffleMode sMode = getShuffleMode();
        		Playlist p = Audio41232_PlaylistManager.getCurrentPlaylist();
        		if (p != null) {
        			playlist = p;
        			playlist.repeatMode = rMode;
        			playlist.shuffleMode = sMode;
        			syncPlaylistWithService(playlist);
        			refreshPlaylistView();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());
        			// Writes the adopted playlist back through the manager.
        			savePlaylist();
        			if (wasPlayingPlaylist) {
        				// wasPlayingPlaylist can only be true when audioService was non-null at
        				// the check above.
        				audioService.setPlaylist(playlist);
        				audioService.startPosition = 0;
        			}
        			updateTrackUi();
        			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        				if (blinkTimer != null) {
        					blinkTimer.start();
        				}
        			}
        		}
        	} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        		// Nothing could be loaded, so the playlist is rebuilt by expanding the resource
        		// arrays.
        		expandPlaylist();
        	} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        		// Same adoption as for a load, but without saving, because expandPlaylist already
        		// asked the manager to save after expanding.
        		boolean wasPlayingPlaylist = false;
        		if (audioService != null) {
        			Playlist aPlaylist = audioService.getPlaylist();
        			if (aPlaylist == null || aPlaylist.matches(playlist)) {
        				wasPlayingPlaylist = true;
        			}
        		}
        		Playlist.RepeatMode rMode = getRepeatMode();
        		Playlist.ShuffleMode sMode = getShuffleMode();
        		Playlist p = Audio41232_PlaylistManager.getCurrentPlaylist();
        		if (p != null) {
        			playlist = p;
        			playlist.repeatMode = rMode;
        			playlist.shuffleMode = sMode;
        			syncPlaylistWithService(playlist);
        			refreshPlaylistView();
        			updateShuffleIndicator(getShuffleMode());
        			updateRepeatIndicator(getRepeatMode());
        			if (wasPlayingPlaylist) {
        				audioService.setPlaylist(playlist);
        				audioService.startPosition = 0;
        			}
        		}
        		// Runs even when the manager returned no playlist, so the spinner never outlives
        		// the expand request.
        		stopRefreshAnimation();
        	} else if ("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status name must be a PlaylistStatus constant; only an expanding error
        		// affects the UI by stopping the spinner.
        		String stringExtra = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
        		if (stringExtra != null) {
        			PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
        			switch (status) {
        			case ERROR_LOADING:
        				break;
        			case ERROR_EXPANDING:
        				stopRefreshAnimation();
        				break;
        			case ERROR_SAVING:
        				break;
        			}
        		}
        	}
        }
    }

	/*
	 * Hands a newly loaded playlist to the service, keeping the service's
	 * current track when it is playing the same playlist.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist aPlaylist = audioService.getPlaylist();
			if (aPlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service's playlist differs from the old
				// screen list yet matches the new one; a service playlist that matches neither
				// returns without handing anything over.
				if (!aPlaylist.matches((Object) playlist)) {
					if (!aPlaylist.matches(newPlaylist)) {
						return;
					}
					// Uses the service's index if its item equals the service's current item;
					// otherwise the current item is searched in the new list by item and then by
					// uri. Example: index 4 holds another item and the current item sits at 6 in
					// the new list, so 6 is used.
					int currentIndex = aPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(aPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						currentIndex = -1;
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the live player state so the list rows show it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

    /**
     * Background task that reconciles cache records with files on disk and with the player's
     * state; its activity field must be set before execute, and onPostExecute redraws the list
     * when anything changed, unless the task was cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio41232 activity;

        @Override
        protected final void onPostExecute(Object o) {
            // The result is the Boolean returned by doInBackground, unboxed in the test below.
            Boolean changed = (Boolean)o;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter aAdapter = activity.recyclerView.getAdapter();
                    if (aAdapter != null) {
                        aAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();

            // With no player the check is file-based only; the loop stops early when the task is
            // cancelled.
            if (activity.audioService == null) {
                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.isReady(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // An entry flagged as cached whose file is missing loses the flag; a
                            // missing file name, a disabled cache or an absent file all count as
                            // missing, because exists stays false.
                            if (ci.cached) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = activity.cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = activity.cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // When the service plays another playlist, currentItem is an empty item, so no row
                // is treated as current.
                boolean isPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = null;
                if (isPlayingPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int numItems = activity.playlist.size();
                for (int i = 0; i < numItems && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = false;
                        if (item.isSameAs(currentItem)) {
                            isCurrentItem = true;
                        }
                        if (activity.cacheService.isReady(url)) {
                            boolean exists;
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.cached) {
                                exists = false;
                                if (cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = activity.cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (!exists) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                exists = false;
                                if (cacheEnabled && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0) {
                                    String path = activity.cacheService.getFilePath(ci.fileName);
                                    File file = new File(path);
                                    if (file.exists()) {
                                        exists = true;
                                    }
                                }
                                if (exists) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // queued items are queued again; items shown as playing that are no longer current are stopped
                            CacheItem.CacheState state = ci.state;
                            // Re-queues downloads only when auto-download is on and the item is
                            // downloadable and not a live stream.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // Rows marked PLAYING or STREAMING that are not the service's
                                // current item of this playlist are moved to STOPPED.
                                if (!(isPlayingPlaylist && isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current row takes its status from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves the status
                        // as it is.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }


	/**
	 * Builds a playlist from the expander settings without tracks, registers it as the manager's
	 * current playlist, and asks the manager to expand it from the four resource arrays and save
	 * it as Audio41232_playlist.json; the result arrives as PLAYLIST_EXPANDED or as ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio41232_PlaylistManager.class);
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.path = "Audio41232/playlist_351960_214224_41232";
		pe.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.id = this.getClass().getName();
		// The expander settings match the fixed build in onCreate, so the expanded list gets the
		// same path, id and modes.
		Audio41232_PlaylistManager.setCurrentPlaylist(pe.build());
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio41232_track_files);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio41232_track_titles);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio41232_track_descriptions);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio41232_track_types);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
				"Audio41232_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        startRefreshAnimation();
    }
	
	/**
	 * Creates the adapter on the first call and otherwise swaps in the current playlist; it
	 * restores the scroll position that savePlaybackState stored under listIndex, defaulting to
	 * the top.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(
							this, this, this, playlist, R.layout.audio_list_row_audio41232));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Consumes a pending autoplay or refresh if the service is already bound; unlike the
		// connection handler, a pending refresh also plays track 0 only when the service is
		// stopped, or paused on another playlist.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				refreshPending = false;
			} else if (refreshPending) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	
	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as the -1 a RecyclerView reports for a row without a position,
		// are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
        getEventPrefix();
        getString(R.string.Audio41232_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41232");
	}

	/**
	 * Marks the index as current and, when the adapter has an item there and the service exists,
	 * hands the playlist to the service and starts it with a play action carrying TRACK_INDEX;
	 * without an adapter item or a service nothing is sent.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
			// startService keeps playback running beyond this screen's binding.
			startService(intent);

			// Forces updateTrackUi to take the new track's title from the service.
			titleView = null;
			// If not yet bound, binding with the same intent lets playerConnection refresh the UI
			// once connected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateTrackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences shared under this key, holding REPEAT_MODE and PLAYLIST_MODE; the list
		// position uses the activity's own getPreferences file instead.
		return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Activity.MODE_PRIVATE);
	}

    /**
     * Applies the repeat mode to the service and the local playlist, redraws the indicator, stores
     * the mode name with a synchronous commit and shows the label as a toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String labelText) {
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}
    	updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (labelText != null && labelText.length() > 0) {
			showToast(labelText);
		}
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, and then on the service's
     * playlist; the service copy is shuffled only when hasSameOrder says it is not already in the
     * local order. The mode is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String labelText) {
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		if (mode == Playlist.ShuffleMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist aPlaylist = null;
    	if (audioService != null) {
    		aPlaylist = audioService.getPlaylist();
    	}
		if (aPlaylist != null) {
			aPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean notSamePlaylist = true;
				if (playlist != null) {
					notSamePlaylist = !aPlaylist.hasSameOrder(playlist);
				}
				if (notSamePlaylist) {
					aPlaylist.shuffle();
				}
			}
		}
    	updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (labelText != null && labelText.length() > 0) {
			showToast(labelText);
		}
    }

	/**
	 * Reads the stored mode name, defaulting to OFF; valueOf throws on an unknown stored name and
	 * never returns null, so the fallbacks below are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(stringMode);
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
	
	/**
	 * Same lookup as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String stringMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(stringMode);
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

	private void savePlaybackState() {
		if (layoutManager != null) {
			// -1, meaning no row is fully visible, is stored as 0 so the list restores to the top.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Player state and current index are stored only when a playlist exists;
						// the list position is stored regardless.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for manager-backed playlists, and a spinner requested before
		// the menu existed starts now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the superclass createOptionsMenu with the same inflater.
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				// OFF and any other mode check the repeat-off item.
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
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
			// Stores the scroll position first so the rebuilt list can return to it.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio41232_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41232");
                Analytics.trackEvent("Audio", "Refresh", null);
				handled = true;
				break;
			// Repeat changes are accepted only when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.share:
				// With a track in the service, the text is the formatted listening_to title plus
				// the uri for remote items; otherwise the playlist's current item is described; if
				// both give nothing, LabelFormatter supplies a label for currentTrackIndex.
				String shareSubject = "";
				if (audioService != null && audioService.hasTrack()) {
		    		String trackTitle = audioService.getNowPlayingText();
		    		if (trackTitle != null && trackTitle.length() > 0
		    				&& !trackTitle.equals(getString(R.string.no_track))) {
	    				shareSubject = getString(R.string.listening_to, trackTitle);
		    		}
		    		AudioItem item2 = audioService.getCurrentItem();
		    		if (item2 != null && item2.isRemote()) {
		    			if (shareSubject.length() > 0) {
		    				shareSubject += " ";
		    			}
		    			shareSubject += item2.uri;
		    		}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareSubject = describeTrack(playlist.getCurrentItem());
				}
				if (shareSubject.length() == 0) {
					String trackLabel = LabelFormatter.getLabel(this, currentTrackIndex);
					shareSubject = getString(R.string.listening_to, trackLabel);
				}
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
				startActivity(sendIntent);
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/**
	 * True only when both exist and the service's playlist matches this screen's playlist; the
	 * playback state is not checked.
	 */
	private boolean isPlayingPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist aPlaylist = audioService.getPlaylist();
			if (playlist.matches(aPlaylist)) {
				return true;
			}
		}
		return false;
	}

    /**
     * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item id carries the row index, which onContextItemSelected reads back; an invalid
     * index builds no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone also requires a device with a phone type.
		if (ringtoneEnabled && canSetRingtone()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index; -1 means the entry was not created by this screen.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1: //ringtone
				// Write-settings access is checked first; once granted, the storage permission
				// check runs and then the action itself.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(1, index);
					} else {
						checkSettingsPermission(1, index);
					}
				}
				break;
			case 2: //notification
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(2, index);
					} else {
						checkSettingsPermission(2, index);
					}
				}
				break;
			case 3: //alarm
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(3, index);
					} else {
						checkSettingsPermission(3, index);
					}
				}
				break;
			case 4: //share
				// Shares the row's describeTrack text, falling back to a label; a missing item or
				// playlist gives an error toast instead.
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
				    		String shareSubject = describeTrack(item2);
							if (shareSubject.length() == 0) {
								String trackLabel = LabelFormatter.getLabel(this, currentTrackIndex);
								shareSubject = getString(R.string.listening_to, trackLabel);
							}
							sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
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
			case 6: //track info
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						item2.type.isLiveStream();
						// pendingItem must be set before showDialog(3), because onPrepareDialog
						// for id 3 starts the fetch for it.
						pendingItem = item2;
						showDialog(3);
					}
				}
				break;
			// Downloads the row and plays it when done: a play intent and a playlist-load intent
			// are wrapped as service PendingIntents with separate request codes from IdGenerator,
			// so the two do not share one PendingIntent, and the cache service receives the play
			// one as the autoplay action.
			case 11: //play
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist playlistToLoad = playlist;
						String trackTitle = item2.title;
						Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if (playlistToLoad != null) {
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlistToLoad.id);
						}
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41232_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
						}
						Intent loadIntent = Audio41232_PlaylistManager.createLoadIntent(this, "Audio41232_playlist.json");
						int flags = 0;
						playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, flags));
						PendingIntent pendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, flags);
						if (pendingIntent != null) {
							// The bound cache service is used directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts the service.
							if (cacheService != null) {
								cacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
                            getEventPrefix();
                            getString(R.string.Audio41232_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio41232");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay; live streams and non-downloadable items are
			// skipped.
			case 12: //enqueue
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(item2.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: //dequeue
				// Cancelling requires a bound cache service.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						cacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case 14:
				playTrack(index);
                getEventPrefix();
                getString(R.string.Audio41232_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41232");
				break;
			case 15:
				playTrack(index);
                getEventPrefix();
                getString(R.string.Audio41232_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41232");
				break;
			case 16: //pause
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the row is the service's current track of this
					// playlist.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17: //stop
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			// For the current track the player seeks to 0 and the stored progress is reset; for
			// any other row only the stored progress is reset, which needs the cache service; the
			// list is redrawn when either happened.
			case 18: //rewind
				boolean save3 = false;
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						save3 = true;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
						}
					} else if (cacheService != null) {
						save3 = true;
						cacheService.setProgress(playlist.getUri(index), 0);
					}
					if (save3) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: //remove from cache
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(index);
					if (item2 != null) {
						if (cacheService != null) {
							// Deletes through the bound service, or otherwise through a DELETE
							// intent to the cache service.
							cacheService.deleteCachedFile(item2.uri);
						} else {
							Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
							startService(cacheIntent);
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
     * Remember the action group and row across permission dialogs and the settings round trip; -1
     * means nothing is pending.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;

    /**
     * Stores the pending action, then runs it immediately if storage permission is held. Otherwise
     * it shows a rationale dialog when the system asks for one, or requests the permission
     * directly; the request code is the group id 1 to 3, which onRequestPermissionsResult maps
     * back to a ringtone type.
     */
    private void checkStoragePermission(final int permissionId, int itemId) {
        pendingGroupId = permissionId;
        pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Positive requests the permission using the stored group id; negative
						// clears the pending action.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio41232.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingGroupId);
								break;
							default:
								pendingGroupId = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroupId = -1;
						pendingItemId = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionId);
			}
		} else {
			switch (permissionId) {
				case 1:
					setTrackAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}
            pendingGroupId = -1;
            pendingItemId = -1;
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		AlertDialog permissionDialog = builder.create();
		permissionDialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A grant of the first permission runs the stored action with pendingItemId; a denial does
		// nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending action is cleared after every result, including codes passed to the
		// superclass.
		pendingGroupId = -1;
		pendingItemId = -1;
	}

	/**
	 * Explains why write-settings access is needed; the positive button opens the system screen
	 * for this package, and onActivityResult continues with code 50.
	 */
	private void checkSettingsPermission(final int permissionId, int itemId) {
		pendingGroupId = permissionId;
		pendingItemId = itemId;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: uri makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
						break;
					default:
						pendingGroupId = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private boolean canWriteSettings() {
		// Before Android M, API level 23, there is no runtime check, so writing is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Called by metadata callbacks, possibly off the main thread; the dialog work is posted to the
	 * main handler. It removes progress dialog 3, fills the fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		metadataTask = null;
		pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio41232.this.removeDialog(3);
					// Missing metadata gives only the item title. Otherwise the song title is
					// appended after a blank line, for example "Psalm 23" and "Live" give "Psalm
					// 23", two line separators, then "Live", and a status line plus listener and
					// bitrate lines are built from the metadata.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						String connectStatus;
						// Any non-zero status selects the online text.
						connectStatus = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = connectStatus + lineSeparator
								+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					// Artist, album and year are blanked, so onPrepareDialog hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio41232.this.showDialog(2);
					if (isNewTrackHtml(item.uri)) {
						Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
					} else {
						Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
					}
				}
			});
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewTrackHtml(String metadataUri) {
		return (metadataUri != null && !metadataUri.equals(lastBadHtml));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both closing paths clear showingTrackInfo, so a later recreation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
				// builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String value;
		View sv;
		// Each optional section (artist, album, year, stream status, description) shows its
		// heading, rule and text only when its field is non-empty; an empty title shows the
		// track_has_no_title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						value = getString(R.string.track_has_no_title);
						tv.setText(value);
					} else {
						tv.setText(trackInfoTitle);
					}
				}
				View rive = trackInfoView.findViewById(R.id.artist_heading);
				sv = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (rive != null) {
						rive.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (rive != null) {
						rive.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				rive = trackInfoView.findViewById(R.id.album_heading);
				sv = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (rive != null) {
						rive.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (rive != null) {
						rive.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				rive = trackInfoView.findViewById(R.id.year_heading);
				sv = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (rive != null) {
						rive.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (rive != null) {
						rive.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				rive = trackInfoView.findViewById(R.id.shoutcast_heading);
				sv = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (rive != null) {
						rive.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (rive != null) {
						rive.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				rive = trackInfoView.findViewById(R.id.description_heading);
				sv = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (rive != null) {
						rive.setVisibility(View.VISIBLE);
					}
					if (sv != null) {
						sv.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the scroll view lays out
							// its text; scrolling before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (rive != null) {
						rive.setVisibility(View.GONE);
					}
					if (sv != null) {
						sv.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Starts the fetch for pendingItem while the progress dialog shows, and the callbacks
			// later call showTrackInfo.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadHtml skips the fetch and shows empty
					// metadata at once.
					if (isNewTrackHtml(item.uri)) {
						pendingItem = item;
						Audio41232MetadataTaskCallback callback = new Audio41232MetadataTaskCallback(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingItem = item;
					Audio41232MetadataListener callback = new Audio41232MetadataListener(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						metadataTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths get the playlist folder as a prefix, for example folder
							// "audio" and uri "a.mp3" open "audio/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio41232AssetErrorRunnable(this, item));
							}
						}
					} else {
						RemoteFetchTask task = new RemoteFetchTask(callback);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item, for instance after a restore without one, an error
				// runnable is posted and the event recorded.
				if (this.handler != null) {
					this.handler.post(new Audio41232InfoErrorRunnable(this));
				}
				Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the settings screen: if writing is now allowed, the stored action
		// continues to the storage permission check; otherwise it is dropped.
		if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingGroupId != -1 && pendingItemId != -1) {
					checkStoragePermission(pendingGroupId, pendingItemId);
				}
			} else {
				pendingGroupId = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Reports false only when a TelephonyManager exists and gives PHONE_TYPE_NONE; a missing
	 * manager counts as able.
	 */
	private boolean canSetRingtone() {
		boolean canSet = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int p = tm.getPhoneType();
			if (p == TelephonyManager.PHONE_TYPE_NONE) {
				canSet = false;
			} else {
				canSet = true;
			}
		}
		return canSet;
	}

	/**
	 * Requires mounted external storage, a valid row and a non-live item, and for the ringtone
	 * type also a phone-capable device; it then passes the item, folder and type to
	 * SetRingtoneService, and each failed check shows a toast instead.
	 */
	private void setTrackAsRingtone(int index, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!canSetRingtone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to labels and throws for any other value.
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
	 * Builds "title (album, artist, year)" with only the parts that are present, then appends the
	 * uri for remote items; for example title "T", album "A", year "Y" gives "T (A, Y)". Without a
	 * title the uri is used, and the result is always wrapped in the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			String aTitle = item.title;
			if (aTitle != null && aTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean amendedTitle = false;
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
				if (hasAlbum || hasArtist || hasYear) {
					amendedTitle = true;
				}
				if (amendedTitle) {
					aTitle += " (";
					if (hasAlbum) {
						aTitle += album;
						if (hasArtist) {
							aTitle += ", " + artist;
						}
						if (hasYear) {
							aTitle += ", " + year;
						}
					} else if (hasArtist) {
						aTitle += artist;
						if (hasYear) {
							aTitle += ", " + year;
						}
					} else if (hasYear) {
						aTitle += year;
					}
					aTitle += ")";
				}
				if (item.isRemote()) {
					if (aTitle.length() > 0) {
						aTitle += " ";
					}
					aTitle += item.uri;
				}
				trackDescription = aTitle;
			} else {
				aTitle = item.uri;
				if (aTitle != null && aTitle.length() > 0) {
					trackDescription = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

    @Override
    public void onClick(View v) {
    	if (v != null) {
	    	int id = v.getId();
	    	// Play sends the current index, or 0 without a playlist, after handing the playlist to
	    	// the service.
	    	if (id == R.id.play) {
	    		if (audioService != null) {
	    			audioService.setPlaylist(playlist);
	    			audioService.startPosition = 0;
	    			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	    			intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
	    			startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio41232_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41232");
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
				Intent intent;
				// When the service plays this playlist, prev and next go to the service; otherwise
				// only the local current index moves and the list is redrawn.
				if (isPlayingPlaylist()) {
	    			intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
		    		startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	} else if (id == R.id.next) {
				Intent intent;
				if (isPlayingPlaylist()) {
			    	intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			    	startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
	    	} else if (id == R.id.indicator_shuffle) {
	    		Playlist.ShuffleMode mode = getShuffleMode();
	    		// Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
	    		if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
	    			mode = Playlist.ShuffleMode.SHUFFLE;
	    			setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
	    		} else {
	    			mode = Playlist.ShuffleMode.SEQUENTIAL;
	    			setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
	    		}
	    	} else if (id == R.id.indicator_repeat) {
	    		Playlist.RepeatMode mode = getRepeatMode();
	    		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	    		switch (mode) {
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

    private void startRefreshAnimation() {
        // Without a menu item the request is remembered, and onCreateOptionsMenu starts the
        // spinner once the item exists.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the deferred flag as well, so a later menu creation does not restart the spinner.
        if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
        startProgressWhenReady = false;
    }
    
    /**
     * Looks the seek bar up again, since onStop clears it. When the service plays this playlist it
     * enables the bar, sets duration, position and times, refreshes the title if the view was
     * dropped or shows no-track, and starts polling while playing; otherwise it resets everything
     * to the idle no-track state.
     */
    private void updateTrackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isPlayingPlaylist = false;
			if (audioService != null) {
				isPlayingPlaylist = isPlayingPlaylist();
			}
			if (audioService != null && isPlayingPlaylist) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						String text = audioService.getNowPlayingText();
						setTrackTitle(text);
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
					// A duration of -1 shows 0:00 as the total.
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
				// A new listener replaces the previous one on each call; only user drags seek, and
				// only while the service still plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(value);
							}
							String s = TimeFormatter.format(value);
							setCurrentTime(s);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				boolean isPlaying = audioService.isPlaying();
				setPlayButtonState(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonState(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }
    
    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
    	Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.action.LOAD", null, this, Audio41232_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41232_playlist.json");
    	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    	startService(intent);
    }

	private void savePlaylist() {
		Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41232.PlaylistManager.action.SAVE", null, this, Audio41232_PlaylistManager.class);
		intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41232_playlist.json");
		// The SAVE intent carries only the file name, so the playlist must be registered with the
		// manager first.
		Audio41232_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Exactly one of play or pause is visible; pause shows only when playing and the service is on
	 * this playlist.
	 */
	private void setPlayButtonState(boolean playing) {
		boolean isPlayingPlaylist = false;
		if (playing) {
			if (isPlayingPlaylist()) {
				isPlayingPlaylist = true;
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SHUFFLE only recolors the current drawable with the accent; other modes reset the shuffle
	 * icon with the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive color, ONE_TRACK the
	 * repeat-one icon with the accent, and ALL_TRACKS the plain icon with the accent.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch(mode) {
				case OFF:
					Drawable wrapDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(wrapDrawable);
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
                    wrapDrawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					view.setImageDrawable(wrapDrawable);
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					wrapDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(wrapDrawable);
					int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
					view.setColorFilter(color);
					view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
                    wrapDrawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					view.setImageDrawable(wrapDrawable);
					view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queuing new toasts.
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
	
	private void setTotalTime(String text) {
		// The view is looked up lazily and cached for later calls.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setCurrentTime(String title) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(title);
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so state saving and later comparisons
		// still see it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void startTitleBlink() {
		// Stops the blink and leaves the time visible; nothing happens until the time view has
		// been found.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
}
