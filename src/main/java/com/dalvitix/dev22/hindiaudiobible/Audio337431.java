/*
 * Shows a list of audio tracks in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cache state. onCreate builds the
 * playlist straight from resource arrays or, for an expandable list, asks
 * Audio337431_PlaylistManager to load or expand it; the manager's results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters, so the service references are
 * only reliable between those calls. Buttons, the options menu and the row context menu send
 * intents to the service, while AudioServiceReceiver updates the seek bar, title and buttons from
 * the service's broadcasts. Shuffle and repeat modes are stored in shared preferences and copied
 * into both the activity's playlist and the service's.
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
import android.graphics.Color;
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
 * Registers itself as the click listener for the control bar and as the adapter's item-click and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio337431 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() { return activityHelper.isEnabled(this, "none"); }
    @Override
    public final String[] getActivityClasses() { return this.getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected final String getActivityTitle() { return this.getString(R.string.Audio337431_activity_title); }
    @Override
    protected final void setContentLayout() { this.setContentView(R.layout.audio_main); }

    /**
     * Set only by applyToolbarColors, and only when the toolbar's primary color is not white; it
     * then becomes the background of the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text passed to setTrackTitle even when the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a new title
     * may replace the current one.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every use
     * checks it for null because it is unset until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between cacheServiceConnection.onServiceConnected and the unbind in onStop, or until
     * the service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop; the task reads the activity's fields through its own
     * activity reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills its fields and
     * onSaveInstanceState reads the scroll view inside it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved in the instance state and reapplied
     * by a posted scrollTo after the dialog lays out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose track info is being fetched; a non-null value means a fetch is running. It is
     * saved as "GettingTrackInfo" so a recreated activity knows a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running fetch started by onPrepareDialog for dialog 3; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri in isNewUrl; volatile makes a write from any thread visible to
     * the UI thread that reads it.
     */
    volatile String lastInvalidUrl;
    /**
     * True when the playlist must be built by the playlist manager service rather than directly
     * from the resource arrays. It decides whether onRestart reloads, whether onStop saves, and it
     * is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready, after
     * which it is cleared; onCreate resets it to false.
     */
    private boolean playFirstOnLoad;
    /**
     * Set when the activity is being kept across a configuration change and reset in onPause.
     */
    private boolean configChanging;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until onCreateOptionsMenu runs or when that method removes the
     * item, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was requested before the menu existed;
     * onCreateOptionsMenu starts it then, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown by the adapter. It is replaced when the manager reports a loaded or expanded
     * playlist, and in onServiceConnected by the service's own instance when the two match.
     */
    private Playlist currentPlaylist;
    private CacheListener cacheListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starts at -1 and is passed to LabelFormatter.getLabel to build share text when nothing
     * better is available.
     */
    int selectedTrack = -1;
    /**
     * pendingType and pendingIndex hold the context-menu group (1 ringtone, 2 notification, 3
     * alarm) and the track index across the asynchronous permission steps; -1 in both means no
     * request is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so that quick taps on shuffle or repeat replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyColors from onCreate before the indicators are drawn.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    private boolean serviceBound = false;
    /**
     * Keeps onStart from binding again while a bind is outstanding but not yet connected; onStop
     * clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * These flags decide both which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching groups; as set here only sharing is enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the looper of the thread that constructs the activity; used to post the track
     * info dialog and error runnables so they run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is consumed once,
     * either in onServiceConnected or in refreshPlaylistAdapter, whichever finds both a playlist
     * and a service first.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the service's playlist with the activity's once the bind completes, then applies
     * any pending auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // serviceRef.get() can yield null, so each later step here checks audioService before
            // using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled, so the seek bar and
            // title reflect whatever the service is already playing.
            refreshPlayerState();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (currentPlaylist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();
                // A service with no tracks is given this list without auto-play. A service whose
                // list matches ours keeps its own instance, which the activity and adapter adopt
                // so that the current index and player state are the ones actually playing.
                if (playerPlaylist == null || playerPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.matches(playerPlaylist)) {
                    currentPlaylist = playerPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }
                // Java binds && tighter than ||, so the track plays when the service is stopped,
                // or when it is paused on a different playlist. A track paused on this same list
                // is left alone. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Drawn from the stored preferences, so indicators match the saved modes even if the
            // service had different ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Selects the shared audio_cache.dat first and then merges this activity's
            // Audio337431_cache.dat into it; the merge itself happens inside AudioCacheService.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337431_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The listener belongs to the cache service connection, so it is dropped with it.
            cacheListener = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager.

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title.

        setActivityTitle(R.string.Audio337431_activity_title);

        // The controls bar lives in a ViewStub; an inflated id of -1, which is View.NO_ID, leaves
        // the id of the inflated layout's root unchanged. If inflation returns null the stub is
        // hidden.
        ViewStub musicBarStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicBarStub != null) {
            musicBarStub.setLayoutResource(R.layout.music_controls);
            musicBarStub.setInflatedId(-1);
            View musicBarView = musicBarStub.inflate();
            if (musicBarView == null) {
                musicBarStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because setPlayPauseVisibility toggles them
        // repeatedly; the other controls only need their click listener.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Unlike the buttons, the recycler view is used without a null check here and in many
        // later methods, so the layout must contain R.id.recycler.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore activity UI state.

        boolean gettingTrackInfo = false;
        // The keys read here must match the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidUrl = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a track info fetch was running; gettingTrackInfo then
            // forces a fresh playlist load below.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                // Restores the title text right away so it is visible before the service connects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get the extras bundle.

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; serviceConnection and refreshPlaylistAdapter check for values
            // of 0 or more.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Refresh the UI.

        playFirstOnLoad = false;
        // While the manager is neither loading nor expanding, an expandable list is loaded
        // asynchronously and a fixed one is built from the resource arrays at once. Otherwise only
        // the flags are set, and a manager that is still expanding shows the refresh animation.
        if (!Audio337431_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track resources describe an expandable playlist decides between an
            // asynchronous load through the manager and an immediate build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337431_track_types, R.array.Audio337431_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, sent as the max age of the load
                // request; when the track info dialog is showing or being fetched, 0 is sent
                // instead.
                long saveOlderThanMinimum = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    saveOlderThanMinimum = 0L;
                }
                loadPlaylistFile(saveOlderThanMinimum);
            } else {
                // A fixed playlist is built synchronously from the file, title, description and
                // type arrays and shown at once, so no manager broadcast is needed.
                Playlist.PlaylistExpander pub = new Playlist.PlaylistExpander(this);
                // Keep this path equal to the one in expandPlaylist.
                pub.path = "Audio337431/playlist_351960_214224_337431";
                Playlist.PlaylistExpander tracks = pub.addTracks(this, R.array.Audio337431_track_files, R.array.Audio337431_track_titles, R.array.Audio337431_track_descriptions, R.array.Audio337431_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the activity's class name, the same value expandPlaylist assigns to
                // the expanded playlist.
                tracks.id = getClass().getName();
                currentPlaylist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {

            // With saved state the flags already came from the bundle; without it they are
            // computed here while the manager is still busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337431_track_types, R.array.Audio337431_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshItem is normally still null this early, so startRefreshAnimation only sets
            // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
            if (Audio337431_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means to use the toolbar theme's foreground color as the accent.
        applyColors(Color.WHITE);
    }

    /**
     * Derives accentColor and inactiveColor and tints the controls with them. Passing Color.WHITE
     * takes the accent from the toolbar theme's foreground color, and any other value is used
     * directly. Play, pause, previous, next and the text fields get the accent; shuffle and repeat
     * start with the inactive color, which the update*Indicator methods switch to the accent when
     * a mode is on.
     */
    private void applyColors(int primaryColor) {

        // Make icons and text match theme.

        if (primaryColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = primaryColor;
        }

        // inactiveColor falls back to the accent when no toolbar theme is defined; otherwise
        // ThemeUtils derives it from the themed context and the accent.
        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView leftControl = (ImageView) findViewById(R.id.play);
        if (leftControl != null) {
            leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        leftControl = (ImageView) findViewById(R.id.pause);
        if (leftControl != null) {
            leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView statusDisplay = (TextView) findViewById(R.id.track_title);
        if (statusDisplay != null) {
            statusDisplay.setTextColor(accentColor);
        }

        statusDisplay = (TextView) findViewById(R.id.time_current);
        if (statusDisplay != null) {
            statusDisplay.setTextColor(accentColor);
        }

        leftControl = (ImageView) findViewById(R.id.prev);
        if (leftControl != null) {
            leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        leftControl = (ImageView) findViewById(R.id.next);
        if (leftControl != null) {
            leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        leftControl = (ImageView) findViewById(R.id.indicator_shuffle);
        if (leftControl != null) {
            leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        leftControl = (ImageView) findViewById(R.id.indicator_repeat);
        if (leftControl != null) {
            leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        statusDisplay = (TextView) findViewById(R.id.time_total);
        if (statusDisplay != null) {
            statusDisplay.setTextColor(accentColor);
        }

    }


    /**
     * Only a non-white primary color recolors the controls bar background; the font color is
     * always passed to applyColors, where white again means the theme's foreground color.
     */
    @Override
    protected final void applyToolbarColors(int primaryColor, int fontColor) {
        boolean isWhite = (primaryColor == Color.WHITE);
        if (!isWhite) {
            controlsBackgroundColor = primaryColor;
            LinearLayout l = (LinearLayout) findViewById(R.id.music_controls);
            if (l != null) {
                l.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColors(fontColor);

    }

	/*===== AndromoActivity methods =====*/

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String buildEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services and registers the local receivers; refreshPlayerState
     * at the end shows the idle state until the playback service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked so a start that follows an unanswered bind does not bind again.
        if ( ! serviceBound && ! bindRequested ) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding the cache service leads to cacheServiceConnection, which selects and merges the
        // cache files.
        if ( ! cacheBound ) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so every start and stop pair registers once.
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if ( playlistReceiver == null ) {
            // These five actions are the results of the LOAD, SAVE and EXPAND requests sent to
            // Audio337431_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerState();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio337431_PlaylistManager.getStatus(this);
            if ( playlistStatus == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( playlistStatus == PlaylistStatus.SAVED ) {
                long saveOlderThanMinimum = 24 * 60 * 60 *1000L;
                loadPlaylistFile(saveOlderThanMinimum);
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
        // Stores the list's scroll position and the playlist's player state and current track each
        // time the activity leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        configChanging = false;

    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skips saving while the manager is already saving or expanding so two writes of the
        // playlist file don't overlap.
        if ( playlistExpandable && ! Audio337431_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylistFile();
        }

        // Stop async tasks that may still be running.

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears the references so no method uses the cache service after stop.
        if ( cacheBound ) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        if ( serviceBound ) {
            // bindRequested is reset too, so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if ( ringtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and the state receiver look them up
        // again after the next start; refreshPlayerState always looks up the seek bar anyway.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();

    }

    @Override
    protected void onDestroy() {

        // Cancels any track info fetch and drops the service reference before the blink timer
        // stops and the activity is destroyed.
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise the key is not
        // written and onCreate falls back to 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if ( sv != null ) {
                trackInfoScrollY = sv.getScrollY();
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
     * Publishes an empty playlist shell with path, modes and id through the manager's static
     * setter, then asks the manager to fill it from the resource arrays and save it to
     * Audio337431_playlist.json. The result arrives later as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {
        // The application context is used so the request does not hold a reference to this
        // activity.
        Intent loadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337431_PlaylistManager.class);
        Playlist.PlaylistExpander pub = new Playlist.PlaylistExpander(this);
        // Must equal the path used when onCreate builds the fixed playlist.
        pub.path = "Audio337431/playlist_351960_214224_337431";
        pub.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        pub.shuffleMode = getShuffleMode();
        pub.repeatMode = getRepeatMode();
        pub.id = getClass().getName();
        Audio337431_PlaylistManager.setCurrentPlaylist(pub.build());
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337431_track_files);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337431_track_titles);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337431_track_descriptions);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337431_track_types);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337431_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * stored "listIndex" and applies any pending auto-play. The scroll index comes from
     * getPreferences(0), the activity's own preferences, not the file used for the modes.
     */
    private void refreshPlaylistAdapter() {
        if ( recyclerView == null ) {
            return;
        }
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter == null ) {
            adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio337431);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(currentPlaylist);
            }
        }
        // Scroll list to saved position.
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a service; if either is missing, the request waits
        // for the other path, serviceConnection or this method, to see both.
        if ( currentPlaylist != null && audioService != null ) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;
            } else if (playFirstOnLoad) {
                // Unlike onServiceConnected, this path also plays the first track only when the
                // service is stopped or paused on a different list.
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && ! isSamePlaylist) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventKey();
        getString(R.string.Audio337431_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337431");
    }

    /**
     * Sets the playlist's current index, then starts playback only when the adapter returns an
     * item at that position and the service is connected. The service receives the whole playlist
     * plus a TRACK_INDEX extra, and startService keeps it running after onStop unbinds.
     */
    private void playTrack(int position) {
        if ( currentPlaylist != null ) {
            currentPlaylist.setCurrentIndex(position);
        }
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null ) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if ( playlistAdapter != null ) {
                item = playlistAdapter.getItem(position);
            }
        }
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes refreshPlayerState take the new track's title
            // from the service.
            trackTitleView = null;
            // If the binding was lost, the same play intent is used to bind again; otherwise the
            // controls are refreshed right away.
            if ( ! serviceBound ) {
                bindRequested = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * The named file that stores REPEAT_MODE and PLAYLIST_MODE; list position and player state go
     * to getPreferences(0) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity's playlist and the indicator, then
     * stores it with commit, which writes synchronously. A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( currentPlaylist != null ) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffles the activity's list when the mode is SHUFFLE and sets the same mode on the
     * service's list. That list is shuffled only when there is no activity list or hasSameOrder
     * reports a different order. The mode is then stored and the indicator redrawn.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if ( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if ( audioService != null ) {
            svcPlaylist = audioService.getPlaylist();
        }
        if ( svcPlaylist != null ) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || ! svcPlaylist.hasSameOrder(currentPlaylist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            // getString always returns a name here because of its default, so mode is null only
            // without a preferences object; valueOf throws IllegalArgumentException if the stored
            // text is not a RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order: the activity's playlist, then the service, then OFF.
        if ( mode == null ) {
            if ( currentPlaylist != null ) {
                mode = currentPlaylist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default and a stored name that
            // must be a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if ( mode == null ) {
            if ( currentPlaylist != null ) {
                mode = currentPlaylist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index.
     */
    private void savePlaylistPosition() {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if ( showShareAction ) {

            item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( item != null ) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefreshAction ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Let the parent add its own action bar items.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null ) {
            SubMenu smenu = item.getSubMenu();
            if ( smenu != null ) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = smenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null ) {
            SubMenu smenu = item.getSubMenu();
            if ( smenu != null ) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch ( mode ) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all;
                }
                item = smenu.findItem(id);
                if ( item != null ) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first because the expanded playlist replaces the
                // adapter's contents.
                savePlaylistPosition();
                expandPlaylist();
                buildEventKey();
                getString(R.string.Audio337431_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337431");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists, so without one they fall
                // through to super.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            case R.id.share:
                // Share text priority: the service's now-playing text, unless it equals no_track,
                // followed by the uri of a remote item; then the playlist's current item through
                // getListeningToText; then a label built from selectedTrack.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem detectedItem = audioService.getCurrentItem();
                    if (detectedItem != null && detectedItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + detectedItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = currentPlaylist.getCurrentItem();
                    shareText = getListeningToText(playlistItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedTrack));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if ( audioService != null ) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ( currentPlaylist != null && currentPlaylist.isValidIndex(position) ) {
			AudioItem item = currentPlaylist.getItem(position);
			if ( item != null ) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtones are offered only on devices that report telephony, see hasTelephony.
			if ( ringtoneEnabled && hasTelephony() ) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled ) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if ( alarmEnabled ) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		int position = item.getItemId();
		if ( position == -1 ) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem audioItem;

		// Track info only records the item and opens progress dialog 3; the fetch itself starts in
		// onPrepareDialog.
		if ( groupId == 6 ) {
			if ( currentPlaylist != null ) {
				audioItem = currentPlaylist.getItem(position);
				if ( audioItem != null ) {
					audioItem.type.isLiveStream();
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch ( groupId ) {

			// Sound items need both the system write-settings permission and storage permission.
			// When settings can already be written, the storage check runs at once; otherwise the
			// user is sent to the settings screen first and onActivityResult resumes the flow.
			case 1:
				if ( ringtoneEnabled ) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, position);
					} else {
						ensureWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if ( notificationEnabled ) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, position);
					} else {
						ensureWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if ( alarmEnabled ) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, position);
					} else {
						ensureWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				if ( shareEnabled ) {
					Intent intent = null;
					if ( currentPlaylist != null ) {
						audioItem = currentPlaylist.getItem(position);
						if ( audioItem != null ) {
							String shareText = getListeningToText(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedTrack));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( intent != null ) {
						startActivity(intent);
					}
				}
				break;

			// Builds a PLAY intent for this track and a playlist-load intent, each wrapped in a
			// PendingIntent with its own IdGenerator request code so Android doesn't reuse one
			// PendingIntent for the other. The cache service downloads the file and fires the play
			// intent afterwards; if the cache service is not bound, the same download is sent to
			// it as a DOWNLOAD intent.
			case 11: { // download item
				if ( currentPlaylist != null ) {
					AudioItem targetItem = currentPlaylist.getItem(position);
					if ( targetItem != null && targetItem.isDownloadable() && ! targetItem.type.isLiveStream() ) {
						int requestCode = IdGenerator.next();
						Playlist playlist = currentPlaylist;
						String label = targetItem.title;
						Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
						if ( playlist != null ) {
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337431_PlaylistManager.getActionPrefix());
						if ( label != null && ! label.isEmpty() ) {
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", label);
						}
						Intent loadIntent = Audio337431_PlaylistManager.createLoadIntent(this, "Audio337431_playlist.json");
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
						if ( pendingIntent != null ) {
							if ( audioCacheService != null ) {
								audioCacheService.enqueueDownload(targetItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", targetItem.uri);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}
							buildEventKey();
							getString(R.string.Audio337431_activity_title);
							Analytics.trackEvent("Audio", "Play", "Audio337431");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads without playing; live streams and non-downloadable items are skipped.
			case 12: { // add to cache
				if ( currentPlaylist != null ) {
					AudioItem targetItem = currentPlaylist.getItem(position);
					if ( targetItem != null && targetItem.isDownloadable() && ! targetItem.type.isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download(targetItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", targetItem.uri);
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			case 13: { // remove from cache
				// Cancelling needs the bound cache service; without it nothing happens.
				if ( currentPlaylist != null && audioCacheService != null ) {
					AudioItem targetItem = currentPlaylist.getItem(position);
					if ( targetItem != null ) {
						audioCacheService.cancelDownload(targetItem.uri);
					}
				}
				break;
			}
			case 14: { // play item
				playTrack(position);
				buildEventKey();
				getString(R.string.Audio337431_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337431");
				break;
			}
			case 15: { // play item again
				playTrack(position);
				buildEventKey();
				getString(R.string.Audio337431_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337431");
				break;
			}
			case 16: { // pause
				// Pauses only when the service is playing this same list and this row is its
				// current track.
				if ( audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position) ) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: { // stop
				if ( audioService != null && currentPlaylist != null
						&& currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position) ) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: { // restart
				// For the current track, the service seeks to 0 and the stored progress is reset;
				// for another track only the cached progress is reset. The adapter is redrawn so
				// rows show the new progress.
				if ( audioService != null && currentPlaylist != null ) {
					boolean refreshAdapter = false;
					if ( currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position) ) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if ( audioCacheService != null ) {
							audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
						}
						refreshAdapter = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
						refreshAdapter = true;
					}
					if ( refreshAdapter ) {
						android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: { // clear cache
				if ( currentPlaylist != null ) {
					AudioItem targetItem = currentPlaylist.getItem(position);
					if ( targetItem != null ) {
						if ( audioCacheService != null ) {
							// Deletes directly through the bound cache service, or sends a DELETE
							// intent when it is not bound.
							audioCacheService.deleteCachedFile(targetItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", targetItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The type codes 1, 2 and 3 also serve as permission request codes, so
	 * onRequestPermissionsResult can map the answer back to a ringtone type. With the permission
	 * already granted, the sound is set at once and the pending values are cleared.
	 */
	private void ensureStoragePermission(int requestCode, int index) {

		// Requesting permission is asynchronous, so keep the type and index until the result arrives.
		pendingType = requestCode;
		pendingIndex = index;

		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Reads pendingType rather than the parameter because the
										// dialog answer can come long after this call.
										ActivityCompat.requestPermissions(Audio337431.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									}
									// Cancel and any other button clear the pending request, as
									// does dismissing the dialog.
									case DialogInterface.BUTTON_NEGATIVE: // fall thru
									default:
										pendingType = -1;
										pendingIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else { // we have permission
			switch ( requestCode ) {
				case 1: {
					startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					startSetRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener positiveClickListener,
            DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, positiveClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch ( requestCode ) {
			case 1: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Always shows the rationale; OK opens the system write-settings screen for this package with
	 * request code 50, and onActivityResult picks the flow up from there.
	 */
	private void ensureWriteSettingsPermission(int requestCode, int index) {

		// Requesting permission is asynchronous, so keep the type and index until the result arrives.
		pendingType = requestCode;
		pendingIndex = index;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: // fall thru
							default:
								pendingType = -1;
								pendingIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);

	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) no runtime grant exists, so writing settings counts as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Clears the running fetch, then posts the dialog work to the handler so it runs on the UI
	 * thread whichever thread calls this. The progress dialog is removed before the info dialog
	 * opens, and analytics records whether the item's uri differs from lastInvalidUrl.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if (isNewUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
			});
		}
	}

    /**
     * A null url never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && ! url.equals(lastInvalidUrl);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id ) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Cancelling the progress dialog stops the fetch and removes the dialog so
						// the next request builds it again.
						if ( trackInfoTask != null ) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if ( id == 2 ) {
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( titleText != null ) {
					// An empty or missing title shows the track_has_no_title text instead.
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if ( artistText != null ) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( artistHeading != null ) {
						artistHeading.setVisibility(View.GONE);
					}
					if ( artistLine != null ) {
						artistLine.setVisibility(View.GONE);
					}
					if ( artistText != null ) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if ( albumText != null ) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( albumHeading != null ) {
						albumHeading.setVisibility(View.GONE);
					}
					if ( albumLine != null ) {
						albumLine.setVisibility(View.GONE);
					}
					if ( albumText != null ) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if ( yearText != null ) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( yearHeading != null ) {
						yearHeading.setVisibility(View.GONE);
					}
					if ( yearLine != null ) {
						yearLine.setVisibility(View.GONE);
					}
					if ( yearText != null ) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if ( shoutcastHeading != null ) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if ( shoutcastLine != null ) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if ( shoutcastText != null ) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if ( descriptionText != null ) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted because the scroll view has no layout yet while the
						// dialog is being prepared.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// Restore the saved scroll position once the layout is done.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility(View.GONE);
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if ( id == 3 ) {
			// A live stream fetches metadata only when its uri differs from lastInvalidUrl;
			// otherwise the dialog opens at once with StreamMetadata.empty(). Files go through
			// AssetInfoTask when they are assets and through RemoteFetchTask otherwise, each
			// reporting to the same listener.
			final AudioItem item = pendingItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					if ( isNewUrl(item.uri) ) {
						pendingItem = item;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Audio337431MetadataTaskCallback(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				pendingItem = item;
				Audio337431MetadataListener fileListener = new Audio337431MetadataListener(this, item);
				if ( item.isAsset() ) {
					AssetInfoTask assetTask = new AssetInfoTask(fileListener);
					trackInfoTask = assetTask;
					try {
						String uri = item.uri;
						String folder = currentPlaylist != null ? currentPlaylist.folder : null;
						// The asset path is the playlist folder joined to the uri: folder "audio"
						// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder leaves
						// "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if ( handler != null ) {
							handler.post(new Audio337431AssetErrorRunnable(this, item));
						}
						return;
					}
				}
				RemoteFetchTask remoteTask = new RemoteFetchTask(fileListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// With no pending item, the progress dialog is closed with a toast.
			if ( handler != null ) {
				handler.post(new Audio337431InfoErrorRunnable(this));
			}
			Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by ensureWriteSettingsPermission. If settings can now be
		// written and a request is still pending, the storage permission step follows; otherwise
		// the request is dropped.
		if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( pendingType != -1 && pendingIndex != -1 ) {
                    ensureStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		// A device without a TelephonyManager is treated as having telephony; PHONE_TYPE_NONE
		// means no telephony.
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks external storage, the playlist, the index and the item type, and shows a toast for
	 * the first check that fails. Otherwise it starts SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type; that service reports back through
	 * SetRingtoneReceiver.
	 */
	private void startSetRingtone(int index, int type) {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if ( currentPlaylist != null ) {
				AudioItem item = null;
				if ( currentPlaylist.isValidIndex(index) ) {
					item = currentPlaylist.getItem(index);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					} else if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Maps the three RingtoneManager types used in this class to display strings; any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		String name = "";
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw (new IllegalArgumentException("Invalid type: " + type));
		}
		return name;
	}

    /**
     * Formats title, then album, artist and year in brackets. For example, title "Psalm 23", album
     * "A", artist empty and year "2001" give "Psalm 23 (A, 2001)"; artist "B" and year "2001"
     * alone give "Psalm 23 (B, 2001)". A remote item appends " " and its uri, and an item without
     * a title uses its uri alone.
     */
    private String getListeningToText(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean album_defined = (album != null && album.length() > 0);
                boolean artist_defined = (artist != null && artist.length() > 0);
                boolean year_defined = (year != null && year.length() > 0);
                if (album_defined || artist_defined || year_defined) {
                    title += " (";
                    if (album_defined) {
                        title += album;
                        if (artist_defined) {
                            title += ", " + artist;
                        }
                        if (year_defined) {
                            title += ", " + year;
                        }
                    } else if (artist_defined) {
                        title += artist;
                        if (year_defined) {
                            title += ", " + year;
                        }
                    } else if (year_defined) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }

        // Even with an empty label the result is the formatted listening_to string.
        return getString(R.string.listening_to, trackLabel);
    }

	@Override
	public void onClick(View v) {
		if ( v == null ) {
			return;
		}

		final int id = v.getId();

		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// Play hands the whole list to the service and starts from the list's current
				// index, or 0 when there is no list.
				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (currentPlaylist != null) {
					trackIndex = currentPlaylist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);
				buildEventKey();
				getString(R.string.Audio337431_activity_title);
				Analytics.trackEvent("Audio", "Play", "Audio337431");
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		} else if (id == R.id.stop) {
            if ( audioService != null ) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
		} else if (id == R.id.prev) {
			if ( isPlayingCurrentPlaylist() ) {
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if ( currentPlaylist != null ) {
				currentPlaylist.previous();
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			} else if ( currentPlaylist != null ) {
				currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode ) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Shows the progress view on the refresh item when it exists; otherwise sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if ( refreshItem != null ) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks up the seek bar on every call. When the service is not playing this list, it shows the
	 * idle state and redraws the rows. Otherwise it sets max and progress from the service's
	 * duration and position in milliseconds, starts one-second progress updates while playing,
	 * installs the seek listener and shows play or pause to match.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || ! isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisibility(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view has been looked
					// up yet or the current text is missing or no_track, so an error message or
					// other status text stays until the service sends a new one.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					// -1 from getPosition or getDuration shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int totalTime = audioService.getDuration();
					if(totalTime != -1)
					{
						setTotalTime(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTime("0:00");
					}

					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
														  boolean fromUser) {
								// Only user drags count; the service seeks only while it plays
								// this list, but the time label follows the thumb either way.
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}
				);
				setPlayPauseVisibility(audioService.isPlaying());
			}
		}
	}

	/**
	 * While the track is paused, each tick toggles the current-time label between visible and
	 * invisible; the tick rate is set inside BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if ( currentTimeView != null ) {
				if ( blinkOn ) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = ! blinkOn;
			}
		}});

	// Updates the SeekBar every second while playing.
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Posts itself again every 1000 ms while the service plays and stops when playback
			// stops; since onStop clears seekBar, the chain also ends after the activity stops.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to read Audio337431_playlist.json if it is no older than the given age in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.action.LOAD", null, this, Audio337431_PlaylistManager.class);
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337431_playlist.json");
		loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.action.SAVE", null, this, Audio337431_PlaylistManager.class);
		saveIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337431_playlist.json");
		// The manager reads the playlist from its static holder, so it is set before the SAVE
		// intent is sent.
		Audio337431_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Shows pause only when the caller asks for it and the service is playing this list; in every
	 * other case play is shown, so exactly one of the two buttons is visible once both are found.
	 */
	private void setPlayPauseVisibility(boolean setPauseVisible) {
		boolean isPlayingThis = (setPauseVisible && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current icon and switches to the accent color; SEQUENTIAL and any other
	 * mode reset the icon and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton leftControl = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (leftControl != null) {
			switch ( mode ) {
				case SEQUENTIAL: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
	 * color; OFF and any other mode use the plain icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView leftControl = (ImageView) findViewById(R.id.indicator_repeat);
		if (leftControl != null) {
			switch ( mode ) {
				case OFF: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					leftControl.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					leftControl.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					leftControl.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					leftControl.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Null or empty text is ignored; otherwise the shared toast's text is replaced and it is shown
	 * again.
	 */
	private void showToast(String text) {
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

	/**
	 * Views are looked up lazily and cached; if the layout lacks them, the calls do nothing.
	 */
	private void setTotalTime(String time)
	{
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText(time);
        }
	}

	private void setCurrentTime(String time)
	{
		if ( currentTimeView == null ) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when no title view is found, so later comparisons see the
		// newest title.
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
        if ( trackTitleView != null ) {
            trackTitleView.setText(title);
        }
    }

	/**
	 * Shows the label again after stopping, so it is never left hidden mid-blink; it does nothing
	 * before the label has been found.
	 */
	private void stopBlinking() {
		if ( blinkTimer == null || currentTimeView == null ) {
			return;
		}
		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	private void startBlinking() {
		if ( blinkTimer != null ) {
			blinkTimer.start();
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound, the name is non-empty and the file at the
		// cache service's path for it exists.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Metadata other than the StreamMetadata.empty() instance, compared by reference, adds the
	 * song title after a blank line and a five-line status block. Artist, album and year are
	 * always cleared, so onPrepareDialog hides those sections, and the description comes from the
	 * item.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		if ( metadata != null && metadata != StreamMetadata.empty() ) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A status of 0 shows the offline text; any other value shows online.
			trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                    + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                    + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                    + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Hands the loaded playlist to the service, keeping the current track when the service plays the same list.
	private void syncServicePlaylist(Playlist playlist) {
		// The service's list is replaced only when it has none or it matches this or the current
		// list. When it matches only the loaded list, the playing track's index is found again:
		// first from the service's index, then by searching the loaded list for the service's
		// current item, then by its uri. The service's player state is copied onto the loaded
		// list.
		if ( audioService != null && playlist != null ) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if ( svcPlaylist != null ) {
				Playlist.prepare();
				if ( ! svcPlaylist.matches((Object) currentPlaylist) ) {
					if ( ! svcPlaylist.matches(playlist) ) {
						return;
					}
					int currentTrackIndex = svcPlaylist.getCurrentIndex();
					if ( currentTrackIndex == -1 || ! AudioItem.areSame(svcPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) ) {
						AudioItem detectedItem = audioService.getCurrentItem();
						if ( detectedItem != null ) {
							currentTrackIndex = playlist.indexOf(detectedItem);
							if ( currentTrackIndex == -1 ) {
								currentTrackIndex = playlist.indexOfUri(detectedItem.uri);
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if ( playlist.isValidIndex(currentTrackIndex) ) {
						playlist.setCurrentIndex(currentTrackIndex);
					}
				}
				playlist.playerState = audioService.getState();
			}
			// startPosition is reset to 0 whenever a playlist is handed over.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Updates the controls from the service's local broadcasts; all of them are ignored while the
	 * service plays a different list, and state changes redraw the rows afterwards.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();

			if ( ! isPlayingCurrentPlaylist() ) {
				return;
			}

			if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action) ) {
				String s = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
				intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to be a PlaybackState name; a missing or unknown
				// value throws.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
				switch ( state ) {

					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisibility(true);
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if ( seekBar == null ) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisibility(false);
						stopBlinking();
						// On stop the title is cleared unless it already shows no_track.
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						// refreshPlayerState restarts the one-second progress updates before the
						// buttons switch to pause.
						refreshPlayerState();
						setPlayPauseVisibility(true);
						stopBlinking();
						break;
					}
					case Paused: {
						setPlayPauseVisibility(false);
						startBlinking();
						break;
					}
					default: {
						break;
					}
				}
				android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action) ) {
				if ( seekBar != null ) {
					// The SEEK_POSITION extra is in milliseconds and defaults to 0.
					int msec = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormatter.format(msec));
				}
			} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				// An empty text becomes no_track; while the service is stopped, a new text
				// replaces any current title other than no_track with an empty string.
				String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
				if ( msg != null && msg.length() != 0 ) {
					if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
						if ( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
							msg = "";
						}
					}
				} else {
					msg = getString(R.string.no_track);
				}
				setTrackTitle(msg);
			} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action) ) {
			} else if ( "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action) ) {
				String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
				if ( msg != null ) {
					setTrackTitle(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if ( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces currentPlaylist,
	 * keeps the stored shuffle and repeat modes, is synchronised with the service and shown, and a
	 * missing saved list triggers expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ( "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				boolean updateService = true;
				// Decided before currentPlaylist is replaced: && binds tighter than ||, so the
				// service is updated when it exists and either has no list or its list matches the
				// old current list.
				if ( audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(currentPlaylist) ) {
					updateService = false;
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio337431_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back to the file at once; after an expansion the
                    // manager saves it because of SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        startBlinking();
                    }
                }
			} else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// If there's no saved playlist then expand the default one on this device.
				expandPlaylist();
			} else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				boolean updateService = true;
				if ( audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(currentPlaylist) ) {
					updateService = false;
				}
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio337431_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    currentPlaylist = expandedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
				// The animation stops even when the manager returns no playlist.
				stopRefreshAnimation();
			} else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.dalvitix.dev22.hindiaudiobible.Audio337431.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String s = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
				if ( s != null ) {
					// valueOf throws if the STATUS extra is not a PlaylistStatus name; only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch ( status ) {
						case ERROR_SAVING: {
							break;
						}
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context c, Intent intent) {
		}
	}

	/**
	 * Brings each track's cache entry in line with the files on storage and the service's playback
	 * on a background thread, and redraws the list when anything changed. The activity field must
	 * be set before execute, since every step reads the activity's fields through it.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		Audio337431 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if ( playlist != null && activity.audioCacheService != null ) {
				// Storage readiness is taken from CacheSettings.isCacheEnabled; when it is false,
				// every cached flag is cleared and every DOWNLOADED entry reset to NONE.
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if ( activity.audioService != null ) {
					boolean isSamePlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, currentItem is AudioItem.empty() and
					// the isSamePlaylist checks below keep playback states from being written.
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.currentPlaylist.size();
					changed = false;
					for ( int trackIndex = 0; trackIndex < trackCount && ! this.isCancelled(); trackIndex++ ) {
						AudioItem item = activity.currentPlaylist.getItem(trackIndex);
						if ( item != null ) {
							String audioUrl = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if ( activity.audioCacheService.isReady(audioUrl) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								// An entry flagged as cached loses the flag when its file is gone
								// or storage is off; a DOWNLOADED entry without the flag gains it
								// if the file exists, or falls back to NONE.
								if ( cacheItem.cached ) {
									if ( ! (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) ) {
                                        activity.audioCacheService.setFlag(audioUrl, false);
                                        changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageReady && activity.isCachedFileAvailable(cacheItem.fileName) ) {
										activity.audioCacheService.setFlag(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, queued downloadable items that are not
								// live streams are downloaded; PLAYING or STREAMING entries that
								// are not the service's current track become STOPPED.
								if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
									if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
										&& ( ! isSamePlaylist || ! isCurrent ) ) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if ( isSamePlaylist && isCurrent ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a connected service only the file checks run; playback states are
					// left unchanged.
					int trackCount = activity.currentPlaylist.size();
					changed = false;
					for ( int trackIndex = 0; trackIndex < trackCount && ! this.isCancelled(); trackIndex++ ) {
						AudioItem item = activity.currentPlaylist.getItem(trackIndex);
						if ( item != null ) {
							String audioUrl = item.uri;
							if ( activity.audioCacheService.isReady(audioUrl) ) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioUrl);
								if ( cacheItem.cached ) {
									if ( ! (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) ) {
                                        activity.audioCacheService.setFlag(audioUrl, false);
                                        changed = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									if ( storageReady && activity.isCachedFileAvailable(cacheItem.fileName) ) {
										activity.audioCacheService.setFlag(audioUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioUrl, CacheItem.CacheState.NONE);
									}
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
		protected final void onPostExecute(Object object) {
			Boolean refreshList = (Boolean)object;
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if ( ! isCancelled() && refreshList && activity.recyclerView != null ) {
				android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

}
