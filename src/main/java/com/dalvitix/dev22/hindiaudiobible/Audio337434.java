/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback by binding to AudioService and sending it intents. The
 * playlist is built one of two ways. When Playlist.isExpandable returns false, it is built at once
 * from resource arrays. Otherwise it is loaded, expanded and saved by Audio337434_PlaylistManager
 * through service intents, and the results come back as local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes all of that,
 * so live service events reach the UI only between those calls, through broadcasts and a
 * one-second position poll. Long-pressing a row offers track info (progress dialog 3, then info
 * dialog 2), sharing, ringtone-style sound setting behind permission steps, and cache download
 * actions.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v4.content.ContextCompat;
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
 * Registered as the click listener for the control buttons and as the adapter's callback for row
 * clicks and row context menus.
 */
public class Audio337434 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

  private static boolean defaultEnabled = true;
  /**
   * Static, so one helper is shared by every instance of this activity; isHelperEnabled queries it
   * with the key "none".
   */
  private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

  @Override
  protected final boolean isHelperEnabled() {
    return helper.isEnabled(this, "none");
  }

  @Override
  public final String[] getActivityClasses() {
    return getResources().getStringArray(com.dalvitix.dev22.hindiaudiobible.R.array.activity_000_classes);
  }

  @Override
  protected final String getActivityTitle() {
    return getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
  }

  @Override
  protected final void setContentLayout() {
    setContentView(com.dalvitix.dev22.hindiaudiobible.R.layout.audio_main);
  }

  private Toast toast = null;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Feature switches that decide which context-menu entries onCreateItemContextMenu adds;
   * onContextItemSelected checks the sound switches again before acting.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Local broadcasts are used for every receiver here, so only senders inside this app reach them.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Assigned when the binding connects and set to null in onDestroy, not on disconnect; every use
   * null-checks it. serviceBound tracks the live binding, and bindingStarted stops onStart from
   * binding a second time while a bind is still pending.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean bindingStarted = false;
  private AudioCacheService audioCacheService;

  /**
   * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row are waiting on
   * a permission answer; -1 means nothing is pending, and every outcome path resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;

  private boolean autoPlayPending;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra; it is consumed, and reset
   * to -1, by whichever of onServiceConnected or refreshList first runs with both a playlist and a
   * service.
   */
  private int autoPlayTrack = -1;

  /**
   * Used only as the index passed to LabelFormatter when share text would otherwise be empty.
   */
  int currentTrackIndex = -1;
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * Dropped when the cache service disconnects, since it depends on that service.
   */
  private CacheListener pendingCacheCheck;
  /**
   * Started elsewhere and cancelled in onStop before the cache service reference is cleared,
   * because its background loop reads that reference.
   */
  private CacheSyncTask cacheSyncTask;
  private boolean cacheBound;
  /**
   * Decides whether the refresh item stays in the options menu; saved and restored with the
   * instance state.
   */
  private boolean needRefresh;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;
  private boolean blinkState = false;
  /**
   * A track URI compared in isNewTrackInfo; volatile so a write from another thread is visible to
   * the main thread.
   */
  volatile String lastInvalidTrackInfo;

  /**
   * Created on the main thread with the activity, so track-info results from background tasks are
   * posted through it back to the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Each tick flips the elapsed-time label between visible and invisible, making it flash while
   * playback is paused; started on Paused and stopped through stopTimeBlink.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  /**
   * Polls the service position into the seek bar and time label. It reposts itself after 1000 ms
   * only while the service is playing, so the loop ends by itself on pause or stop, and it also
   * ends once onStop nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int currentTime = audioService.getPosition();
        // A position of -1 means the service has none, so the label shows "0:00".
        if (currentTime != -1) {
          seekBar.setProgress(currentTime);
          setCurrentTime(TimeFormatter.format(currentTime));
        } else {
          seekBar.setProgress(currentTime);
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**
   * True when the track arrays must be expanded by the playlist manager; the playlist then arrives
   * by broadcast rather than being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * The activity's playlist; it may be swapped for the service's own instance when the two match,
   * so both then share one current index and order.
   */
  private Playlist playlist;

  /**
   * Present only while the menu keeps its refresh item. progressStartPending records a spinner
   * request made before the menu existed, and onCreateOptionsMenu acts on it.
   */
  private MenuItem refreshMenuItem;
  private boolean progressStartPending;
  /**
   * The track-info dialog's content view, inflated in onCreateDialog(2); the strings below fill it
   * in onPrepareDialog and are saved across recreation so an open dialog comes back with the same
   * text and scroll offset.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched and the async task doing the fetch; both are cleared when
   * the result is shown or the fetch is cancelled.
   */
  AudioItem pendingAudioItem;
  TrackInfoTask pendingTask;

  /**
   * Tint colours for the controls; the initial value is replaced when onCreate calls
   * applyColorTheme.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;

  /**
   * Sets primaryColor and secondaryColor and tints the controls with them. A color of -1 takes the
   * foreground colour of the toolbar theme; if that theme attribute resolves to 0, primaryColor
   * keeps its previous value. secondaryColor is the theme's inactive variant of primaryColor, or
   * primaryColor itself without a toolbar theme. Primary tints play, pause, previous, next and the
   * time and title texts; secondary tints the shuffle and repeat indicators, which
   * updateShuffleIcon and updateRepeatIcon later retint per mode.
   */
  private void applyColorTheme(final int color) {
    if (color == -1) {
      final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }

    ImageView imageView;

    imageView = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView;

    textView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.track_title);
    if (textView != null) textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_current);
    if (textView != null) textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_total);
    if (textView != null) textView.setTextColor(primaryColor);

  }

  private int controlsBackgroundColor;
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;

  @Override
  protected final void applyToolbarColors(int color, int accentColor) {
    // A color of -1 leaves the control bar background as it is; accentColor goes through
    // unchanged, so -1 there also falls back to the theme.
    if (color != -1) {
      controlsBackgroundColor = color;
      final LinearLayout layout = (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
      if (layout != null) layout.setBackgroundColor(controlsBackgroundColor);
    }
    applyColorTheme(accentColor);
  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean resuming;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setActivityTitle(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);

    // The control bar is a ViewStub inflated with the music_controls layout. NO_ID as the inflated
    // id lets the inflated root keep the id from its own layout. Button lookups below must come
    // after this inflation.
    final ViewStub stub = (ViewStub) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(com.dalvitix.dev22.hindiaudiobible.R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    // Caches the play and pause buttons, which setPlayPauseVisible toggles later.
    if (playButton == null) playButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    ImageButton button;

    button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.next);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) button.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.recycler);
    // Fixed size lets RecyclerView skip a full relayout when only item contents change.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // resuming becomes true when the track-info dialog was open or a fetch was under way, which
    // below makes an expandable playlist load with a max age of 0 instead of one day.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      resuming = showingTrackInfo;
      lastInvalidTrackInfo = savedInstanceState.getString("LastBad7Html");

      final AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (audioItem != null) {
        pendingAudioItem = audioItem;
        resuming = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // Restores the title text shown before recreation.
      if (statusText != null) setStatusText(statusText);

      progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      resuming = false;
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent has no track to auto-play.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Skipped while the playlist manager is already loading or expanding; in that case its result
    // arrives later through PlaylistManagerReceiver.
    if (!Audio337434_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_types,
          com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_files);
      if (playlistExpandable) {
        // One day in milliseconds (86,400,000), passed as the maximum age of the saved playlist
        // file to load.
        long maxAgeMillis = 86400000L;
        needRefresh = true;
        if (resuming || showingTrackInfo) maxAgeMillis = 0L;
        loadPlaylist(maxAgeMillis);
      } else {
        // The non-expandable path builds the playlist synchronously from the four resource arrays,
        // with the persisted shuffle and repeat modes and the class name as its id, and shows it
        // at once.
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337434/playlist_351960_214224_337434";
        final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_files,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_titles,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_descriptions,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_types);
        trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = this.getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // With the manager busy, a fresh start only recomputes whether the playlist is expandable
      // and whether a refresh item is needed; a restored start keeps the saved values.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_types,
            com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_files);
        this.needRefresh = playlistExpandable;
      }
      // The menu does not exist yet, so this normally just sets progressStartPending, and
      // onCreateOptionsMenu then shows the spinner.
      if (Audio337434_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }

    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentAdLayout = (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);

    final Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) rotation = defaultDisplay.getRotation();

    // -1 asks applyColorTheme to take colours from the toolbar theme.
    applyColorTheme(-1);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Lowercases the fixed name and appends a suffix, giving "audio_event".
   */
  private static String getEventName() {
    final String eventName = "Audio";
    return eventName.toLowerCase() + "_event";
  }

  @Override
  protected final String getActivityType() {
    return "Audio";
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Read on every start, so a player-type preference change takes effect the next time the
    // screen becomes visible.
    playbackMode = PodcastPreferences.getPlayerType(this);
    // BIND_AUTO_CREATE creates AudioService if it is not running. bindingStarted stays true until
    // onStop, so a start during a pending bind does not bind twice.
    if (!serviceBound && !bindingStarted) {
      bindingStarted = true;
      final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is rebound whenever the previous onStop unbound it.
    if (!cacheBound) {
      bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when null; onStop unregisters and nulls all three, so each
    // start/stop cycle registers each receiver once.
    if (audioServiceReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // The service is usually not connected yet, so this first shows the "no track" state;
    // onServiceConnected calls it again.
    refreshPlaybackUi();
  }

  // True when the cache service knows a local file for the path and that file exists
  private boolean hasCachedFile(final String path) {
    return audioCacheService != null && path != null && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  private ServiceConnection serviceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service object; if it yields null, audioService
      // stays null and the guarded code below is skipped.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();
      // Resumes the flashing time label if the service is paused on this screen's playlist.
      if (audioService != null && isPlayingOwnPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) blinker.start();
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist simply receives ours, with start position 0 and auto-play off,
        // so nothing starts playing.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else {
          // When the service already holds an equivalent playlist, the activity adopts the
          // service's instance and points the adapter at it, so the list shows the service's
          // current index and order. A non-matching service playlist, from another screen, is left
          // alone.
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        if (autoPlayTrack >= 0) {
          final boolean playingOwnPlaylist = playlist.matches(audioService.getPlaylist());
          // The requested track is played only when the service is stopped, or paused on a
          // different playlist, so a session already running on this playlist is not restarted;
          // the request is cleared either way.
          if (audioService.isStopped() || (audioService.isPaused() && !playingOwnPlaylist)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // Icons are redrawn from the persisted modes once the service is known.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference and bindingStarted stays set
      // until onStop.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      // Points the cache service at the shared "audio_cache.dat" file, then loads and merges this
      // screen's "Audio337434_cache.dat" into it.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio337434_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingCacheCheck = null;
    }
  };


  /**
   * Receivers are unregistered while stopped, so manager broadcasts sent during that time are
   * missed. For expandable playlists the manager status is queried again here: EXPANDED runs
   * expansion once more, and SAVED reloads the saved file if it is at most a day old.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      final PlaylistStatus playlistStatus = Audio337434_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylist(86400000L);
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
    // Saves the list position and current track before the activity can be killed in the
    // background.
    super.onPause();
    savePlaylistIndex();
    retainingInstance = false;
  }

  @Override
  public final void refreshAds() {
    super.refreshAds();
    final LinearLayout contentAdLayout = (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Skipped while the manager is already saving or expanding; expandPlaylist asks the manager to
    // save after expanding.
    if (playlistExpandable && !Audio337434_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

    // Cancelled before the cache service reference is set to null below, because the task's
    // background loop reads that reference.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    // bindingStarted is reset so the next onStart binds again.
    if (serviceBound) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindingStarted = false;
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

    // Nulling seekBar ends the progress poll at its next run; nulling trackTitleView makes
    // setStatusText and refreshPlaybackUi look the view up again.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // Cancels an in-flight track-info fetch so its callback does not post into a destroyed
    // activity.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingAudioItem = null;
    audioService = null;
    blinker.stop();
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being recreated for a configuration change; onPause clears the
    // flag again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys written here must match those read back in onCreate; change both together.
    super.onSaveInstanceState(outState);
    if (pendingAudioItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    }
    outState.putString("LastBad7Html", lastInvalidTrackInfo);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is open; otherwise the last stored
    // value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Publishes a playlist skeleton with the fixed path, persisted modes and class-name id as the
   * manager's current playlist, then starts EXPAND with the four resource array ids, the JSON
   * filename and save-after-expanding set. The result comes back as PLAYLIST_EXPANDED or an ERROR
   * broadcast, and both stop the spinner started here.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio337434_PlaylistManager.class);
    final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Audio337434/playlist_351960_214224_337434";
    builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = this.getClass().getName();
    Audio337434_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_files);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_titles);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_descriptions);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        com.dalvitix.dev22.hindiaudiobible.R.array.Audio337434_track_types);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio337434_playlist.json");
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist and consumes any pending auto-play. The first call creates the
   * adapter with this activity as item-click and context-menu listener; later calls only swap the
   * playlist in. When the playlist arrives by broadcast after the service connected,
   * onServiceConnected found no playlist and skipped auto-play, so the request is handled here
   * instead.
   */
  private void refreshList() {
    if (recyclerView == null) return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this,
          this, this, playlist,
          com.dalvitix.dev22.hindiaudiobible.R.layout.audio_list_row_audio337434));
    } else {
      final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll to the index previously saved when the activity was paused
    final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      final int position = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final boolean playingOwnPlaylist = playlist.matches(audioService.getPlaylist());
        // Same rule as in onServiceConnected: auto-play only when the service is stopped, or
        // paused on another playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !playingOwnPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        final boolean playingOwnPlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingOwnPlaylist)) {
          playTrack(0);
        }
      } else return;
      autoPlayPending = false;
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
    if (index < 0) return;
    playTrack(index);
    getEventName();
    getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
    Analytics.trackEvent("Audio", "Play", "Audio337434");
  }

  /**
   * Marks the index as current in the activity playlist, then uses the adapter's item at that
   * index to check the row exists. The whole playlist goes to the service with start position 0
   * and auto-play off, and a play intent carries the index. trackTitleView is nulled so
   * refreshPlaybackUi replaces the title with the new now-playing text.
   */
  private void playTrack(int index) {
    if (playlist != null) playlist.setCurrentIndex(index);
    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = (adapter == null) ? null : adapter.getItem(index);
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      // After a disconnect the same play intent is used to bind again; onServiceConnected then
      // refreshes the UI.
      if (serviceBound) {
        refreshPlaybackUi();
      } else {
        bindingStarted = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * A named preferences file holding the persisted REPEAT_MODE and PLAYLIST_MODE; scroll position
   * and current track go to the activity's own preferences instead.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode everywhere it is kept: the service, the playlist, the icon and the
   * preferences. commit writes synchronously, so getRepeatMode right after sees the new value. An
   * empty or null message shows no toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode newMode, final String message) {
    if (audioService != null) audioService.setRepeatMode(newMode);
    if (playlist != null) playlist.repeatMode = newMode;
    updateRepeatIcon(newMode);
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the activity playlist, shuffling it for SHUFFLE, then on the service's
   * playlist. When the service holds the same instance (adopted in onServiceConnected), its order
   * already matches after the first shuffle, so it is not shuffled a second time. A service
   * playlist with a different order, or any service playlist when ours is null, is shuffled
   * itself.
   */
  private void setShuffleMode(final Playlist.ShuffleMode newMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }
    final Playlist servicePlaylist = (audioService == null) ? null : audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE &&
          ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(newMode);
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", newMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Reads the persisted name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException for
   * a stored string that is not a constant name and never returns null, so the playlist and
   * service fallbacks apply only when getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) repeatMode = playlist.repeatMode;
      else repeatMode = (audioService == null) ? Playlist.RepeatMode.OFF : audioService.getRepeatMode();
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    final SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) shuffleMode = playlist.shuffleMode;
      else shuffleMode = (audioService == null) ? Playlist.ShuffleMode.SEQUENTIAL : audioService.getShuffleMode();
    }
    return shuffleMode;
  }

  private void savePlaylistIndex() {
    if (layoutManager != null) {
      // NO_POSITION, for example with an empty list, is stored as 0 so refreshList scrolls to the
      // top.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
      // Save scroll position for when the activity resumes
      final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          // Player state and current index are stored only when a playlist exists.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(com.dalvitix.dev22.hindiaudiobible.R.menu.audio_list_options_menu, menu);
    // The share item, when enabled, is forced into the action bar with the share icon.
    if (!shareMenuEnabled) {
      menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
    } else {
      final MenuItem item = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_share_black_24dp);
        }
      }
    }
    // The refresh item exists only when needRefresh is set; refreshMenuItem is kept so the spinner
    // can be put on it, and a spinner requested before the menu existed starts now.
    if (!needRefresh) {
      refreshMenuItem = null;
      menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
    } else {
      refreshMenuItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
      if (progressStartPending) startRefreshAnimation();
    }
    return super.createOptionsMenu(menuInflater, menu);
  }

  /**
   * Runs each time the menu opens, so the checked shuffle and repeat radio items always reflect
   * the persisted modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem item;
    SubMenu subMenu;

    item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = subMenu.findItem(itemId);
        if (item != null) item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      subMenu = item.getSubMenu();
      if (subMenu != null) {
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        // OFF, and any other value, checks the "off" item.
        switch (repeatMode) {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        item = subMenu.findItem(itemId);
        if (item != null) item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result = false;
    int itemId = item.getItemId();
    switch (itemId) {
      // Saves the scroll position first, because expansion replaces the playlist and refreshList
      // then scrolls back to it.
      case R.id.refresh:
        savePlaylistIndex();
        expandPlaylist();
        getEventName();
        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
        Analytics.trackEvent("Audio", "Refresh", "Audio337434");
        Analytics.trackEvent("Audio", "Refresh", null);
        result = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;
      // result stays false for the shuffle items, so the item is also passed to super.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      // Repeat items count as handled only when a playlist exists; otherwise they go on to super.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          result = true;
        }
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
      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this,
              audioService.getClass());
          startService(intent);
        }
        result = true;
        break;
      // Share text prefers the service's now-playing text wrapped in listening_to, followed by a
      // space and the URI when the current item is remote. Without a service track, the activity
      // playlist's current item is formatted by buildShareText. If the result is still empty,
      // LabelFormatter supplies a label for currentTrackIndex.
      case R.id.share:
      {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();
          // The "no track" placeholder is not shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track))) {
            shareText = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, title);
          }
          final AudioItem currentTrack = audioService.getCurrentItem();
          if (currentTrack != null && currentTrack.isRemote()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += currentTrack.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildShareText(playlist.getCurrentItem());
        }
        if (shareText.length() == 0) {
          shareText = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to,
              LabelFormatter.getLabel(this, currentTrackIndex));
        }
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
      }
      result = true;
      break;
      default:
        result = false;
    }
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * True only when the service is known and its playlist matches this screen's; service events and
   * controls are ignored or handled locally otherwise.
   */
  private boolean isPlayingOwnPlaylist() {
    return (audioService != null) && (playlist != null) &&
        playlist.matches(audioService.getPlaylist());
  }

  /**
   * The group id encodes the action and the item id encodes the row position, which
   * onContextItemSelected decodes. Groups added here: 6 track info, 1 ringtone (only on devices
   * with a phone), 2 notification sound, 3 alarm sound and 4 share. An invalid position adds
   * nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null || !playlist.isValidIndex(position)) return;
    final AudioItem audioItem = playlist.getItem(position);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, position, 0,
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_title);
    }
    if (ringtoneEnabled && hasPhoneService())
      menu.add(1, position, 0,
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_ringtone);
    if (notificationEnabled)
      menu.add(2, position, 0,
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_notification_sound);
    if (alarmEnabled)
      menu.add(3, position, 0,
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_alarm_sound);
    if (shareEnabled)
      menu.add(4, position, 0,
          com.dalvitix.dev22.hindiaudiobible.R.string.audio_context_menu_share);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int position = item.getItemId();
    // An item id of -1 does not carry a row position, so it goes to super.
    if (position == -1) return super.onContextItemSelected(item);
    switch (item.getGroupId()) {
      // Setting a sound takes up to three steps: on API 23 and above the write-settings permission
      // via a system screen, then the storage permission, then setItemSound. Each step resumes the
      // next through pendingPermissionType and pendingPermissionItem.
      case 1:
      {
        if (!ringtoneEnabled) break;
        if (!canWriteSettings()) { requestSettingsPermission(1, position); break; }
        requestStoragePermission(1, position);
      }
      break;
      case 2:
      {
        if (!notificationEnabled) break;
        if (!canWriteSettings()) { requestSettingsPermission(2, position); break; }
        requestStoragePermission(2, position);
      }
      break;
      case 3:
      {
        if (!alarmEnabled) break;
        if (!canWriteSettings()) { requestSettingsPermission(3, position); break; }
        requestStoragePermission(3, position);
      }
      break;
      // Shares one row's text; a missing playlist or item shows an error toast instead of starting
      // the chooser.
      case 4:
      {
        Intent intent = null;
        if (shareEnabled) {
          String shareText = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              shareText = buildShareText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to,
                    LabelFormatter.getLabel(this, currentTrackIndex));
              }
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) startActivity(intent);
        }
      }
      break;
      // Records the item and shows progress dialog 3; onPrepareDialog(3) then starts the matching
      // fetch task for pendingAudioItem.
      case 6:
      {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingAudioItem = audioItem;
            showDialog(3);
          }
        }
      }
      break;
      // Download-then-play for a downloadable, non-live item. A play intent carrying the row
      // index, playlist id, manager action prefix, optional title and a pending load intent (so
      // the service can reload the playlist) is wrapped in a PendingIntent and attached to the
      // download. Each PendingIntent gets a fresh request code from IdGenerator so they do not
      // replace one another. Without a bound cache service the same request is sent as a DOWNLOAD
      // intent with AUTOPLAY.
      case 11:
      {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            final int cacheRequestId = IdGenerator.next();
            final Playlist currentPlaylist = playlist;
            final String title = audioItem.title;
            final Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337434_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
              playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
            final Intent loadIntent = Audio337434_PlaylistManager.createLoadIntent(this,
                "Audio337434_playlist.json");
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            final PendingIntent pendingIntent = PendingIntent.getService(this, cacheRequestId, playIntent, 0);
            if (pendingIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
              } else {
                final Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
              Analytics.trackEvent("Audio", "Play", "Audio337434");
            } else {
              Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      break;
      // Plain download with no auto-play, through the bound cache service or a DOWNLOAD intent.
      case 12:
      {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              final Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
      }
      break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
      {
        if (playlist != null && audioCacheService != null) {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
      }
      break;
      case 14:
      {
        playTrack(position);
        getEventName();
        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337434");
      }
      break;
      case 15:
      {
        playTrack(position);
        getEventName();
        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337434");
      }
      break;
      // Pause and stop act only when the row is the current track of this playlist inside the
      // service.
      case 16: {
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      case 17: {
        if (audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      break;
      // Resets a row's saved progress to 0. For the row that is playing, the service also seeks to
      // 0. A row that is not playing is reset only when the cache service is bound. The adapter is
      // redrawn only if something was reset.
      case 18: {
        if (audioService != null && playlist != null) {
          boolean refresh = false;
          final boolean currentItem = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
          if (currentItem) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(position), 0);
            refresh = true;
          }
          if (refresh) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      }
      break;
      // Deletes the row's cached file through the bound cache service, or with a DELETE intent
      // when it is not bound.
      case 19:
      {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) audioCacheService.deleteCachedFile(audioItem.uri);
            else {
              final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
      }
      break;
      default: return super.onContextItemSelected(item);
    }
    // Every listed group reports the item as handled, even when a disabled feature switch made it
    // do nothing.
    return true;
  }

  /**
   * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, a rationale
   * dialog is shown first when the system asks for one, otherwise the permission is requested at
   * once. The sound type (1 to 3) is the request code, so onRequestPermissionsResult can map the
   * answer back. If it is already granted, the sound is set right away and the pending state
   * cleared.
   */
  private void requestStoragePermission(int permissionRequestType, int position) {
    pendingPermissionType = permissionRequestType;
    pendingPermissionItem = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final String description = getString(com.dalvitix.dev22.hindiaudiobible.R.string.file_save_permission_request);
        showPermissionDialog(description,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Reads the field rather than the parameter, so it uses whatever type is
                    // pending when the button is pressed.
                    ActivityCompat.requestPermissions(Audio337434.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionType);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                    return;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
      }
    } else {
      switch (permissionRequestType) {
        case 1: setItemSound(position, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setItemSound(position, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setItemSound(position, RingtoneManager.TYPE_ALARM); break;
      }
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing by
   * back or outside touch goes to cancelListener.
   */
  private void showPermissionDialog(final String description,
      final DialogInterface.OnClickListener clickListener,
      final DialogInterface.OnCancelListener cancelListener) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setMessage(description)
          .setPositiveButton(android.R.string.ok, clickListener)
          .setNegativeButton(android.R.string.cancel, clickListener)
          .setOnCancelListener(cancelListener);
      final AlertDialog dialog = builder.create();
      dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode,
      final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      // An empty grantResults array, as for an interrupted request, is treated the same as a
      // denial.
      case 1: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setItemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE); break;
      case 2: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setItemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION); break;
      case 3: if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        setItemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM); break;
      default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;
      }
      // Pending state is cleared after every result, including request codes passed to super.
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
  }

  /**
   * Explains the need, and on OK opens the system write-settings screen for this package with
   * request code 50; onActivityResult continues from there. Negative or cancel clears the pending
   * request.
   */
  private void requestSettingsPermission(int permissionRequestType, int position) {
    pendingPermissionType = permissionRequestType;
    pendingPermissionItem = position;
    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            final Intent intent = new Intent(
                Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
            startActivityForResult(intent, 50);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            return;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    };
    final String description = getString(com.dalvitix.dev22.hindiaudiobible.R.string.write_settings_permission_request);
    showPermissionDialog(description, clickListener, cancelListener);
  }

  /**
   * Below API 23 write-settings access comes with installation, so it counts as granted.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= 23)
        ? Settings.System.canWrite(this) : true;
  }

  /**
   * May be called from fetch callbacks off the main thread, so all UI work is posted through
   * handler. It closes progress dialog 3, builds the title and stream-status text, clears the
   * fields this path never fills, and shows info dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem,
      final StreamMetadata streamMetadata) {
    pendingTask = null;
    pendingAudioItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        // The check against StreamMetadata.empty() is by reference.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
          final String lineSeparator = System.getProperty("line.separator");
          // With title "A" and song title "B" the dialog title becomes "A", two line separators,
          // then "B".
          if (streamMetadata.getSongTitle().length() > 0) {
            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                + streamMetadata.getSongTitle();
          } else trackInfoTitle = audioItem.title;
          trackInfoShoutcast = getString((streamMetadata.status != 0) ?
              com.dalvitix.dev22.hindiaudiobible.R.string.metadata_status_online :
              com.dalvitix.dev22.hindiaudiobible.R.string.metadata_status_offline)
              + lineSeparator
              + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_current_listeners,
                          streamMetadata.currentListeners, streamMetadata.uniqueListeners) + lineSeparator
              + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_peak_listeners, streamMetadata.peakListeners)
              + lineSeparator
              + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_max_listeners, streamMetadata.maxListeners)
              + lineSeparator
              + getString(com.dalvitix.dev22.hindiaudiobible.R.string.metadata_bitrate, streamMetadata.bitrate);
        } else {
          trackInfoTitle = audioItem.title;
          trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        // The analytics label records whether the URI differs from lastInvalidTrackInfo.
        if (isNewTrackInfo(audioItem.uri)) {
          Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
        } else {
          Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
        }
      }
    });
  }

  /**
   * False for a null URI or one equal to lastInvalidTrackInfo.
   */
  private boolean isNewTrackInfo(final String uri) {
    return (uri != null) && !uri.equals(lastInvalidTrackInfo);
  }

  /**
   * Managed dialogs are created once per id and reused until removeDialog, so content is filled in
   * onPrepareDialog, which runs before each show.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2: {
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(com.dalvitix.dev22.hindiaudiobible.R.layout.audio_track_info, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(com.dalvitix.dev22.hindiaudiobible.R.string.track_info_dialog_title)
                .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps a closed dialog from being shown
                        // again after recreation.
                        showingTrackInfo = false;
                      }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                      }
                    });
        return builder.create();
      }

      case 3: {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(com.dalvitix.dev22.hindiaudiobible.R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch and removes the dialog so the next
            // request builds a fresh one; with no task running, the dialog is only dismissed.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingAudioItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section is shown only when its text is non-empty; the heading and divider are hidden
    // along with the text.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        View heading;
        View line;

        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
            textView.setText(trackInfoTitle);
          else textView.setText(getString(com.dalvitix.dev22.hindiaudiobible.R.string.track_has_no_title));
        }

        heading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_heading);
        line = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_heading);
        line = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_heading);
        line = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_heading);
        line = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }

        heading = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_heading);
        line = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) heading.setVisibility(View.VISIBLE);
          if (line != null) line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved offset is applied after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) heading.setVisibility(View.GONE);
          if (line != null) line.setVisibility(View.GONE);
          if (textView != null) textView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      final AudioItem audioItem = pendingAudioItem;
      if (audioItem != null) {
        // A live stream with a new URI gets a metadata fetch; a URI equal to lastInvalidTrackInfo
        // is shown straight away without metadata.
        if (audioItem.type.isLiveStream()) {
          if (isNewTrackInfo(audioItem.uri)) {
            pendingAudioItem = audioItem;
            final MetadataFetchTask fetcher = new MetadataFetchTask(new Audio337434MetadataTaskCallback(this, audioItem));
            pendingTask = fetcher;
            fetcher.execute(new String[]{audioItem.uri});
          } else {
            showTrackInfo(audioItem, StreamMetadata.empty());
          }
        } else {
          pendingAudioItem = audioItem;
          final Audio337434MetadataListener listener = new Audio337434MetadataListener(this, audioItem);
          // Assets are opened through the asset manager, below the playlist folder when one is
          // set: folder "audio" and URI "a.mp3" open "audio/a.mp3". Other items are fetched
          // remotely by URI.
          if (audioItem.isAsset()) {
            final AssetInfoTask fetcher = new AssetInfoTask(listener);
            pendingTask = fetcher;
            try {
              String uri = audioItem.uri;
              final String audioFolder = playlist != null ? playlist.folder : null;
              if (audioFolder != null && !"".equals(audioFolder))
                uri = audioFolder + "/" + uri;
              final AssetFileDescriptor afd = getAssets().openFd(uri);
              fetcher.execute(new AssetFileDescriptor[] {afd});
            } catch (IOException ex) {
              // On failure the pending task and item are cleared, and the track info without
              // metadata is posted to the main thread.
              ex.printStackTrace();
              pendingTask = null;
              pendingAudioItem = null;
              if (handler != null) {
                handler.post(new Audio337434AssetErrorRunnable(this, audioItem));
              }
            }
          } else {
            final RemoteFetchTask fetcher = new RemoteFetchTask(listener);
            pendingTask = fetcher;
            fetcher.execute(new String[] {audioItem.uri});
          }
        }
      } else {
        // Without an item there is nothing to fetch, so an error runnable is posted to the UI
        // thread.
        if (handler != null) {
          handler.post(new Audio337434InfoErrorRunnable(this));
        }
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
      }
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    switch (requestCode) {
      // Back from the write-settings screen: if access is now allowed and a request is still
      // pending, continue to the storage step; otherwise drop the request.
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
            requestStoragePermission(pendingPermissionType, pendingPermissionItem);
          }
        } else {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhoneService() {
    final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having phone service.
    return (manager == null) ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks, in order, that external storage is mounted, a playlist exists, the position is valid,
   * the item is not a live stream, and, for ringtones only, that the device has phone service.
   * Each failed check shows its own toast. On success SetRingtoneService gets the item, the
   * playlist folder and the RingtoneManager type, and reports back through the RINGTONE_SET or
   * ERROR broadcasts.
   */
  private void setItemSound(final int menuItemId, final int type) {
    final String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        final AudioItem audioItem = (playlist.isValidIndex(menuItemId)) ?
            playlist.getItem(menuItemId) : null;
        if (audioItem != null) {
          if (!audioItem.type.isLiveStream()) {
            if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
              final Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            } else
              Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else
            Toast.makeText(this, getString(com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_live_stream,
                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else
          Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      } else
        Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else
      Toast.makeText(this, getString(com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_no_external_storage,
          getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Throws for any value other than the three RingtoneManager types passed by setItemSound.
   */
  private String getSoundTypeName(final int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(com.dalvitix.dev22.hindiaudiobible.R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(com.dalvitix.dev22.hindiaudiobible.R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(com.dalvitix.dev22.hindiaudiobible.R.string.alarm_sound);
      default: throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Builds "title (artist, album, year)" from whichever of those parts are non-empty, adds a space
   * and the URI for remote items, and wraps the result in listening_to. With title "Psalm 1",
   * artist "Reader" and album "Psalms" the text is "Psalm 1 (Reader, Psalms)". An item with no
   * title uses its URI alone.
   */
  private String buildShareText(AudioItem audioItem) {
    String shareText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        final String artist = audioItem.artist;
        final String album = audioItem.album;
        final String year = audioItem.year;
        final boolean hasArtist = (artist != null && artist.length() > 0);
        final boolean hasAlbum = (album != null && album.length() > 0);
        final boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        shareText = title;
        if (audioItem.isRemote()) {
          if (shareText.length() > 0) shareText += " ";
          shareText += audioItem.uri;
        }
      } else {
        final String url = audioItem.uri;
        if (url != null && url.length() > 0) shareText = audioItem.uri;
      }
    }
    return getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, shareText);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles the playlist manager's results; registered only between onStart and onStop.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service's playlist
        // with the old one; the service is given the new playlist only if it held none or held
        // ours.
        boolean refreshService = (audioService == null) ? false :
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        // The loaded playlist takes the persisted modes rather than those stored in the file.
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio337434_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio337434.this.playlist = playlist;
          Audio337434.this.playlist.repeatMode = repeatMode;
          Audio337434.this.playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(Audio337434.this.playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Saves right after loading so the saved file carries the current modes.
          savePlaylist();
          if (refreshService) {
            audioService.setPlaylist(Audio337434.this.playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingOwnPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) blinker.start();
          }
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no usable saved file, the playlist is rebuilt by expansion from resources.
        expandPlaylist();
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as for a loaded playlist, without a save here; the spinner stops in every
        // case.
        final boolean refreshService = (audioService == null) ? false :
            (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio337434_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio337434.this.playlist = playlist;
          Audio337434.this.playlist.repeatMode = repeatMode;
          Audio337434.this.playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(Audio337434.this.playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (refreshService) {
            audioService.setPlaylist(Audio337434.this.playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnimation();
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do once the playlist has been saved
      } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusStr = intent.getStringExtra(
            "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // Enum.valueOf throws IllegalArgumentException for a status name that is not a
          // PlaylistStatus constant.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING: break;
            case ERROR_SAVING: break;
            default: break;
          }
        }
      }
    }
  }

  /**
   * Mirrors AudioService events on the controls, but drops every event while the service is not
   * playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!isPlayingOwnPlaylist()) return;
      if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
        final String playbackStateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
        intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
        switch (playbackState) {
          // Preparing shows the pause button and resets time and seek bar to zero.
          case Preparing:
          {
            if (audioService != null) setStatusText(audioService.getNowPlayingText());
            setPlayPauseVisible(true);
            stopTimeBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          break;

          case Playing:
          {
            // refreshPlaybackUi reads duration and position and restarts the one-second poll.
            refreshPlaybackUi();
            setPlayPauseVisible(true);
            stopTimeBlink();
          }
          break;

          case Paused:
          {
            setPlayPauseVisible(false);
            if (blinker != null) blinker.start();
          }
          break;

          // Stopped resets time and seek bar and blanks the title, unless it already shows the "no
          // track" text.
          case Stopped:
          {
            if (seekBar == null) seekBar = (SeekBar) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            setPlayPauseVisible(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track)))
              setStatusText("");
          }
          break;

          default:
            break;
        }
        // Redrawn after every state change so the row indicators match the new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          final int seekPosition = intent.getIntExtra(
              "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String status = intent.getStringExtra(
            "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the "no track" string; when stopped, a new text is blanked unless the
        // title currently shows "no track".
        if (status == null || status.length() == 0) {
          status = getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track);
        } else if (audioService != null &&
            audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(
            getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track))) {
          status = "";
        }
        // TRACK_CHANGED matches no branch, so it changes nothing; ERROR shows its message when one
        // is present.
        setStatusText(status);
      } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
          && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
        final String errorMessage = intent.getStringExtra(
            "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
        if (errorMessage != null) setStatusText(errorMessage);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {

    }
  }

  // Brings the cached state of each playlist item in line with the files on disk and the player
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute; doInBackground dereferences it without a check.
     */
    Audio337434 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean update = false;

      // Without a playlist and a bound cache service nothing is checked and the result is false.
      if (activity.playlist != null && activity.audioCacheService != null) {

        final boolean cacheEnabled = CacheSettings.isCacheEnabled();
        final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          final boolean playingOwnPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, the current track is AudioItem.empty(), so no
          // row counts as current.
          final AudioItem serviceCurrentTrack = (playingOwnPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              final boolean currentTrack = audioItem.isSameAs(serviceCurrentTrack);
              if (activity.audioCacheService.isReady(uri)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // An entry flagged as cached loses the flag when caching is off or its file is
                // gone. A DOWNLOADED entry gains the flag if its file exists and is reset to NONE
                // otherwise.
                if (cacheItem.cached) {
                  final boolean readyToPlay = cacheEnabled &&
                      activity.hasCachedFile(cacheItem.fileName);
                  if (!readyToPlay) {
                    activity.audioCacheService.setFlag(uri, false);
                    update = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean readyToPlay = cacheEnabled &&
                      activity.hasCachedFile(cacheItem.fileName);
                  if (readyToPlay) {
                    activity.audioCacheService.setFlag(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  update = true;
                }
                final CacheItem.CacheState cacheState = cacheItem.state;
                // With auto-download enabled, queued entries are queued again. Only downloadable
                // items that are not live streams qualify.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    activity.audioCacheService.download(audioItem.uri);
                } else {
                  // A PLAYING or STREAMING status on any row other than the service's current
                  // track is stale and becomes STOPPED.
                  if ((cacheState == CacheItem.CacheState.PLAYING ||
                      cacheState == CacheItem.CacheState.STREAMING) && (!playingOwnPlaylist || !currentTrack)) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    update = true;
                  }
                }
              }
              // The current row's status follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; in any other state the row is skipped without marking a
              // change.
              if (playingOwnPlaylist && currentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                } else continue;
                update = true;
              }
            }
          }
        } else {
          // Without the service only the cached-flag and DOWNLOADED checks run.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            final AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (activity.audioCacheService.isReady(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  final boolean readyToPlay = cacheEnabled &&
                      activity.hasCachedFile(cacheItem.fileName);
                  if (readyToPlay) continue;
                  activity.audioCacheService.setFlag(uri, false);
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean readyToPlay = cacheEnabled &&
                      activity.hasCachedFile(cacheItem.fileName);
                  if (readyToPlay) {
                    activity.audioCacheService.setFlag(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                } else continue;
                update = true;
              }
            }
          }
        }

      }
      return new Boolean(update);
    }

    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onPostExecute(Object results) {
      // Runs on the main thread; the list is redrawn only when some entry changed and the task was
      // not cancelled.
      boolean refresh = (Boolean) results;
      if (!isCancelled() && refresh && activity.recyclerView != null) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the service's position. When the
   * service playlist matches the argument but not the field, the argument's current index is
   * recovered: the service playlist's own index if it still points at the service's current item,
   * else a lookup by item, else by URI. The player state is copied whenever the service has a
   * playlist. The early returns skip the hand-over.
   */
  private void syncPlaylistWithService(Playlist playlist) {
    if (audioService == null || playlist == null) return;
    final Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.prepare();
      if (!servicePlaylist.matches((Object) this.playlist)) {
        if (!servicePlaylist.matches(playlist)) return;
        int trackIndex = servicePlaylist.getCurrentIndex();
        if (trackIndex == -1 ||
            !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
          trackIndex = -1;
          final AudioItem serviceCurrentTrack = audioService.getCurrentItem();
          if (serviceCurrentTrack != null) {
            trackIndex = playlist.indexOf(serviceCurrentTrack);
            if (trackIndex == -1) {
              trackIndex = playlist.indexOfUri(serviceCurrentTrack.uri);
            }
          }
        }
        if (playlist.isValidIndex(trackIndex)) playlist.setCurrentIndex(trackIndex);
      }
      playlist.playerState = audioService.getState();
    }

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;

  }

  @Override
  public void onClick(View view) {
    if (view == null) return;
    final int id = view.getId();
    // Play sends the current index, or 0 without a playlist, so playback resumes at the selected
    // row.
    if (id == com.dalvitix.dev22.hindiaudiobible.R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
            (playlist != null) ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio337434_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337434");
      }
    } else if (id == com.dalvitix.dev22.hindiaudiobible.R.id.pause) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (id == com.dalvitix.dev22.hindiaudiobible.R.id.prev) {
      // Previous and next go to the service only when it plays this playlist; otherwise they just
      // move the local selection and redraw the list.
      if (isPlayingOwnPlaylist()) {
        final Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlayingOwnPlaylist()) {
        final Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          final RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        } else
          Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.dalvitix.dev22.hindiaudiobible.R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.dalvitix.dev22.hindiaudiobible.R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
      // each step.
      switch (getRepeatMode()) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(com.dalvitix.dev22.hindiaudiobible.R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Before the menu exists there is no item to put the spinner on, so the request is remembered
   * and onCreateOptionsMenu starts it.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      progressStartPending = false;
    } else progressStartPending = true;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressStartPending = false;
  }

  /**
   * Mirrors the title text; saved across recreation and compared with the "no track" string to
   * decide when to overwrite it.
   */
  private String statusText;

  /**
   * Redraws the seek bar, times, title and play/pause from the service. The seek bar is looked up
   * again each time because onStop nulls it. Without a service, or while it plays another
   * playlist, everything resets to zero with the "no track" text and the seek bar disabled.
   */
  private void refreshPlaybackUi() {
    seekBar = (SeekBar) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingOwnPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayPauseVisible(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setStatusText(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track));
        stopTimeBlink();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced when the view is not cached yet or currently shows nothing or "no
        // track", so text set from a broadcast is not overwritten.
        if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dalvitix.dev22.hindiaudiobible.R.string.no_track)))
          setStatusText(audioService.getNowPlayingText());
        final int currentTime = audioService.getPosition();
        if (currentTime != -1) {
          seekBar.setProgress(currentTime);
          setCurrentTime(TimeFormatter.format(currentTime));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        final int totalTime = audioService.getDuration();
        // A duration of -1 means the service does not know it yet.
        if (totalTime != -1) setTotalTime(TimeFormatter.format(totalTime));
        else setTotalTime("0:00");

        // Starts the one-second poll only while playing.
        if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
      } else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // User drags seek the service only for this screen's playlist; the time label follows
          // the thumb either way.
          if (fromUser && audioService != null) {
            if (isPlayingOwnPlaylist()) audioService.seekTo(progress);
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      setPlayPauseVisible(audioService.isPlaying());
    }

  }

  /**
   * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis; the
   * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(final long maxAgeMillis) {
    final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.action.LOAD", null,
        this, Audio337434_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio337434_playlist.json");
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void savePlaylist() {
    final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337434.PlaylistManager.action.SAVE", null,
        this, Audio337434_PlaylistManager.class);
    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
        "Audio337434_playlist.json");
    // The intent carries only the filename, so the playlist itself is handed over through
    // setCurrentPlaylist before the service starts.
    Audio337434_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Exactly one of play and pause is visible: pause only when playing is true and the service
   * plays this playlist, play in every other case.
   */
  private void setPlayPauseVisible(boolean playing) {
    final boolean isMyPlaylistPlaying = (playing && isPlayingOwnPlaylist());
    if (playButton == null) playButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
    if (playButton != null) {
      if (isMyPlaylistPlaying) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
    if (pauseButton != null) {
      if (isMyPlaylistPlaying) pauseButton.setVisibility(View.VISIBLE);
      else pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        // Shuffle on keeps the current drawable and just takes the active tint.
        case SHUFFLE:
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
      }
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        // Repeat-one has its own drawable; ALL_TRACKS uses the plain repeat drawable with the
        // active tint, and OFF the same drawable with the inactive tint.
        case ONE_TRACK:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is created and reused, so a new message replaces the text of the same toast.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTotalTime(String totalTime) {
    if (totalTimeView == null) totalTimeView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_total);
    if (totalTimeView != null) totalTimeView.setText(totalTime);
  }

  private void setCurrentTime(String currentTime) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(currentTime);
  }

  private void setStatusText(String status) {
    // The text is recorded even when the title view is missing, so it is still saved and compared
    // later.
    statusText = status;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(status);
  }

  /**
   * Leaves the label visible so a stopped blink never leaves the time hidden; skipped when the
   * label was never looked up.
   */
  private void stopTimeBlink() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

}
