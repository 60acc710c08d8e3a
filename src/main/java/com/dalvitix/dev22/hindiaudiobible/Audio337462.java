/*
 * Runs one audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek and mode changes to a bound AudioService while showing that
 * service's state in a bottom control bar. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop saves the playlist, unbinds both services and
 * unregisters the receivers, so the screen only follows the service between those two calls.
 * Expandable playlists are loaded, expanded and saved by intents to Audio337462_PlaylistManager,
 * and its broadcasts swap the playlist field and push the new list to the service. Row context
 * menus set ringtones after a write-settings and storage permission chain, manage cached
 * downloads, and fetch track details into a dialog through background tasks.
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
import java.lang.ref.WeakReference;

/**
 * Handles three kinds of input: View clicks from the control bar, row taps from PlaylistAdapter,
 * and row context menus whose group id selects the action and whose item id carries the track
 * position.
 */
public class Audio337462 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Dialog identifiers
    private static final int AUDIO337462_DETAILS_DIALOG = 2;
    /**
     * Shown while track details are fetched; onPrepareDialog for this id starts the fetch, so
     * pendingItem must be set before showDialog is called with it.
     */
    private static final int PROGRESS_DIALOG = 3;

    // Request codes for the ringtone, notification and alarm permission requests
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These codes serve both as the value kept in permissionRequest and as the requestCode given
     * to ActivityCompat.requestPermissions, so onRequestPermissionsResult and
     * checkStoragePermission switch on the same three values and they must stay distinct.
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    // Request code for the system "modify settings" screen
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Keys in the activity's own getPreferences store written by savePosition; only
     * PREF_LIST_INDEX is read back here, by updateAdapter, to restore the list scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * The same file name goes into the LOAD, SAVE and EXPAND intents and into the load intent
     * built for download-and-play, so all of them work on one saved playlist.
     */
    private static final String PLAYLIST_FILE = "Audio337462_playlist.json";

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity asks one helper whether it is enabled.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    // The bar at the bottom with the playback controls
    private int controlsColor;

    // Text displayed in the title bar
    private String statusText;

    // Bound service that plays the audio
    private AudioService audioService;

    // Handle to the audio receiver.
    private AudioServiceReceiver audioReceiver;

    // Handle to the audio cache service.
    private boolean cacheBound;

    // Audio cache service
    private AudioCacheService cacheService;

    // Receivers for broadcast notifications.
    private SetRingtoneReceiver ringtoneReceiver;

    // Handle to the playlist manager receiver.
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate before onStart registers receivers on it; broadcasts sent through it stay
     * inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop so a running cache scan does not outlive the bound cache
     * service.
     */
    private UpdateCacheTask asyncTask;

    // Views in the track info dialog box
    private View trackInfoView;

    // Track info
    int trackInfoScrollY;
    /**
     * These strings are filled by fillTrackInfo, read by onPrepareDialog, and saved and restored
     * around recreation so the details dialog can be rebuilt with the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null means a fetch is in progress, and
     * onCreate treats a restored non-null value as a pending details request.
     */
    AudioItem pendingItem;
    /**
     * The running details fetch; cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    // URL of .HTML that has caused problems.
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; it gates the save in
     * onStop and the reload or re-expand in onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once a playlist and a bound service both exist; every
     * auto-play attempt in updateAdapter and onServiceConnected clears it.
     */
    private boolean pendingAutoPlay;

    // True if we're retaining the instance across a configuration change
    private boolean retainingInstance;

    // Manages the items within the list. See RecyclerView
    protected RecyclerView recyclerView;

    // Needed to scroll to a particular item in the RecyclerView
    protected LinearLayoutManager layoutManager;

    // The action button that shows the refresh animation
    private MenuItem refreshItem;

    // Whether the loading/expanding animation should be running
    private boolean startProgressWhenReady;

    // Whether the activity has a Refresh button in its ActionBar
    private boolean needRefreshAction;

    // Track if we're showing its details dialog
    boolean showingTrackInfo;

    /**
     * Null until built from resources or delivered by a manager broadcast, and replaced wholesale
     * by those broadcasts, so most methods check it before use.
     */
    private Playlist playlist;

    /** Used for updating the user interface with cache information */
    private CacheListener cacheListener;

    /**
     * These views are looked up lazily and cached; onStop nulls trackTitle and seekBar so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to LabelFormatter.getLabel to build a fallback share text when nothing better could
     * be described.
     */
    int trackIndex = -1;

    /**
     * A permission request that spans an asynchronous dialog, the system settings screen or the
     * permission prompt; -1 in both fields means none is pending, and every path clears the two
     * fields together.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType podcastMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyColors from onCreate and applyToolbarColors; colorActive tints the
     * enabled controls and colorInactive tints the shuffle and repeat indicators while their mode
     * is off.
     */
    private int colorActive = -536870913;
    private int colorInactive = -536870913;
    /**
     * serviceBound is true only from onServiceConnected until onServiceDisconnected or the unbind
     * in onStop; bindPending stops onStart from issuing a second bindService while one is already
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread; task callbacks use it
     * to reach the dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * consumed once by whichever of updateAdapter or onServiceConnected first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Class for handling the interface with the Audio Service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // The binder carries a reference to the service that can be empty, so audioService may
        // still be null after this runs; every use below checks it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            isSeekTraceEnabled();
            // A paused service on this playlist is shown by blinking the current time.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists: if the service already holds a non-empty list that
            // matches ours, its instance is adopted so both sides share one index and state; if
            // the service holds nothing, ours is handed over; a non-matching non-empty service
            // list is left alone.
            if (playlist != null && audioService != null) {
                // Update the service's playlist if different
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    // The adapter is pointed at the adopted instance so row states follow the list
                    // the service is advancing.
                    if (playlist.matches(temp)) {
                        playlist = temp;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(isLoggingEnabled());
                        isLoggingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(isLoggingEnabled());
                }
                isLoggingEnabled();

                // Same start rule as in updateAdapter: a stopped service, or one paused on a
                // different playlist, starts the requested track, and a playing service is not
                // interrupted; the request is cleared either way.
                if (autoPlayTrack >= 0) {
                    // If auto-playing was already pending when the
                    // audio service binds, have the service start playing
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // Try to play the first track
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs even without a playlist, since the indicators take their modes from preferences
            // first.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Class for handling the interface with the Audio Cache Service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchFile runs before loadAndMerge so that the shared file is the current one when
            // this screen's own cache file is merged in.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache file
            cacheService.switchFile("audio_cache.dat");
            // Merge any items in our unique cache file into the shared one
            cacheService.loadAndMerge("Audio337462_cache.dat");
            isLoggingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
            isLoggingEnabled();
        }
    };

    /**
     * Each tick toggles the current-time view; stopBlink stops the timer and forces the view
     * visible again so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service is playing; it stops when playback stops
     * or when seekBar is null, which onStop arranges by nulling the field.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Only a playing service keeps the loop alive; a paused or stopped one leaves
                    // the last position on screen.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isSeekTraceEnabled();
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337462_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the control bar stub is inflated before the buttons are looked up, the
     * RecyclerView gets its layout manager before any adapter is set, and saved state is restored
     * before the playlist is chosen because the expiry choice depends on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title for the Activity
        setActivityTitle(R.string.Audio337462_activity_title);

        // Load the container for the music bar.
        ViewStub music = (ViewStub) findViewById(R.id.music_controls);
        if (music != null) {
            // With NO_ID as the inflated id the new view keeps the id from its own layout; if
            // inflation yields nothing the stub is hidden.
            music.setLayoutResource(R.layout.music_controls);
            music.setInflatedId(View.NO_ID);
            View inflated = music.inflate();
            if (inflated == null) {
                music.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the RecyclerView component.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's own size, which lets it skip a full
        // relayout when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // Every key read here is written under the same name by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight request counts as pending even if the dialog was not yet
            // showing, which switches the playlist load below to no expiry.
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the track number, if any, passed to us in the intent data
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is to be started automatically.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // Three paths: if the manager is already loading or expanding, no new request is made and
        // only the spinner is restored; an expandable playlist is loaded asynchronously from its
        // file; otherwise the playlist is built at once from the array resources.
        if (!Audio337462_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337462_track_types,
                    R.array.Audio337462_track_files);
            // The expiry passed is 24 × 60 × 60 × 1000 = 86,400,000 ms normally, and 0 while a
            // details dialog is showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Asynchronously load any existing playlist file into Audio337462_PlaylistManager.
                loadPlaylistFromFile(!showingTrackInfo && !trackInfoPending
                                         ? 24 * 60 * 60 * 1000L // 24 hr expiration
                                         : 0L);                 // No expiration
            } else {
                // Create a standard playlist object from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same asset path and id are used by requestPlaylistExpand, so playlists built
                // here and by an expansion describe the same list.
                expander.path = "Audio337462/playlist_351960_214224_337462";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio337462_track_files,
                        R.array.Audio337462_track_titles,
                        R.array.Audio337462_track_descriptions,
                        R.array.Audio337462_track_types);
                // Shuffle and repeat come from shared preferences so the list opens in the modes
                // the user last chose.
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The service is not bound yet at this point, so any auto-play request waits for
                // onServiceConnected.
                updateAdapter();
            }
        } else {
            // After recreation the restored flag stands; on a fresh start it is recomputed from
            // the resources.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337462_track_types,
                        R.array.Audio337462_track_files);
            }
            // Show the loading/expanding animation, so the user knows where things stand.
            if (Audio337462_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, showRefreshing only sets
                // startProgressWhenReady and onCreateOptionsMenu starts the animation later.
                showRefreshing();
            }
        }

        // Configure the audio system so it will default to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyColors to take the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * -1 is the sentinel for "use the toolbar theme", so a caller passing opaque white
     * (0xFFFFFFFF, which is also -1) gets the theme color instead. colorInactive starts equal to
     * colorActive and is replaced by the theme's inactive variant when a toolbar theme resolves;
     * shuffle and repeat always get the inactive tint here, and updateModeIndicators recolors them
     * by mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                colorActive = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            colorActive = color;
        }
        colorInactive = colorActive;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), colorActive);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(colorActive);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(colorActive);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(colorActive);
        }
    }

    /**
     * A background of -1 leaves the bar's color unchanged; the tint goes to applyColors under the
     * same -1 rule.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int tintColor) {
        if (backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(controlsColor);
            }
        }
        applyColors(tintColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds and registers; onStop undoes each step, so every start and stop pair binds and
     * registers once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        podcastMode = PodcastPreferences.getPlayerType(this);
        // Bind to the AudioService
        if (!serviceBound && !bindPending) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again; onStop clears it.
            bindPending = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed, but the connection callback arrives
            // later, so audioService stays as it was for the rest of this method.
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound only turns true in onServiceConnected, so this binds whenever no
            // connection has arrived yet.
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create the AudioService broadcast receiver and start listening for notifications.
        if (audioReceiver == null) {
            // Receivers are created only while their field is null, and onStop nulls each after
            // unregistering, so one receiver of each kind is registered at a time.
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

        // Create the SetRingtoneService broadcast receiver and start listening for notifications
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager broadcast receiver and start listening for notifications.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the bar now; before the service connects this shows the idle "no track" state.
        updateNowPlaying();
    }

    /**
     * Only expandable playlists refresh on return: an EXPANDED status expands again, a SAVED
     * status reloads the file with a 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Playlist is expandable, so check to see if it's time to refresh it
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337462_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000L);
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
     * Saves the scroll and track position each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The playlist is handed to the manager for saving before anything is unbound, and only when
     * the manager is not itself saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist if we're not in the process of repopulating it
        if (playlistExpandable && !Audio337462_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylistToFile passes the current playlist field to the manager before starting
            // the save.
            savePlaylistToFile();
        }

        // Cancelled with interruption allowed, since the task reads cacheService, which is nulled
        // just below.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        // Clearing cacheService makes the cache calls in the context menu fall back to starting
        // AudioCacheService with intents.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // bindPending is also reset so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Remove the broadcast receivers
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

        // Release views that we don't need.
        trackTitle = null;
        // progressUpdater checks seekBar, so clearing it also ends the one-second update loop.
        seekBar = null;

        // Also clears startProgressWhenReady, so the spinner is not restarted by a later menu
        // creation unless a new request is made.
        hideRefreshing();
    }

    /**
     * Cancels any details fetch first so its callback does not touch dialogs after the activity is
     * gone; the blinker is stopped so it no longer toggles the view.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    /**
     * Called during a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back under the same name in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is running; onCreate reads its presence as a pending details
        // request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Remember if the track info dialog is showing
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise
        // onCreate falls back to 0.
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

        // Remember if the progress spinner should be spinning
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // Remember the Refresh action status
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Save our flag indicating whether the playlist can be expanded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text displayed just above the seekbar
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asynchronously request a playlist expansion.
     */
    private void requestPlaylistExpand() {
        // Parks an empty shell playlist, with the same path, id and current modes as the one built
        // in onCreate, as the manager's current playlist, then sends the EXPAND intent carrying
        // resource ids rather than the arrays themselves.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337462_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337462/playlist_351960_214224_337462";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337462_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337462_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337462_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337462_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337462_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // The manager writes the expanded result to PLAYLIST_FILE itself, which is why the
        // PLAYLIST_EXPANDED handler does not save.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stops on a PLAYLIST_EXPANDED broadcast, on an ERROR_EXPANDING status, or in
        // onStop.
        showRefreshing();
    }

    /**
     * The first call creates the adapter; later calls swap its playlist so the existing adapter
     * and view holders are reused. Every call also scrolls back to the saved index, so after each
     * load or expand broadcast the list returns to the position recorded by savePosition.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio337462));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The index was written by savePosition; 0 when none is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play needs both a playlist and a bound service; if either is missing, the request
        // waits for the next call. The condition parses as isStopped() || (isPaused() &&
        // !samePlaylist). A stopped service, or one paused on a different playlist, starts the track.
        // A playing service is never interrupted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track requested and no pending flag the method returns here and
                // pendingAutoPlay stays false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            // Reached after any auto-play attempt, whether or not a track actually started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio337462_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337462");
    }

    /**
     * Plays the given track in the current playlist.
     *
     * @param track The track to play.
     */
    private void playTrackAt(int track) {
        if (playlist != null) {
            // The local index moves before anything is sent, so it changes even when no adapter
            // item or service exists and nothing plays.
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(track) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // setAutoPlay(false) tells the service not to start on its own; the explicit play
            // intent below does that.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached view makes updateNowPlaying take the title from the service
            // again instead of keeping the old text.
            trackTitle = null;

            // When the service object exists but the connection was dropped or unbound, the same
            // intent rebinds it and the refresh waits for onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * A named preferences file, separate from the per-activity file used by savePosition;
     * REPEAT_MODE and PLAYLIST_MODE live here.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The service is updated first so a running playback applies the new mode at once, then the
     * local playlist and the indicator; commit writes synchronously. The toast only appears for
     * non-empty text, so menu choices pass null to change modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            // This will make sure the service updates if already running
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode to the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local list every time. The service's list takes the mode and
     * is reshuffled only when its order differs from ours or we have no playlist: if
     * onServiceConnected adopted the service's instance, both fields are one object, hasSameOrder
     * is true after the first shuffle, and the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }

        // The mode is written straight onto the service's Playlist object rather than through a
        // service setter.
        if (serviceList != null) {
            // This will make sure the service updates if already running
            serviceList.shuffleMode = shuffleMode;

            // Only reshuffle the service's list if it doesn't already hold the same tracks as ours
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode to the shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * The fallbacks below only run when prefs is null; otherwise the stored name wins, or OFF when
     * none is stored. Enum.valueOf throws IllegalArgumentException if a stored name matches no
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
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
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the same
     * valueOf behavior on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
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

    /**
     * Save the user's position in the list and the playlist's index of the active track.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; RecyclerView.NO_POSITION (-1), as in an empty
            // list, is stored as 0 so updateAdapter always scrolls to a valid start.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh item is captured so showRefreshing can attach its progress view later; a spinner
     * requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs before each display of the menu, so the checked shuffle and repeat entries follow
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checked = submenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = submenu.findItem(id);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * rc marks the item as handled; unhandled items, and the two shuffle items that set rc to
     * false, also reach the superclass through the final expression.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;
        switch (item.getItemId()) {
            // This entry only ever shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            // The list position is saved before expanding, so updateAdapter returns to it when the
            // PLAYLIST_EXPANDED broadcast arrives.
            case R.id.refresh:
                // User has manually requested a refresh: save the position, then expand the playlist.
                savePosition();
                requestPlaylistExpand();
                getEventName();
                getString(R.string.Audio337462_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337462");
                Analytics.trackEvent("Audio", "Refresh", null);
                rc = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text is built in priority order: the service's now-playing text, skipped
                // when it is the "no track" placeholder, followed by the URI for remote tracks;
                // else the local playlist's current item; else a label fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track but the local playlist has a
                    // current index.
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // Example: a service whose now-playing text is the placeholder and whose item is
                // not remote leaves the text empty, so the label built from trackIndex is shared.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                rc = true;
                break;
            }
            // Both shuffle entries return false after changing the mode, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                rc = true;
                break;
            default:
                rc = false;
                break;
        }

        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Gates every UI update from the service, so playback of some other playlist is not shown on
     * this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Each entry's group id names the action and its item id is the track position, which
     * onContextItemSelected reads back; an invalid position produces no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only where the device reports phone service.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is not a track position and goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        // Groups 1 to 4 and 6 are the entries built by onCreateItemContextMenu; the item id is the
        // track position in every group.
        switch (group) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    // Without permission to change system settings the settings screen comes
                    // first; onActivityResult then continues with the storage check for the same
                    // request and track.
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_RINGTONE, id);
                    } else {
                        checkWriteSettings(REQUEST_RINGTONE, id);
                    }
                }
                break;

            case 2: // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_NOTIFICATION, id);
                    } else {
                        checkWriteSettings(REQUEST_NOTIFICATION, id);
                    }
                }
                break;

            case 3: // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(REQUEST_ALARM, id);
                    } else {
                        checkWriteSettings(REQUEST_ALARM, id);
                    }
                }
                break;

            case 4: // Share
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String shareText = describeItem(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem is set before showDialog because onPrepareDialog reads it
                        // synchronously to start the fetch.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate IdGenerator codes keep the PendingIntents below distinct,
                        // since with flags 0 an equal intent with the same request code would
                        // return an existing PendingIntent instead of a new one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent play = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
                        play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337462_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a PendingIntent that reloads PLAYLIST_FILE, so the playlist can be
                        // restored when playback is triggered after the download.
                        Intent playlistManagerIntent = Audio337462_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                        // Create a PendingIntent from the Play intent to pass to the AudioCacheService
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);

                        // If there's a valid PendingIntent then start the cache download and playback.
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // service is started with a DOWNLOAD intent carrying the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getString(R.string.Audio337462_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337462");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent download = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }

            case 13: { // Cancel download
                // Cancelling needs a bound cache service; there is no intent fallback as for
                // download and delete.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: // Select
            case 15: // Play
                playTrackAt(id);
                getEventName();
                getString(R.string.Audio337462_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337462");
                break;

            case 16: // Pause
                // Pause and stop only act when the chosen row is the service's current track in
                // this same playlist.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18: { // Reset
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    // If this is the track being played, rewind the service as well
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // The service is rewound only when the row is its current track; the
                        // cached progress is reset whenever a cache service is bound.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(id), 0);
                        needRefresh = true;
                    }
                    // The list is redrawn only when some progress was actually reset.
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: { // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent delete = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its conditions meant nothing
        // happened.
        return true;
    }

    /**
     * The request and track are stored first because the rationale dialog and the permission
     * prompt both answer asynchronously. There are three outcomes: show a rationale dialog, ask
     * directly, or, when storage access is already granted, set the sound now and clear the stored
     * request.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Store permission request
        permissionRequest = requestCode;
        permissionTrack = trackIndex;

        // Storage write access is checked before setting a ringtone, notification or alarm sound.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Provide additional context to the user if needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequest as the request code,
                                        // so onRequestPermissionsResult sees the same REQUEST_
                                        // value.
                                        ActivityCompat.requestPermissions(Audio337462.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);
                                        return;
                                    default:
                                        // Request cancelled
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult; the stored fields stay set until
            // then.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Storage permissions are already available
        switch (requestCode) {
            // Maps each request code to the matching RingtoneManager sound type.
            case REQUEST_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clear the permission request
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The callback only carries the request code, so the track comes from permissionTrack; an
     * empty grantResults array, as for an interrupted request, counts as a denial, and the stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    private void checkWriteSettings(int requestCode, int trackIndex) {
        // Store permission request
        permissionRequest = requestCode;
        permissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system settings page for this package only; the return
                                // lands in onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS
                                // (50).
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                return;
                            default:
                                // Request cancelled
                                permissionRequest = -1;
                                permissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) there is no separate permission to change system settings, so the answer
     * is always true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called when a fetch finishes; infoTask and pendingItem are cleared at once, so a state save
     * before the posted work runs no longer counts as an in-flight request. The posted work closes
     * the progress dialog, fills the fields, resets the scroll to the top and shows the details
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO337462_DETAILS_DIALOG);
                    // The analytics label depends on whether the item's URI equals the one
                    // recorded in lastBadHtml.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * False for a null value and for the exact string stored in lastBadHtml; any other string
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused; the details view is kept in
     * trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case AUDIO337462_DETAILS_DIALOG:
                // Both OK and cancel clear showingTrackInfo, so a later state save does not reopen
                // the dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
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

            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Acts only while a task exists; the dialog is removed rather than dismissed so
                // the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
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

    // Update the player info dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every display: the details dialog is filled from the saved strings, and the
        // progress dialog starts the fetch that feeds showTrackInfo.
        super.onPrepareDialog(id, dialog);

        if (id == AUDIO337462_DETAILS_DIALOG) {
            // Track info popup
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null) {
                    // A missing or empty title shows the "no title" text; the other sections are
                    // hidden entirely when empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textview.setText(trackInfoTitle);
                    } else {
                        textview.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream statistics and description follow one pattern:
                // heading, divider and text are shown together when the value is non-empty, and
                // all three are hidden otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textview != null) {
                        textview.setText(trackInfoDescription);
                        textview.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out, when the
                            // content height allows the saved offset; it happens only when a
                            // description is present.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (textview != null) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG) {
            // Three fetch routes: a live stream reads stream metadata unless its URI matches
            // lastBadHtml, an asset reads its file descriptor, and anything else uses a remote
            // fetch; each reports back to showTrackInfo through a callback.
            AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream whose URI equals lastBadHtml, no network fetch is made and the
                // dialog opens with empty metadata, showing only the item's own title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        MetadataFetchTask streamTask = new MetadataFetchTask(new Audio337462MetadataTaskCallback(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Fall back to just using the item's own data
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                this.pendingItem = item;
                Audio337462MetadataListener callback = new Audio337462MetadataListener(this, item);

                // Assets are opened through AssetManager, which needs the playlist folder as a
                // prefix.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String itemUrl = item.uri;
                        String itemFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3".
                        String path = itemFolder != null && !"".equals(itemFolder) ? itemFolder + "/" + itemUrl : itemUrl;
                        // openFd throws an IOException when the asset is missing or stored
                        // compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // The request state is cleared before the error runnable is posted, so the
                        // failed item is not treated as still in flight.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio337462AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }

                // The remote fetch takes the same callback type as the asset route.
                RemoteFetchTask remoteTask = new RemoteFetchTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Reached when the dialog is prepared with no pending item; an error runnable is
            // posted and the event is counted.
            if (handler != null) {
                handler.post(new Audio337462InfoErrorRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            // Return from settings activity
            if (canWriteSettings()) {
                // The chain resumes only when a request and track are still stored; a cancelled
                // dialog cleared both.
                if (permissionRequest != -1 && permissionTrack != -1) {
                    checkStoragePermission(permissionRequest, permissionTrack);
                }
            } else {
                // Permission not granted, request cancelled
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * without.
     */
    private boolean hasPhoneService() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service for ringtones only. Each failure shows its own toast; on success
     * SetRingtoneService receives the item, the playlist folder and the type, and its result comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int track, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without phone
                    // service.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Alarm is tested first; any type other than the three RingtoneManager constants used here
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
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

    /**
     * Builds "title (artist, album, year)" with only the present parts. Example: title "Psalm 1",
     * artist "A", no album, year "2001" gives "Psalm 1 (A, 2001)"; a remote item then has " " and
     * its URI appended. With no title only the URI is used, and with neither the inner text is
     * empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to string, even when the inner text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Play, pause and stop go to the service as intents; previous and next go to the service only
     * when it plays this playlist and otherwise just move the local index without starting
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // The local playlist is handed to the service before each play, so the play button
            // starts this list even when another one was loaded.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current local index is played, or 0 when there is no playlist.
                play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(play);
                getEventName();
                getString(R.string.Audio337462_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337462");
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
            // isPlayingPlaylist guarantees audioService is non-null on this branch.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // The list is redrawn so the highlighted row follows the moved index.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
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
     * Start animating the Refresh action, or remember to do so once the menu exists.
     */
    private void showRefreshing() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu reads
        // startProgressWhenReady and starts the animation then.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    /**
     * Stop animating the refresh icon.
     */
    private void hideRefreshing() {
        // The flag is cleared even without a menu, so a pending start request is dropped.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the audio service.
     */
    private void updateNowPlaying() {
        // The seek bar is looked up on every call because onStop clears the field. There are two
        // outcomes: with the service on this playlist the bar is enabled and filled from the
        // service, and otherwise every control returns to the idle "no track" state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar's maximum is the service's duration, so progress and duration share one
            // unit.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status text
                    // exists, or the status is the "no track" placeholder, so text set by
                    // broadcasts is not overwritten on each refresh.
                    if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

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
                    // Starts the one-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Let the user change the playback position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still the one
                        // playing; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                // showPause is narrowed again inside setPlayPauseVisible by isPlayingPlaylist.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // Idle state: bar disabled at 0, play button shown, both times 0:00, placeholder
            // title, blinking stopped, and rows redrawn to drop any playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asynchronously loads a previously saved playlist file.
     *
     * @param maxAgeMillis The age of the oldest playlist from a file that should be considered usable.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the latter
        // starts an expansion. A maxAgeMillis of 0 means no expiry.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.action.LOAD",
                null, this, Audio337462_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asynchronously saves a playlist file.
     */
    private void savePlaylistToFile() {
        // The manager saves its current playlist, so that is set to this screen's playlist before
        // the SAVE intent is started.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.action.SAVE",
                null, this, Audio337462_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio337462_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*
     * Called when the play pause button appearance needs to change.
     */
    private void setPlayPauseVisible(boolean showPause) {
        // Exactly one of play and pause is visible; pause shows only when asked for and this
        // playlist is the one playing.
        showPause = showPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The default case falls into SEQUENTIAL; SHUFFLE keeps the current drawable and only changes
     * its tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; ALL_TRACKS shares the OFF icon and differs from it only by the
     * active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single cached toast gets the new text and is
     * shown again.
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
     * The view is found once and cached; a missing view makes this a no-op.
     */
    private void setTotalTime(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    /**
     * Sets the currently playing position.
     * @param text Human-readable position.
     */
    private void setCurrentTime(String text) {
        // Looked up lazily like the total time; the blinker and stopBlink use the same cached
        // view.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Saves the track title and sets the title display to show the text.
     * @param text Track description.
     */
    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so it is still saved in the instance
        // state and compared against the placeholder elsewhere.
        this.statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    /**
     * The view is forced visible because the blinker may have stopped on its hidden phase.
     */
    private void stopBlink() {
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * False without a bound cache service or with an empty path; the service turns the record's
     * file name into a full path.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * result is compared by reference with StreamMetadata.empty(). Only a real stream result
     * produces the listener and bitrate block, with online or offline chosen by status != 0.
     * Artist, album and year are always cleared here, so onPrepareDialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata result) {
        // Example: title "Station" with song title "Hymn" gives "Station", two line separators,
        // then "Hymn"; an empty song title leaves just "Station".
        if (result != null && result != StreamMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newLine).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                    .append(newLine).append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                    .append(newLine).append(getString(R.string.metadata_max_listeners, result.maxListeners))
                    .append(newLine).append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the seek bar up if the field was cleared, then shows position 0 and 0:00.
     */
    private void resetPosition() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Starts the blinker; stopBlink undoes it and restores visibility.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service playlist, newPlaylist is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list matches neither the playlist field nor newPlaylist, the
                // service keeps its own list and nothing changes.
                if (!current.matches((Object) playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in newPlaylist, first by identity
                    // and then by URI, and -1 leaves newPlaylist's own index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so rows and controls built from
                // newPlaylist show what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            // startPosition 0 is set with every playlist handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Both modes come from shared preferences first, so the indicators show the saved choice even
     * before a playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private static boolean isUiTraceEnabled() {
        return true;
    }

    private static boolean isSeekTraceEnabled() {
        return false;
    }

    private static boolean isTextTraceEnabled() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Class for handling the response from trying to set the ringtone.
     */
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
     * Class for handling broadcast notifications from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's answers: a loaded or expanded list replaces the playlist field and
         * is pushed to the service, a missing file starts an expansion, and an expansion error
         * stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded: the loaded list takes the modes from preferences, is synced to the service,
            // shown, and written back to the file.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service if it isn't playing a different one
                boolean restart = true;
                // Decided before the field is replaced, so it compares the service against the old
                // playlist. Example: no service gives false; a service with no list, or with a
                // list matching the old one, gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restart = false;
                }

                // Read before the swap; after the swap getRepeatMode and getShuffleMode would
                // still prefer preferences, but the values are fixed here for both assignments.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through a shared static rather than in the
                // broadcast itself.
                Playlist temp = Audio337462_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    // This will ensure the indicators match the playlist repeat and shuffle modes
                    updateModeIndicators();

                    // Save this playlist to a file so it'll be there next time
                    savePlaylistToFile();

                    // On restart the service receives the new instance directly, replacing
                    // whatever syncServicePlaylist left it holding.
                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    isUiTraceEnabled();
                    updateNowPlaying();
                    isSeekTraceEnabled();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isLoggingEnabled();
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or expired file falls back to expanding from the resources.
                requestPlaylistExpand();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded: same handling as a loaded list, except no save here, because the
                // EXPAND request asked the manager to save after expanding.
                boolean restart = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    restart = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist temp = Audio337462_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIndicators();

                    if (restart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isLoggingEnabled();
                }

                // The spinner stops even when no playlist came back.
                hideRefreshing();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337462.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name comes from the intent; PlaylistStatus.valueOf throws on a name
                // that matches no constant.
                String sStatus = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if (sStatus != null) {
                    // Only an expansion error needs UI work, because only expansion shows the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Class for handling broadcast notifications for the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLoggingEnabled();
        }
    }

    /**
     * Class for handling receiving broadcast notifications from the Audio
     * Service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so events from
         * other lists never reach this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // Each state sets the title, the play/pause button, the seek bar and the blinker;
                // the rows are redrawn after any state change.
                switch (AudioService.PlaybackState.valueOf(sState)) {
                    // Preparing already shows pause and a zero position, so the controls react
                    // before playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // A stopped track clears the title unless it already shows the "no track"
                    // placeholder.
                    case Stopped:
                        resetPosition();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        isUiTraceEnabled();
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    // Paused shows play and blinks the current time.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // Update States in RecyclerView
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing; with no seek bar nothing
                // is shown.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isSeekTraceEnabled();

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTextTraceEnabled();
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; a real text while the service is stopped and a
                // real title is on screen becomes blank, matching the Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk and the player.
     */
    final class UpdateCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; the task reaches them only through
         * this reference.
         */
        Audio337462 activity;

        /**
         * Redraws the list only when the scan changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs on a worker thread and returns whether any cache record changed. With a service,
         * cache flags are reconciled, queued downloads started, stale playing states stopped and
         * the current track's state set; without one, only the cache flags are reconciled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per scan, so a change during the scan takes effect
                // on the next one.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // samePlaylist means the service's playlist matches ours. When it does not,
                    // currentItem is AudioItem.empty(), so isCurrent is false for every track and
                    // only the cache flags are reconciled.
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each track, so onStop's cancel ends the scan
                    // between tracks.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);

                            // Takes care of setting the 'cached' flag and 'downloaded' state
                            if (activity.cacheService.isReady(url)) {
                                // Only records the cache service reports as ready are examined.
                                CacheItem record = activity.cacheService.getItem(url);
                                // A cached flag survives only while caching is enabled and the
                                // file still exists; otherwise it is dropped.
                                if (record.cached) {
                                    if (!(cacheEnabled && activity.cacheFileExists(record.fileName))) {
                                        activity.cacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record without the flag regains it when the
                                    // file exists, and falls back to NONE otherwise; either way
                                    // the list changes.
                                    if (cacheEnabled && activity.cacheFileExists(record.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads and stop tracks that are no longer playing
                                CacheItem.CacheState state = record.state;
                                // Queued downloads start only when auto-download is on, and never
                                // for non-downloadable items or live streams.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one is set STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update the state of the track that's playing
                            if (samePlaylist && isCurrent) {
                                // The current track is marked STREAMING or PLAYING while playing
                                // and PAUSED while paused; a stopped service skips the update and
                                // leaves changed as it was.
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
                    }
                } else {
                    // Same flag rules as above, but each unchanged record continues early so
                    // changed stays false for it.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;

                            // Takes care of setting the 'cached' flag and 'downloaded' state
                            if (activity.cacheService.isReady(url)) {
                                CacheItem record = activity.cacheService.getItem(url);
                                // Example: a cached record whose file exists with caching enabled
                                // is skipped, while the same record with caching disabled loses
                                // its flag and marks the list changed.
                                if (record.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(record.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(url, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED need no
                                    // change.
                                    if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(record.fileName)) {
                                        activity.cacheService.setFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the flag or status updates above.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the task's result type is Object; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}
    }
}
