/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback goes through a bound AudioService, while downloads, cached files and
 * saved positions go through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or requested from the playlist manager service, which answers with local
 * broadcasts; PlaylistManagerReceiver then swaps in the new list, syncs it to the audio service
 * and refreshes the adapter. onStart binds both services and registers the three receivers, and
 * onStop saves the playlist, unbinds the services and unregisters the receivers. Shuffle and
 * repeat choices persist in a private preferences file and are reapplied to each playlist this
 * screen adopts.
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
 * This activity displays a list of audio tracks that stream from
 * a remote server or are stored in the application data folder.
 */
public class Audio337428 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugEnabled = true;
    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled asks it with
     * the argument "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();
    /**
     * Category for the track-info analytics events, and the lowercased stem of the name built by
     * analyticsEventName.
     */
    private static final String ANALYTICS_CATEGORY = "Audio";

    /**
     * The class names come from a string-array resource, so the list changes with the resources
     * rather than the code.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337428_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts as STREAM and is replaced in every onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Keys of the saved-state bundle: onSaveInstanceState writes under them and onCreate reads
     * them back, so renaming one key on only one side drops that value after a rotation or process
     * restart.
     */
    private static final String STATE_GETTING_METADATA = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_INFO_DIALOG = "ShowingTrackInfo";
    private static final String STATE_INFO_DIALOG_TITLE = "TrackInfoTitle";
    private static final String STATE_INFO_DIALOG_ALBUM = "TrackInfoAlbum";
    private static final String STATE_INFO_DIALOG_ARTIST = "TrackInfoArtist";
    private static final String STATE_INFO_DIALOG_YEAR = "TrackInfoYear";
    private static final String STATE_INFO_DIALOG_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_INFO_DIALOG_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_INFO_DIALOG_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVE_STATUS_TEXT = "StatusText";
    private static final String SAVE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Ids passed to showDialog; onCreateDialog builds the dialog for each, and onPrepareDialog
     * fills it, which for DIALOG_GETTING_TRACK_INFO also starts the metadata fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding becomes true as soon as bindService is requested, and serviceBound only once
     * onServiceConnected runs, so onStart can skip a second bind while the first one is still
     * pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Taken from the binder in onServiceConnected; null until then and nulled again in onDestroy,
     * so every caller tests it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * While cacheService is null, download and delete requests fall back to intents started on
     * AudioCacheService instead of direct calls on the service object.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The list shown by the adapter; replaced by the playlist manager's broadcasts and, in
     * onServiceConnected, by the service's own instance when the two match.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheListener metadataLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Menu items
    private MenuItem refreshMenuItem;

    // Dialog view
    private View trackInfoView;
    /**
     * Text for the track-info dialog, filled by showTrackInfo and saved with the instance state so
     * a recreated activity can show the same dialog again; a null or empty string hides its
     * section in onPrepareDialog.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Information about item for which we're getting metadata
    AudioItem pendingItem;
    /**
     * The fetch running for pendingItem; cancelled from the progress dialog's cancel listener and
     * in onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask metadataTask;

    // 7.html retrieved from the server that's not valid
    volatile String lastBadHtml;

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private Toast toast;

    /**
     * Background of the music control bar, set only when applyToolbarColors receives a value other
     * than -1.
     */
    private int musicControlsColor;
    // Color of buttons, text and active indicators
    private int primaryColor;
    // Color of inactive indicators
    private int secondaryColor;

    // Controls for context menu items
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    /**
     * The constructor sets shareEnabled true and the ringtone, notification and alarm flags false,
     * so with those values the item context menu offers only track info and share.
     */
    private boolean shareEnabled;

    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned with its icon or
     * removed.
     */
    private boolean shareActionEnabled;
    /**
     * Flipped by each blinkTask tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible;
    /**
     * Created in the constructor, which the framework runs on the main thread, so runnables posted
     * to it run where the views may be touched.
     */
    private final Handler handler;
    /**
     * True when the resource arrays let the manager service rebuild the playlist; it selects
     * loading, saving and expanding through the manager over building the list in onCreate, and is
     * saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the audio service are available;
     * onCreate sets it false and each place that acts on it clears it after one use.
     */
    private boolean autoPlayOnLoad;
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause.
     */
    private boolean configChanging;
    /**
     * Last text handed to setTrackTitle; saved with the instance state and compared against the
     * no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    /**
     * Stays -1 in this class; it is passed to LabelFormatter for the share text fallback.
     */
    int playlistIndex;

    /**
     * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
     * starts the spinner when it finds the flag set.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; false makes onCreateOptionsMenu remove it.
     */
    private boolean needRefresh;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; reset to -1
     * by the first place that acts on it.
     */
    private int autoPlayTrack;

    /**
     * The request in flight while permission dialogs or the system settings screen are shown, with
     * -1 in both meaning none; they carry the chosen track into onRequestPermissionsResult and
     * onActivityResult, which receive only a request code.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;

    /**
     * Cancelled and cleared in onStop, before the services it reads are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    // Display rotation when the activity was created
    private int displayRotation;

    /**
     * Primary and secondary colors start as white with an alpha of 0xdf until applyThemeColors
     * reads the theme; the -1 values mark no pending request, track, rotation or auto-play choice.
     */
    public Audio337428() {
        primaryColor = 0xdfffffff;
        secondaryColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        shareActionEnabled = true;
        timeVisible = false;
        handler = new Handler();
        playlistIndex = -1;
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Inflates the music controls, wires the buttons, sets up the list and restores saved state,
     * then asks the manager for the playlist, builds it from resources, or waits for a load
     * already under way. needPlaylist is true only when a track-info fetch was pending before
     * recreation, and in that case the load gets a maximum age of 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean needPlaylist;
        boolean refreshList;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337428_activity_title);

        // Try to inflate the music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        // Inflating the stub replaces it with the music controls layout; an inflated id of -1
        // (View.NO_ID) keeps the id declared inside that layout instead of giving the root the
        // stub's id.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(-1);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // The button fields start null, so these lookups run here and cache the buttons that
        // updatePlayPauseButtons toggles later.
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
        // Each control is optional; a layout without one simply gets no listener for it.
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

        // The layout must contain this view, since later code uses recyclerView without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on adapter content, so content
        // changes do not force the whole view to be laid out again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog text, the pending fetch, the status line and the refresh state
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore the state of the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_INFO_DIALOG);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_METADATA);
            needPlaylist = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_INFO_DIALOG_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_INFO_DIALOG_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_INFO_DIALOG_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_INFO_DIALOG_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_INFO_DIALOG_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_INFO_DIALOG_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_INFO_DIALOG_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // Shows the saved status line at once, before the audio service connects and
            // refreshPlaybackUi may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);

        } else {
            needPlaylist = false;
        }

        // Without the extra the default -1 leaves auto-play off.
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnLoad = false;

        // The manager is neither loading nor expanding a playlist
        if (!Audio337428_PlaylistManager.isLoadingOrExpanding(this)) {

            // Check if the playlist can be rebuilt using the resources
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337428_track_types,
                    R.array.Audio337428_track_files);
            // maxAge is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, one day, for a normal
            // start, and 0 when the info dialog was showing or a fetch was pending; needRefresh
            // keeps the refresh item in the menu.
            if (playlistExpandable) {
                needRefresh = true;
                int maxAge;
                if (showingTrackInfo || needPlaylist) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            } else {
                // Without expandable resources the playlist is built here, synchronously, from the
                // four resource arrays with the stored shuffle and repeat modes, and no manager
                // broadcast follows.
                String uniqueId = "playlist_351960_214224_337428";
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337428/" + uniqueId;
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio337428_track_files,
                        R.array.Audio337428_track_titles,
                        R.array.Audio337428_track_descriptions,
                        R.array.Audio337428_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The class name serves as the playlist id, the same value expandPlaylist sets and
                // downloadAndPlay forwards as the PLAYLIST_ID extra.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Installs the adapter now, since this path receives no PLAYLIST_LOADED or
                // PLAYLIST_EXPANDED broadcast.
                updatePlaylistAdapter();
            }
        } else {
            // The manager is already busy; expandability is recomputed only on a fresh start,
            // while a recreated activity keeps the value restored from the bundle.
            if (savedInstanceState == null) {
                refreshList = Playlist.isExpandable(this,
                        R.array.Audio337428_track_types,
                        R.array.Audio337428_track_files);
                playlistExpandable = refreshList;
                needRefresh = refreshList;
            }

            // If the menu has not been created yet, startRefreshSpinner records the request and
            // onCreateOptionsMenu shows the spinner later.
            if (Audio337428_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Control music volume from here onwards
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation in effect when the activity was created.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color becomes the toolbar theme's foreground color when the theme
     * attribute resolves; any other value is used directly as the primary color. The secondary
     * color is an inactive variant of the primary when a toolbar theme exists, and the primary
     * itself otherwise. The primary then tints the transport buttons and the time and title text,
     * the secondary the shuffle and repeat indicators.
     */
    private void applyThemeColors(int themeId) {
        if (themeId == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // resolveResourceId returns 0 when the attribute is absent; the previous primary
            // color, at first the constructor's default, then stays.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = themeId;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Apply colors to the buttons and text
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary color when a mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }


    /**
     * -1 leaves the control bar background unchanged; appThemeId is passed on to applyThemeColors,
     * where -1 again means look the colors up from the theme.
     */
    @Override
    protected final void applyToolbarColors(int colorPrimary, int appThemeId) {
        if (colorPrimary != -1) {
            musicControlsColor = colorPrimary;
            // The inflated control bar must be a LinearLayout carrying the music_controls id for
            // its background to be set here.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(appThemeId);
    }

    /**
     * Lowercases the category and appends "_event": "Audio" becomes "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_CATEGORY.toLowerCase() + "_" + "event";
    }

    /**
     * Reads the player type, binds the audio service with the START action and PLAYER_TYPE 0,
     * binds the cache service, registers each local receiver once, and refreshes the controls.
     * Each of these steps has a counterpart in onStop.
     */
    @Override
    protected void onStart() {
        Intent intent2;
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service now so that it sticks around
        // when the user plays tracks
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a repeated onStart while the bind is pending does not
            // bind a second time.
            serviceBinding = true;
            intent2 = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent2, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Paired with unbindService in onStop, which runs only after cacheServiceBound has become
        // true in the connection callback.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Watch for broadcasts from the audio service
        if (serviceReceiver == null) {
            // The audio service reports state, now-playing text, position, track and error changes
            // through these actions.
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }

        // Watch for notifications that a ringtone was set
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager answers load, save and expand requests through these actions, and
        // the receiver replaces the playlist after a load or an expansion.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the play and pause buttons
        refreshPlaybackUi();
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again from the resources, a SAVED
     * status reloads the stored file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus status;

        super.onRestart();

        // Expand the playlist if needed
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio337428_PlaylistManager.getStatus(this);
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

    /**
     * Stores the visible list position, the current track and the player state, so
     * updatePlaylistAdapter can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save current position for next time
        saveListPosition();

        // onRetainCustomNonConfigurationInstance sets it again on the next configuration change.
        configChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio337428_PlaylistManager.isSavingOrExpanding(this)) {
                // Save the playlist before the app goes into the background
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // cacheService is nulled together with the unbind, so downloads and deletes use service
        // intents until the next connection.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        // Unbinding leaves the audioService field set; onDestroy is where it is cleared.
        if (serviceBound) {
            // Unbind the audio service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these makes refreshPlaybackUi look the views up again and lets the title be
        // rewritten; with seekBar null the progress updater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;

        // Clears a deferred spinner request as well as any running spinner.
        stopRefreshSpinner();
    }
    /**
     * Cancels any track-info fetch and stops the time blink before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read live from the dialog only while it is showing; otherwise the key
     * is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;

        super.onSaveInstanceState(outState);

        // Save current state of track info view
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_METADATA, pendingItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_INFO_DIALOG, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_INFO_DIALOG_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_INFO_DIALOG_TITLE, trackInfoTitle);
        outState.putString(STATE_INFO_DIALOG_ALBUM, trackInfoAlbum);
        outState.putString(STATE_INFO_DIALOG_ARTIST, trackInfoArtist);
        outState.putString(STATE_INFO_DIALOG_YEAR, trackInfoYear);
        outState.putString(STATE_INFO_DIALOG_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_INFO_DIALOG_DESCRIPTION, trackInfoDescription);

        // Save state of the action bar
        outState.putBoolean(SAVE_START_PROGRESS, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH, needRefresh);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is pinned with its icon or removed. The refresh item stays only when
     * needRefresh is set, and refreshMenuItem is null otherwise, so later spinner requests turn
     * into the startProgressWhenReady flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its spinner now.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The menu is finished through the base activity's createOptionsMenu helper rather than
        // the framework's onCreateOptionsMenu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens: repeat
     * ONE_TRACK selects repeat_mode_single, ALL_TRACKS repeat_mode_all, and OFF or any other value
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps toolbar items to actions. The repeat items count as handled only when a playlist
     * exists; the shuffle items apply their mode but report false, so the superclass handler also
     * sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // No lookup of the current track happens here; the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position first so updatePlaylistAdapter can scroll back to it once
            // the expanded playlist arrives, then rebuilds the list from the resources.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getString(R.string.Audio337428_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337428");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                shareAction();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Needs a bound service; without one the item is still reported as handled and nothing
            // happens.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the audio service is bound, this activity has a playlist and the service's
     * playlist matches it; it gates the previous and next buttons, seeking and the service
     * receiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Return true if the audio service is playing the current playlist
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * The menu item id is the track position and the group id names the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected reads both
     * back; an invalid position gets no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        boolean hasPhone;

        // Show context-sensitive menu
        boolean hasPosition = playlist != null && playlist.isValidIndex(position);
        if (!hasPosition) {
            return;
        }

        item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that hasPhoneService accepts.
        if (ringtoneEnabled) {
            hasPhone = hasPhoneService();
            if (hasPhone) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationSoundEnabled) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * itemId is the playlist position stored when the menu was built, and the group id selects the
     * action. Groups 1 to 3 set sounds after the settings and storage permission steps, 4 shares,
     * 6 shows info, and 11 to 19 download, play, pause, stop, reset or delete that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // Items with an ID of -1 are passed to the super-class
        int itemId = item.getItemId();
        // An id of -1 carries no track position, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                handled = true;
                // Write-settings access comes first: with it the storage step follows at once,
                // without it the system settings screen opens and onActivityResult continues the
                // chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    } else {
                        ensureSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                    }
                }
                break;

            case 2:
                handled = true;
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        ensureSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;

            case 3:
                handled = true;
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        ensureSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                break;

            case 4:
                handled = true;
                if (shareEnabled) {
                    shareAction(itemId);
                }
                break;

            case 6:
                handled = true;
                infoAction(itemId);
                break;

            case 11:
                // Download and play
                handled = true;
                downloadAndPlay(itemId);
                break;

            case 12:
                // Download
                handled = true;
                downloadOnly(itemId);
                break;

            case 13:
                handled = true;
                cancelDownload(itemId);
                break;

            case 14:
                // Set as current track
                handled = true;
                playTrack(itemId);
                analyticsEventName();
                getString(R.string.Audio337428_activity_title);
                Analytics.trackEvent("Audio",
                        "Play", "Audio337428");
                break;

            case 15:
                // Play the selected track
                handled = true;
                playTrack(itemId);
                analyticsEventName();
                getString(R.string.Audio337428_activity_title);
                Analytics.trackEvent("Audio",
                        "Play", "Audio337428");
                break;

            // Acts only when the selected row is the current track of the playlist the service is
            // playing; startPosition and auto-play are reset before the pause request goes out.
            case 16:
                // Pause the selected track
                handled = true;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop playing the selected track
                handled = true;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the service's current track playback seeks to 0 and the cached progress is
            // reset; for any other track only the cached progress is reset. Either way the list is
            // redrawn to show the new position.
            case 18:
                // Reset the playback position of the selected track
                handled = true;
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        // This item is used by the audio service, so change its position too
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            // Change the saved seek position in the cache service
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        // Just change the saved seek position in the cache service
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through the bound cache service, or, without one, by starting
            // AudioCacheService with the DELETE action and the track uri as the FROM_URI extra.
            case 19:
                // Delete the file for the selected track
                handled = true;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * These codes double as pendingPermissionType values and as the request codes passed to
     * requestPermissions, so onRequestPermissionsResult can map a result back to its sound type.
     */
    private final static int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen; distinct from 1, 2 and 3 so
     * onActivityResult can tell it apart.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Stores the request, then either asks for storage permission, showing an explanation dialog
     * first when the platform suggests one, or, when permission is already held, sets the sound
     * right away and clears the pending state. The answer to a permission request arrives in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The positive button requests permission with the stored request type
                            // as the code; the negative button clears the pending request, as does
                            // cancelling the dialog.
                            public void onClick(DialogInterface dialog, int pos) {
                                switch (pos) {
                                    // Ask for permission
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337428.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps each request code to its RingtoneManager type: 1 ringtone, 2 notification,
                // 3 alarm.
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The sound was handed off synchronously and no dialog awaits an answer, so the
            // pending request ends here.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives; a
     * dismissed dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The track comes from pendingPermissionTrack, because the framework reports only the request
     * code. An empty result array, which an interrupted request yields, sets nothing, and the
     * pending state is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Stores the request and offers to open the system screen where the user grants write-settings
     * access to this package; the outcome arrives in onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void ensureSettingsPermission(int requestCode, int itemId) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = itemId;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int pos) {
                        Intent intent;

                        switch (pos) {
                            // Ask for permission
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 write-settings access comes with installation, so only API 23 and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state right away, then posts the dialog work to the handler. The title gets
     * the stream's song title after a blank line when there is one: title "A" with song "B" gives
     * "A", two line separators, then "B". The status, listener counts and bitrate form the stream
     * section, while artist, album and year are blanked.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removing rather than dismissing makes a later showDialog create the progress
                    // dialog afresh through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with the instance StreamMetadata.empty() returns; null
                    // metadata also takes the title-only branch.
                    if (metadata != null
                            && metadata != StreamMetadata.empty()) {
                        // This item includes metadata
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int res;
                        // Any nonzero status reads as online.
                        if (metadata.status != 0) {
                            res = R.string.metadata_status_online;
                        } else {
                            res = R.string.metadata_status_offline;
                        }
                        // The lines run in this order, status, current and unique listeners, peak,
                        // maximum and bitrate, separated by the platform line separator.
                        StringBuilder infoBuilder =
                                new StringBuilder(getString(res));
                        infoBuilder.append(newLine);
                        infoBuilder.append(getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        infoBuilder.append(newLine);
                        infoBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        infoBuilder.append(newLine);
                        infoBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        infoBuilder.append(newLine);
                        infoBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = infoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Empty strings make onPrepareDialog hide these rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new dialog starts scrolled to the top; only a restored dialog keeps a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Logs whether the track's uri differs from the one recorded in lastBadHtml.
                    if (hasNewHtml(item.uri)) {
                        Analytics.trackEvent(ANALYTICS_CATEGORY,
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent(ANALYTICS_CATEGORY,
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True for a non-null location other than lastBadHtml: with lastBadHtml null any non-null uri
     * gives true, while a uri equal to lastBadHtml or a null uri gives false.
     */
    private boolean hasNewHtml(String bookLocation) {
        if (bookLocation != null && !bookLocation.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * The track-info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads for the scroll offset; closing it with OK or by cancelling
     * clears showingTrackInfo. The progress dialog is indeterminate, and cancelling it stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task there is nothing to cancel, and the dialog closes
                        // through the framework's own handling.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * Runs each time a managed dialog is shown. For track info, each section appears only when its
     * text is non-empty, with heading, divider and text toggled together, and the description
     * restores its scroll offset. For the progress dialog this is where the fetch starts, chosen
     * by the track's type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View artistHeading;
        View artistLine;
        TextView artistTextView;
        View albumHeading;
        View albumLine;
        TextView albumTextView;
        View yearHeading;
        View yearLine;
        TextView yearTextView;
        View shoutcastHeading;
        View shoutcastLine;
        TextView shoutcastTextView;
        View descriptionHeading;
        View descriptionLine;
        TextView descriptionTextView;
        final ScrollView scrollView;
        final AudioItem item;

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // When showingTrackInfo is false, or the view does not exist yet, the dialog keeps its
            // old content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the no-title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);

                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);

                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);

                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);

                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);

                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);

                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);

                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);

                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);

                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);

                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);

                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);

                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);

                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);

                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);

                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);

                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);

                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout; a scrollTo before the text
                        // is measured has no content height to scroll into.
                        scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            item = pendingItem;
            if (item != null) {
                // Live streams query the stream for metadata unless their uri equals lastBadHtml,
                // in which case the dialog appears straight away with empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.Listener listener = new Audio337428MetadataTaskCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Other tracks show the playlist fields and the tags read from the file.
                    pendingItem = item;
                    MetadataListener listener = new Audio337428MetadataListener(this, item);
                    // Asset tracks are read from the app's assets through a file descriptor; any
                    // other track is fetched from its uri.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;

                        try {
                            String fileName = item.uri;
                            // The asset path joins the playlist folder and the file name: folder
                            // "audio" with uri "a.mp3" gives "audio/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, for example when it is missing, and the catch below
                            // handles that.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the fetch state is cleared, and the progress dialog is
                            // replaced in a post so this runs after the current show
                            // completes.
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio337428AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteFetchTask task = new RemoteFetchTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to show, so an error runnable is posted
                // and the case is logged.
                if (handler != null) {
                    handler.post(new Audio337428InfoErrorRunnable(this));
                }
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * On return from the write-settings screen, continues with the storage step when access was
     * granted and a request is still pending; otherwise the request is dropped. The superclass
     * sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Both values must still be set; a dismissed dialog would already have reset
                    // them to -1.
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; without the service
     * object the device counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = true;
        } else {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused and a
     * ringtone also needs a phone; otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type. Each failure shows a toast.
     */
    private void setRingtoneOrSound(int itemId, int type) {
        // Check if the external storage is present
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // External storage was found
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(itemId)
                    ? playlist.getItem(itemId)
                    : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getMediaTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone type depends on hasPhoneService.
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);

                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is unavailable
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the sound type for messages; callers pass only the three RingtoneManager types handled
     * here, and any other value throws IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                // Should not fall through to here
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds the listening-to text for one item. With a title, any of artist, album and year
     * follow in parentheses, comma separated: title "T", artist "A" and year "Y" give "T (A, Y)",
     * and album "B" alone gives "T (B)". Remote items then get a space and their uri. Without a
     * title the uri stands alone, and a null item yields the format filled with an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle;
            if (title != null && title.length() > 0) {
                hasTitle = true;
            } else {
                hasTitle = false;
            }
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                boolean hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder(title);
                    titleBuilder.append(" (");
                    if (hasArtist) {
                        titleBuilder.append(artist);
                        if (hasAlbum) {
                            titleBuilder.append(", ");
                            titleBuilder.append(album);
                        }
                        if (hasYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    } else if (hasAlbum) {
                        titleBuilder.append(album);
                        if (hasYear) {
                            titleBuilder.append(", ");
                            titleBuilder.append(year);
                        }
                    } else if (hasYear) {
                        titleBuilder.append(year);
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }
                if (item.isRemote()) {
                    StringBuilder titleBuilder = new StringBuilder(title);
                    if (title.length() > 0) {
                        titleBuilder.append(" ");
                    }
                    titleBuilder.append(item.uri);
                    title = titleBuilder.toString();
                }
                nowPlaying = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // Every path ends in the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Prefers the audio service's now-playing text, skipping the no-track placeholder, and adds
     * the current item's uri for remote items. Without a service track it describes this
     * playlist's current item, and with no text at all it uses LabelFormatter's label for
     * playlistIndex. The result goes out as a plain-text ACTION_SEND.
     */
    protected void shareAction() {
        String text;
        String nowPlaying;

        text = "";

        // Get the currently playing track and build a share intent which applies to it
        if (audioService != null && audioService.hasTrack()) {
            nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                text = getNowPlayingText(playlist.getCurrentItem());
            }
        }

        if (text.length() == 0) {
            // We have nothing better than what was in the playlist XML file
            text = getString(
                    R.string.listening_to,
                    LabelFormatter.getLabel(this, playlistIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Shares the text for one row; a missing playlist or item shows a toast and starts nothing.
     */
    protected void shareAction(int itemId) {
        Intent intent;
        AudioItem item;
        String text;

        intent = null;
        if (playlist != null) {
            item = playlist.getItem(itemId);
            if (item != null) {
                text = getNowPlayingText(item);

                if (text.length() == 0) {
                    // We have nothing better than what was in the playlist XML file
                    text = getString(
                            R.string.listening_to,
                            LabelFormatter.getLabel(this, playlistIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Records the track and shows the progress dialog, whose onPrepareDialog starts the fetch for
     * pendingItem; a missing playlist or item does nothing.
     */
    protected void infoAction(int itemId) {
        AudioItem item;
        if (playlist != null) {
            item = playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                pendingItem = item;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
    }

    /**
     * For a downloadable track that is not a live stream, builds a PLAY intent for AudioService
     * with the track index, player type, playlist id, manager prefix and title, plus a
     * PendingIntent that reloads the stored playlist file. The PLAY intent is wrapped in its own
     * PendingIntent and handed over with the download so playback can follow it.
     */
    protected void downloadAndPlay(int itemId) {
        int requestCode;
        Playlist targetPlaylist;
        AudioItem item;
        String title;
        Intent intent;
        Intent loadServiceIntent;
        PendingIntent loadIntent;
        PendingIntent playIntent;

        if (playlist != null) {
            item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable()) {
                if (!item.type.isLiveStream()) {
                    // Fresh request codes from IdGenerator keep each PendingIntent distinct;
                    // PendingIntent.getService with flags 0 returns an existing PendingIntent
                    // whenever the request code and an equal intent match.
                    requestCode = IdGenerator.next();
                    targetPlaylist = playlist;
                    title = item.title;

                    // Create an intent to play after downloading is complete
                    intent = new Intent(
                            "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    intent.putExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            itemId);
                    intent.putExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                            0);

                    if (targetPlaylist != null) {
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                targetPlaylist.id);
                    }

                    intent.putExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio337428_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                    }

                    loadServiceIntent = Audio337428_PlaylistManager.createLoadIntent(this, "Audio337428_playlist.json");
                    loadIntent = PendingIntent.getService(this,
                            IdGenerator.next(),
                            loadServiceIntent,
                            0);
                    intent.putExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadIntent);

                    // A null PendingIntent leads to the error toast below instead of a download.
                    playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playIntent != null) {
                        // The bound service takes the download directly; otherwise
                        // AudioCacheService is started with the DOWNLOAD action, AUTOPLAY true and
                        // the play intent.
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri, false, true, playIntent);
                        } else {
                            intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    item.uri);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        analyticsEventName();
                        getString(R.string.Audio337428_activity_title);
                        Analytics.trackEvent("Audio", "Play",
                                "Audio337428");
                    } else {
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Follows downloadAndPlay without playback: the bound cache service downloads directly, or
     * AudioCacheService is started with AUTOPLAY false.
     */
    protected void downloadOnly(int itemId) {
        AudioItem item;
        Intent intent;

        if (playlist != null) {
            item = playlist.getItem(itemId);
            if (item != null && item.isDownloadable()) {
                if (!item.type.isLiveStream()) {
                    // Download the file
                    if (cacheService != null) {
                        cacheService.download(item.uri);
                    } else {
                        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                item.uri);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Needs the bound cache service; without one the request is dropped, as no intent is sent
     * here.
     */
    protected void cancelDownload(int itemId) {
        if (playlist != null) {
            if (cacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    cacheService.cancelDownload(item.uri);
                }
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go through the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw the list. Shuffle toggles, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        Playlist.AdvanceReason reason;

        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play the current playlist
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        playlist != null
                                ? playlist.getCurrentIndex()
                                : 0);
                intent.putExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getString(R.string.Audio337428_activity_title);
                Analytics.trackEvent("Audio", "Play",
                        "Audio337428");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause the audio service
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Stop the audio service
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, or none, these buttons leave playback alone and
            // move only this playlist's position.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the enum
     * name under REPEAT_MODE with a synchronous commit, and toasts only a non-empty message, so
     * menu calls that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        SharedPreferences.Editor editor;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reshuffles the local playlist; the service's playlist gets the same mode
     * and is shuffled too unless hasSameOrder reports that it already matches the local list.
     * Turning it off only records the mode, with no order restored here. The mode name is stored
     * under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        SharedPreferences.Editor editor;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist selectedPlaylist = null;
        if (audioService != null) {
            selectedPlaylist = audioService.getPlaylist();
        }
        boolean needToShuffle;
        if (selectedPlaylist != null) {
            selectedPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                needToShuffle = true;
                if (playlist != null) {
                    if (selectedPlaylist.hasSameOrder(playlist)) {
                        needToShuffle = false;
                    }
                }
                if (needToShuffle) {
                    selectedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Separate from getPreferences, which holds the list position and current track; this file
     * holds the repeat and shuffle modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored enum name decides, with OFF as the default name; the playlist, the service and
     * finally OFF are consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences audioPrefs = getAudioPreferences();
        if (audioPrefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    @Override
    public final void onItemClick(int itemId) {
        // Negative ids, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (itemId < 0) {
            return;
        }
        // Play the selected track
        playTrack(itemId);
        analyticsEventName();
        getString(R.string.Audio337428_activity_title);
        Analytics.trackEvent("Audio", "Play",
                "Audio337428");
    }

    /**
     * Moves this playlist to the given position; then, if the adapter has an item there and a
     * service object exists, hands the service the playlist and starts PLAY for that index. If the
     * service is not bound at that moment, the same intent binds it again and the controls refresh
     * later in onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the new track's title.
            trackTitleView = null;
            // After onStop the audioService field stays set while the service is unbound, which is
            // the case this branch covers.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Polls the service once a second while it plays and reschedules itself through the seek bar;
     * it stops once playback stops or seekBar has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state name and current index in the activity's own preferences; updatePlaylistAdapter reads
     * listIndex back.
     */
    private void saveListPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor listStateEditor;
        int last;
        if (layoutManager != null) {
            last =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (last == RecyclerView.NO_POSITION) {
                last = 0;
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                listStateEditor = prefs.edit();
                if (listStateEditor != null) {
                    listStateEditor.putInt("listIndex", last);
                    if (playlist != null) {
                        listStateEditor.putString("playerState",
                                playlist.playerState.name());
                        listStateEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    listStateEditor.commit();
                }
            }
        }
    }

    /**
     * With the menu item present, the progress layout replaces its icon; otherwise the request is
     * kept for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the item's icon and also drops any deferred request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar anew. When the service is missing or playing another list, the
     * controls fall back to a disabled bar, 0:00 times and the no-track title, and the method
     * returns. Otherwise it shows the service's duration, position and title, starts the
     * one-second updates if playing, and installs a seek listener.
     */
    private void refreshPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title view is cached, no
                // status was recorded, or the status is the no-track string, so other text already
                // shown, such as an error message, stays.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position or duration of -1 shows 0:00.
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTime(TimeFormatter.format(time));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A user drag always updates the time label but seeks only while the service plays
            // this playlist.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Takes the service from the binder, refreshes the controls and starts the blink if this
     * playlist is paused. It then reconciles playlists: an empty service receives this one, and a
     * matching service playlist replaces the local instance, in the adapter too. A pending
     * auto-play request starts when the service is stopped, or paused on another list.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // Adopting the service's instance keeps the list's current index and state
                        // tied to playback.
                        if (playlist.matches(servicePlaylist)) {
                            // Use the playlist loaded by the service instead
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // The request is consumed here whether or not a track starts.
                    if (autoPlayTrack >= 0) {
                        boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnLoad = false;
                    } else if (autoPlayOnLoad) {
                        playTrack(0);
                        autoPlayOnLoad = false;
                    }
                }
            }
            // Icons follow the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is reset; the audioService field keeps its last value.
        public void onServiceDisconnected(ComponentName component) {
            serviceBound = false;
        }
    };

    /**
     * Switches the service to the shared cache file name first, then calls loadAndMerge with this
     * screen's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName component, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337428_cache.dat");
        }

        public void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            metadataLoader = null;
        }
    };

    /**
     * Asks the manager to read the stored JSON playlist. maxAge is in milliseconds, and the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent;

        // Load the stored playlist
        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.LOAD",
                null, this, Audio337428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337428_playlist.json");

        // Do not load the playlist if it is older than the given age
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setCurrentPlaylist, which has to happen before startService.
     */
    private void savePlaylist() {
        Intent intent;

        // Save the playlist
        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.SAVE",
                null, this, Audio337428_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337428_playlist.json");
        Audio337428_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores a playlist shell with path, load policy, modes and id as the manager's current
     * playlist, then sends the ids of the four resource arrays for the manager to fill it, asking
     * for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent;

        intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337428_PlaylistManager.class);

        String uniqueId = "playlist_351960_214224_337428";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337428/" + uniqueId;
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337428_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337428_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337428_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337428_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337428_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337428_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as both listener
     * interfaces it implements, or points the existing adapter at the playlist, then scrolls to
     * the saved row. With a service object present it honors a pending auto-play: the requested
     * track, or track 0 for autoPlayOnLoad, starts when the service is stopped, or paused on
     * another list.
     */
    private void updatePlaylistAdapter() {
        PlaylistAdapter adapter;
        SharedPreferences scrollPrefs;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337428));
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        scrollPrefs = getPreferences(Context.MODE_PRIVATE);
        if (scrollPrefs != null) {
            int lastScrollIndex = scrollPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastScrollIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused()) {
                        // We are paused, but another playlist is loaded now
                        if (!playingPlaylist) {
                            // Start playing at the selected position
                            playTrack(autoPlayTrack);
                        }
                    }
                    // Cleared whether or not a track started, so a later reload does not start it
                    // again.
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused()) {
                        // We are paused, but another playlist is loaded now
                        if (!playingPlaylist) {
                            // Start playing at the first item
                            playTrack(0);
                        }
                    }

                    autoPlayOnLoad = false;
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * and playback state when the service holds an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist queuePlaylist = audioService.getPlaylist();
            if (queuePlaylist != null) {
                // prepare is called on every sync where the service holds a playlist, before
                // any comparison is made.
                Playlist.prepare();
                // matches((Object)) is given the playlist field, which both callers have just set
                // to newPlaylist. When it is that very object, newPlaylist keeps its own track index
                // and only the playback state is copied below.
                if (!queuePlaylist.matches((Object) playlist)) {
                    // If it is another object and not the same playlist, the service keeps what it
                    // is playing and the new list is not handed over.
                    if (!queuePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // For a matching but separate list, the service's current index is reused
                    // unless it is -1 or no longer holds the item being played; then the playing
                    // item is searched in the new list, first with indexOf and then by uri.
                    // Example: if index 3 no longer holds the playing item and the new list has
                    // its uri at index 5, the new index becomes 5.
                    int currentIndex = queuePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(
                            queuePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's own index
                    // in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copied for any service that holds a playlist, whether it matched or was the same
                // object.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply hands the new one over.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False without a cache service or for a null or empty name; otherwise checks for a file at
     * the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The pause button shows only when playback is running and on this playlist; every other case
     * shows play. Both buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlayingCurrent = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the inactive color; shuffle keeps the drawable and
     * switches it to the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Off and all-tracks share one drawable and differ by color; one-track uses its own drawable
     * in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates one Toast lazily and reuses it; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Looks the label up once and caches it; when the view is missing the text is ignored.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and the title
     * checks see the latest text.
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

    /**
     * Stops the blink timer and leaves the current time visible; does nothing until
     * currentTimeView has been looked up.
     */
    private void startTimeBlink() {
        if (blinkTask != null) {
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick shows or hides the current time and flips timeVisible; it runs while playback is
     * paused and is stopped by startTimeBlink and onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the user interface when broadcasts from the audio service arrive.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Ignores every broadcast unless the service plays this playlist. State changes update
         * buttons, time and title by PlaybackState and then redraw the list; position, now-playing
         * text and error broadcasts update the seek bar, time or title; track changes need nothing
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // Check if the playback state has changed
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                        0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the time before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and clears the title unless it already shows the
                    // no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redoes the full refresh, which also restarts the one-second progress
                    // updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;

                    // Paused starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }
                // Redraws the rows after every state change so their indicators match the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; nothing changes once the seek bar has been
                // cleared.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while stopped, new text is blanked if
                // the title currently shows anything other than the no-track string.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                // Hide the text while stopped
                                nowPlayingText = "";
                            }
                        }
                    }
                } else {
                    // Show the "no track" text
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Report the error to the user
                String errorText = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // The error message replaces the title until the next title update.
                if (errorText != null) {
                    setTrackTitle(errorText);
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
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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
     * A loaded or expanded playlist replaces the local one, takes the stored modes, is synced to
     * the service and shown; a missing stored playlist starts an expansion; an ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            boolean isPlayingCurrent;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Starts true for any service object and becomes the match result when the service
                // has a playlist, so a service without a playlist also receives the new list
                // below.
                isPlayingCurrent = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null) {
                    isPlayingCurrent = audioService.getPlaylist().matches(
                            Audio337428.this.playlist);
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                // The manager passes the playlist through its static slot rather than in the
                // intent.
                playlist = Audio337428_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio337428.this.playlist = playlist;
                    Audio337428.this.playlist.repeatMode = repeatMode;
                    Audio337428.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio337428.this.playlist);
                    updatePlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list, now carrying the stored modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(Audio337428.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was stored, so the list is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                isPlayingCurrent = audioService != null;
                if (audioService != null && audioService.getPlaylist() != null) {
                    isPlayingCurrent = audioService.getPlaylist().matches(
                            Audio337428.this.playlist);
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                playlist = Audio337428_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio337428.this.playlist = playlist;
                    Audio337428.this.playlist.repeatMode = repeatMode;
                    Audio337428.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio337428.this.playlist);
                    updatePlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(Audio337428.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stops the spinner even when the manager holds no playlist.
                stopRefreshSpinner();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337428.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status arrives as an enum name; of the statuses, only ERROR_EXPANDING
                // changes anything here.
                String statusCode = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This task updates the cache when certain conditions are changed, so that the list
     * is consistent.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs, because doInBackground reads the playlist and both
         * services through it.
         */
        Audio337428 owner;

        /**
         * Returns whether any row needs redrawing, and false without a playlist or cache service.
         * For each playlist item with a ready cache entry it reconciles the cached flag with the
         * settings and the file, starts queued downloads when auto-download is on, and marks stale
         * playing or streaming entries stopped; the service's current item then gets PLAYING,
         * STREAMING or PAUSED. Both loops stop early when cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            String fromUri;
            AudioItem currentItem;
            boolean needRefreshCacheSettings;
            boolean needsListRefresh = false;
            boolean needRefreshCacheQueue;
            int index;
            CacheItem cacheItem;
            CacheItem.CacheState status;
            AudioItem item;
            boolean isCurrentPlaylist;
            boolean isCurrentItem;

            if (owner.playlist == null || owner.cacheService == null) {
                return false;
            }

            // needRefreshCacheSettings holds whether caching is enabled, and needRefreshCacheQueue
            // whether auto-download is.
            needRefreshCacheSettings = CacheSettings.isCacheEnabled();
            needRefreshCacheQueue = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                // Sync the cache against the current state of the service's playlist
                isCurrentPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead of
                // the service's item, so no list item is treated as current.
                currentItem = isCurrentPlaylist
                        ? owner.audioService.getCurrentItem()
                        : AudioItem.empty();

                int count = owner.playlist.size();
                for (index = 0; index < count && !isCancelled(); index++) {
                    item = owner.playlist.getItem(index);
                    if (item != null) {
                        fromUri = item.uri;
                        isCurrentItem = item.isSameAs(currentItem);

                        if (owner.cacheService.isReady(fromUri)) {
                            cacheItem = owner.cacheService.getItem(fromUri);

                            // A cached entry keeps its flag only when caching is enabled and its
                            // file exists: with caching on but the file deleted, the flag is
                            // cleared and the list redrawn.
                            if (cacheItem.cached) {
                                // The item has an enabled cache
                                if (!(needRefreshCacheSettings && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setFlag(fromUri, false);
                                    needsListRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The cache is downloaded, but caching is disabled
                                if (needRefreshCacheSettings && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setFlag(fromUri, true);
                                } else {
                                    // Caching is not allowed
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                needsListRefresh = true;
                            }

                            status = cacheItem.state;
                            // Queued entries start downloading only for downloadable items that
                            // are not live streams. A PLAYING or STREAMING entry that is not the
                            // service's current item on this playlist becomes STOPPED.
                            if (needRefreshCacheQueue && status == CacheItem.CacheState.QUEUED) {
                                // The item is queued, so start downloading it
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING
                                    || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrentItem)) {
                                // Mark the item as being stopped
                                owner.cacheService.setStatus(
                                        fromUri,
                                        CacheItem.CacheState.STOPPED);
                                needsListRefresh = true;
                            }
                        }

                        // If the item is currently playing, change its status to reflect
                        // that
                        if (isCurrentPlaylist) {
                            // The current item's status is set whether or not its cache entry was
                            // ready above; when the service is neither playing nor paused it is
                            // left unchanged.
                            if (isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    // Set playing status
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(fromUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    needsListRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    // Set paused status
                                    owner.cacheService.setStatus(fromUri,
                                            CacheItem.CacheState.PAUSED);
                                    needsListRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // Sync the cache against the playlist only
                int count = owner.playlist.size();
                // Without a service object only the cached flags are reconciled; queued downloads
                // and playback states stay as they are.
                for (index = 0; index < count && !isCancelled(); index++) {
                    item = owner.playlist.getItem(index);
                    if (item != null) {
                        fromUri = item.uri;

                        if (owner.cacheService.isReady(fromUri)) {
                            cacheItem = owner.cacheService.getItem(fromUri);

                            if (cacheItem.cached) {
                                // The item has an enabled cache, but is disallowed
                                if (!(needRefreshCacheSettings && owner.cachedFileExists(cacheItem.fileName))) {
                                    owner.cacheService.setFlag(fromUri, false);
                                    needsListRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // The cache is downloaded, but caching is disabled
                                if (needRefreshCacheSettings && owner.cachedFileExists(cacheItem.fileName)) {
                                    owner.cacheService.setFlag(fromUri, true);
                                } else {
                                    // Caching is not allowed
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                needsListRefresh = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(needsListRefresh);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A cancelled task, or one that found nothing to change, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean needsListRefresh = (Boolean) result;

            if (!isCancelled()) {
                if (needsListRefresh) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
