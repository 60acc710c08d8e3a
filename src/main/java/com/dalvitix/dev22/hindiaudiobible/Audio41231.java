/*
 * Runs a playlist screen: tracks are listed in a RecyclerView, played through a bound
 * AudioService, and downloaded or cached through a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers; onStop saves the playlist, unbinds and
 * unregisters. A fixed playlist is built from resource arrays in onCreate, while an expandable one
 * is loaded, expanded and saved by Audio41231_PlaylistManager, whose answers reach
 * PlaylistManagerReceiver. The control bar, options menu and row context menu act on the shared
 * playlist field, with shuffle and repeat modes kept in shared preferences, and the context menu
 * also leads to ringtone assignment, sharing and a track info dialog.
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

/**
 * Handles clicks on the control-bar buttons and receives row clicks and context-menu requests from
 * PlaylistAdapter.
 */
public class Audio41231 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Passed to LabelFormatter.getLabel when share text has to fall back to a label; it starts at
     * -1.
     */
    int selectedIndex = -1;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState captures
     * it while the dialog is showing, onPrepareDialog scrolls back to it, and showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist. onServiceConnected replaces it with the service's own instance when
     * the two match, and PlaylistManagerReceiver replaces it with the manager's playlist when a
     * load or expansion arrives, so other code should read the field each time rather than keep a
     * copy.
     */
    private Playlist playlist;
    /**
     * These three flags gate both the context-menu entries that assign a track as ringtone,
     * notification or alarm sound and the handlers for those entries; the constructor turns all
     * three off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    /**
     * Last text given to setTrackTitle, recorded even when the title view could not be found. It
     * survives recreation through the saved state and is compared with the no_track string to
     * decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding; such
     * playlists are loaded, refreshed and saved through the playlist manager in onCreate,
     * onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set only once audioConnection reports the connection, and cleared when onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, so a second onStart before the connection arrives does
     * not bind again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding;
    private boolean cacheServiceBound;
    /**
     * Asks for track 0 to be played once both the playlist and the service are available;
     * onServiceConnected or showPlaylist consumes it and resets it to false.
     */
    private boolean startFromBeginning;
    /**
     * True between onRetainCustomNonConfigurationInstance and the following onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is saved across recreation.
     */
    private boolean refreshActionPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set from
     * playlistExpandable or restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;
    /**
     * Tint for active controls and the time and title text in the control bar; applyThemeColors
     * sets it.
     */
    private int primaryColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from primaryColor.
     */
    private int secondaryColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Tells the next blink tick what to do with the current time view: true shows it, false hides
     * it.
     */
    private boolean titleVisible;
    private CacheListener trackLoader;
    /**
     * Background pass over the cache entries; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing behind the previous toast.
     */
    private Toast toast;
    /**
     * Last control-bar background color applied by applyToolbarColors.
     */
    private int lastBackgroundColor;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means nothing to play. It is
     * reset to -1 after the first attempt in onServiceConnected or showPlaylist, so a later
     * reconnect does not start the track again.
     */
    private int autoPlayTrack;
    /**
     * Ringtone type code (1 ringtone, 2 notification, 3 alarm) carried through the permission
     * dialogs, the runtime permission request and the write-settings screen; -1 when nothing is
     * pending.
     */
    private int pendingRequestCode;
    /**
     * Playlist position of the track waiting for those permissions; -1 when nothing is pending.
     */
    private int pendingItemId;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Created in the constructor, so work posted to it runs on the thread that created the
     * activity; showTrackInfo and the track info fallbacks post their dialog changes through it.
     */
    private final Handler handler;
    /**
     * Content view of the track info dialog (id 2), kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Makes the current time view blink while playback is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies titleVisible and then flips it, so consecutive ticks alternate
            // between showing and hiding the current time; stopTitleBlink makes the view visible
            // again when blinking ends.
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

    /**
     * Refreshes the seek bar and elapsed time from the service position. It reposts itself every
     * 1000 ms only while the service reports playing, so a pause or stop ends the loop after one
     * more update, and it does nothing once onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to AudioService
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance comes from the binder's serviceRef; the null checks below cover
            // the case where get() returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // A paused playback of this playlist starts the blinking time display as soon as the
            // connection is made.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                titleBlinker.start();
            }
            // Reconciles the two playlists: a non-empty service playlist that matches ours
            // replaces our instance so both share one object; a missing or empty one receives
            // ours; a non-empty service playlist that does not match is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            // The adapter is pointed at the adopted instance so the rows follow
                            // the service's current track and order.
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The autoplay request starts playback only when the service is stopped, or paused
                // on some other playlist, so a track of this playlist that is already playing or
                // paused is not restarted. For example, launching with AutoPlayTrack 3 while the
                // service is stopped plays track 3; either way the request is then cleared along
                // with startFromBeginning.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
            // The indicators follow the modes stored in preferences, which getShuffleMode and
            // getRepeatMode read before the playlist's own fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared cache file and then merges in the entries
            // kept under this screen's own file name.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio41231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackLoader = null;
        }
    };
    private static boolean sAutoPlayAllowed = true;
    /**
     * Static, so every instance of this screen shares one helper; isHelperEnabled asks it with the
     * key none.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * A URI compared in isNewTrackInfo: a live stream whose URI equals it skips the metadata
     * fetch, and the analytics label for the info dialog changes. It is restored and saved under
     * the LastBad7Html key.
     */
    volatile String lastInvalidHtml;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved so the dialog contents can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched behind the progress dialog (id 3). A non-null value in the
     * saved state is treated as the info dialog being active when onCreate chooses the playlist
     * load age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background task fetching track info; cancelled in onDestroy or when the progress dialog is
     * cancelled, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * These six strings are the sections of the track info dialog: showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Sets the defaults the rest of the class relies on: -1 marks no autoplay track, no pending
     * permission request and no known rotation, the service starts unbound, the ringtone,
     * notification and alarm entries are off while both share options are on, and both tint colors
     * share one starting value until applyThemeColors runs.
     */
    public Audio41231() {
        this.autoPlayTrack = -1;
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareTrackEnabled = true;
        this.shareMenuEnabled = true;
        this.titleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
    }

    @Override
    protected final boolean isHelperEnabled() {
        return navigationHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(com.dalvitix.dev22.hindiaudiobible.R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio41231_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(com.dalvitix.dev22.hindiaudiobible.R.layout.audio_main);
    }

    /**
     * Builds the screen in this order: control bar inflation and button wiring, list setup,
     * restoring saved state, reading the launch intent, then choosing how the playlist is
     * obtained, followed by the volume stream, banner, display rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean restoreShowingTrackInfo;
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(com.dalvitix.dev22.hindiaudiobible.R.string.Audio41231_activity_title);

        // The music controls are inflated from a stub
        final ViewStub barStub = (ViewStub) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
        if (barStub != null) {
            barStub.setLayoutResource(com.dalvitix.dev22.hindiaudiobible.R.layout.music_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout instead of
            // taking one from the stub.
            barStub.setInflatedId(ViewStub.NO_ID);
            View inflated = barStub.inflate();
            if (inflated == null) {
                barStub.setVisibility(View.GONE);
            }
        }

        // hook up player controls
        if (playButton == null) {
            // The play and pause buttons are kept in fields; updatePlayPauseButtons reuses them
            // and repeats this lookup if they are still null.
            playButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Find the view that will display the playlist, and give it its layout manager
        trackList = (RecyclerView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.recycler);
        // Fixed size tells RecyclerView that changes to the adapter contents do not change the
        // list's own size, so it can skip remeasuring the list itself.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            // restoreShowingTrackInfo starts from the saved dialog flag and also becomes true when
            // a track info fetch was pending, which makes the playlist load below use a maximum
            // age of 0.
            restoreShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreShowingTrackInfo;
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreShowingTrackInfo = true;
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
                // Puts the last status text back into the control bar before the service
                // reconnects.
                setTrackTitle(statusText);
            }
            refreshActionPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoreShowingTrackInfo = false;
        }
        intent = getIntent();
        if (intent != null) {
            // A launch intent may name a track to start; -1 means none. The actual start waits
            // until both the playlist and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromBeginning = false;
        // If the manager is neither loading nor expanding, an expandable playlist is loaded
        // asynchronously, and the answer reaches PlaylistManagerReceiver. A fixed playlist is built
        // here from the resource arrays and shown at once.
        if (!Audio41231_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_types,
                    com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_files);
            if (playlistExpandable) {
                // The refresh item is kept for expandable playlists. The load below uses the
                // one-day limit only on a plain start, and a maximum age of 0 when the info dialog
                // is showing or a fetch for it was pending, for example after rotating while it
                // was open.
                needRefreshAction = true;
                // A saved playlist is used for up to one day
                loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ?
                        86400000L : 0L);
            } else {
                // A fixed playlist is assembled synchronously: tracks come from the four parallel
                // resource arrays, shuffle and repeat from the stored preferences, and the id is
                // the class name, which the download-and-play entry later sends as PLAYLIST_ID.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio41231/playlist_351960_214224_41231";
                builder = builder.addTracks(this,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_files,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_titles,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_descriptions,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                showPlaylist();
            }
        } else {
            // The manager is already busy loading or expanding. On a fresh start expandability is
            // computed here; after recreation the restored values are kept. The playlist itself
            // arrives later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_types,
                        com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_files);
            }
            if (Audio41231_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets refreshActionPending and
                // onCreateOptionsMenu starts the spinner.
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the two tint colors and applies them to the control bar. primaryColor is themeColor,
     * or the toolbar theme's foreground when themeColor is -1; if that theme attribute does not
     * resolve it keeps its previous value. secondaryColor is the theme's inactive variant of
     * primaryColor, or primaryColor itself when the theme does not resolve. updateShuffleIcon and
     * updateRepeatIcon later retint the two indicators by mode.
     */
    private void applyThemeColors(int themeColor) {
        int theme;

        // -1 means: take the colors from the toolbar theme
        if (themeColor == -1) {
            theme = ThemeUtils.resolveResourceId(this, com.dalvitix.dev22.hindiaudiobible.R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }

        } else {
            primaryColor = themeColor;
        }
        // secondaryColor starts equal to primaryColor so it has a value even if the theme lookup
        // below fails.
        secondaryColor = primaryColor;

        theme = ThemeUtils.resolveResourceId(this, com.dalvitix.dev22.hindiaudiobible.R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeColor) {
        // A backgroundColor of -1 leaves the bar background alone. themeColor goes to
        // applyThemeColors, where -1 again means theme colors.
        if (backgroundColor != -1) {
            // The color is remembered before being applied, and the bar is only painted if it is
            // present.
            lastBackgroundColor = backgroundColor;
            LinearLayout bar = (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(lastBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Lower-casing Audio yields audio, so this returns audio_event.
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Connects the screen to its services and broadcasts each time it becomes visible; onStop
     * undoes each step, so this runs again on every return to the foreground.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service, if it is not bound already.
        if (!serviceBound && !serviceBinding) {
            // Marked before binding so repeated starts do not bind twice; playTrack can also start
            // a bind and sets this flag the same way.
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 goes with the start action; the same value accompanies the play
            // intents built in onClick and by the download-and-play entry.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not currently bound; onStop unbinds it and
        // clears the reference.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager only when its field is null;
        // onStop unregisters it and nulls the field, so each start registers one of each.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audioServiceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        playlistIntentFilter);
            }
        }
        // Make sure the GUI is properly initialized
        updatePlayerControls();
    }

    /**
     * On returning to the screen, an expandable playlist is brought up to date from the manager's
     * status: EXPANDED triggers a fresh expansion, SAVED reloads the saved file with the one-day
     * limit, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio41231_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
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
     * Saves the first fully visible row, the player state and the current track before the screen
     * can be stopped or destroyed, and clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Remember the list position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache pass, unbinds both services and unregisters the three receivers. The audioService
     * field itself is cleared only in onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio41231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // cancel(true) makes the loop in CacheSyncTask stop at its next isCancelled check, and a
        // cancelled AsyncTask does not run onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        // serviceBinding is cleared along with serviceBound, so the next onStart binds again.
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

        // drop cached view references while the activity is stopped
        trackTitleView = null;
        // Clearing trackTitleView makes the next updatePlayerControls rewrite the title from the
        // service, and clearing seekBar ends progressUpdater at its next tick; stopRefreshProgress
        // removes the spinner and drops any pending request.
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels a running track info fetch, drops the pending item and stops the blink timer before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back: the pending info track, the info dialog texts and
     * scroll position, the refresh flags, the expandability flag and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending info track is saved only while a fetch is outstanding; its presence makes
        // onCreate treat the info dialog as active.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastInvalidHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.scrollview);
            if (sv != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshActionPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Starts an asynchronous expansion by the playlist manager. A new playlist built with path,
     * load policy, modes and id is registered as the manager's current playlist, and the intent
     * names the four track resource arrays and the file to save into afterwards. The answer comes
     * back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        // Let the playlist manager expand and save the playlist
        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.EXPAND",
                null,
                Audio41231.this.getApplicationContext(),
                Audio41231_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio41231/playlist_351960_214224_41231";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio41231_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.dalvitix.dev22.hindiaudiobible.R.array.Audio41231_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41231_playlist.json");
        // The file name here is the same one loadPlaylist, savePlaylist and the download-and-play
        // entry use.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // show that the playlist is being expanded
        startRefreshProgress();
    }

    /**
     * Attaches the playlist to the list, scrolls to the row saved by saveListPosition, and then
     * handles a pending autoplay or start-from-beginning request if the service is already
     * connected; without a service onServiceConnected handles those requests.
     */
    private void showPlaylist() {
        if (trackList == null) {
            return;
        }
        // connect the adapter to the list view
        if (trackList.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            trackList.setAdapter(
                    new PlaylistAdapter(this,
                            this,
                            this,
                            playlist,
                            com.dalvitix.dev22.hindiaudiobible.R.layout.audio_list_row_audio41231));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Now retrieve the last known list index
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Default 0 starts at the top when no position has been saved.
            int scrollToItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollToItem);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist. A service paused on this same playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            } else if (startFromBeginning) {
                boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistsMatch) {
                    playTrack(0);
                }
                startFromBeginning = false;
            }
        }
    }


    ////////////////////////////////////
    //
    // PlaylistAdapter interface methods
    //
    ////////////////////////////////////

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            this.getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio41231_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio41231");
        }
    }

    /**
     * Starts the track at position through the service. The playlist's current index is set first,
     * even if nothing ends up playing, and the track is looked up through the adapter, so a
     * position the adapter cannot resolve plays nothing. Playback needs both a track and a
     * connected service; the service then receives the whole playlist, a start position of 0 and
     * autoplay off, followed by a play action carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio41231.this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes updatePlayerControls rewrite the title from
                // the service's now-playing text, because it rewrites it whenever trackTitleView
                // is null.
                trackTitleView = null;
                // Without a binding, the same play intent is used to bind, and onServiceConnected
                // refreshes the controls when the connection arrives.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }


    ////////////////////////////////////
    //
    // UI/Service interface methods
    //
    ////////////////////////////////////

    private SharedPreferences getAudioPreferences() {
        // A named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // per-activity preferences that store the list position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }


    ////////////////////////////////////
    //
    // Menu interface methods and helper methods
    //
    ////////////////////////////////////

    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies a repeat mode everywhere it is kept: the service, the local playlist, the
        // indicator icon and the REPEAT_MODE preference, which getRepeatMode reads first. commit
        // writes synchronously. A null or empty message shows no toast, which keeps menu
        // selections silent while the indicator button announces the change.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, stores PLAYLIST_MODE and optionally shows a toast. Turning shuffle on reorders the
     * local playlist at once; choosing SEQUENTIAL only sets the mode field and makes no reorder
     * call here.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is shuffled only when there is no local playlist or hasSameOrder
        // reports a different order from it. When onServiceConnected has made both fields the same
        // object, that check compares the playlist with itself.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        final SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist
     * and service fallbacks below are reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.
                    getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode :
                    audioService != null ? audioService.getRepeatMode() :
                            Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default, so the stored
     * value takes precedence over the playlist's own field.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.
                    getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode :
                    audioService != null ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row under listIndex, which showPlaylist scrolls back to, plus
     * the playlist's player state name and current index. findFirstCompletelyVisibleItemPosition
     * returns -1 when no row is fully visible, as with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, keeps share as an always-visible action with the share icon or
     * removes it, and keeps the refresh item only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.dalvitix.dev22.hindiaudiobible.R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.dalvitix.dev22.hindiaudiobible.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // known.
            if (refreshActionPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.dalvitix.dev22.hindiaudiobible.R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu is shown, so the checked shuffle and repeat entries follow the
     * stored modes, including changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item1 = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem subItem;
        if (item1 != null) {
            submenu = item1.getSubMenu();
            if (submenu != null) {
                // The shuffle submenu checks the off item for SEQUENTIAL and the on item for
                // anything else.
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                subItem = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_off
                        : com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item1 = menu.findItem(com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode);
        if (item1 != null) {
            submenu = item1.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Repeat modes map to their radio items; OFF and any other value check the off
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_off;
                        break;
                }
                subItem = submenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu items. handled stays false for the two shuffle items, and for the
     * repeat items when there is no playlist, so super.onOptionsItemSelected also receives those.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.dalvitix.dev22.hindiaudiobible.R.id.stop:
                // Stop goes to the service as a stop action intent rather than a direct call.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio41231.this, audioService.getClass()));
                }
                handled = true;
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.goto_current_track:
                // This item answers with the no_current_track message.
                Toast.makeText(
                        Audio41231.this,
                        com.dalvitix.dev22.hindiaudiobible.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.share:
                // Share text is chosen in this order. First comes the service's now-playing text,
                // unless it is the no-track string, plus the URI when the track shows it. Next
                // comes the local current item. Last comes the app title from LabelFormatter.
                String desc = "";
                // The service's now-playing text is used only when the service has a track;
                // otherwise the local playlist's current item is described, if the playlist has
                // one.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(com.dalvitix.dev22.hindiaudiobible
                                    .R.string.no_track))) {
                        desc = getString(com.dalvitix.dev22.hindiaudiobible
                                .R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    // A remote track adds its URI after a space, or on its own when no now-playing
                    // text was usable.
                    if (track != null && track.isRemote()) {
                        if (desc.length() > 0) {
                            desc += ' ';
                        }
                        desc += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    desc = describeTrack(playlist.getCurrentItem());
                }
                if (desc.length() == 0) {
                    desc = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to,
                            LabelFormatter.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(intent);
                handled = true;
                break;
            case com.dalvitix.dev22.hindiaudiobible.R.id.refresh:
                // The list position is saved before expansion so showPlaylist can scroll back to
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                this.getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio41231_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41231");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a playlist exists and the service's playlist
     * matches it; playback controls and the service broadcast receiver are gated on this.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }


    ////////////////////////////////////
    //
    // ContextMenu initialization and handling
    //
    ////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back. The info entry appears only for an existing item, the
        // ringtone entry also needs a phone radio as reported by hasTelephony, and the
        // notification, alarm and share entries depend on their flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, com.dalvitix.dev22.hindiaudiobible
                        .R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.dalvitix.dev22.hindiaudiobible.R
                        .string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.dalvitix.dev22.hindiaudiobible
                        .R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.dalvitix.dev22.hindiaudiobible
                        .R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.dalvitix.dev22.hindiaudiobible
                        .R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, position, 0, com.dalvitix.dev22.hindiaudiobible
                        .R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, using the item id as the playlist position.
     * For example, choosing share on row 5 arrives with item id 5 and group 4. An item id of -1
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int position = menuItem.getItemId();
        boolean handled;

        if (position != -1) {
            int groupId = menuItem.getGroupId();
            handled = true;

            AudioItem track;
            switch (groupId) {
                // Download and then play: only remote tracks that are not live streams qualify.
                // The play intent carries the index, player type, playlist id, the manager's
                // action prefix, the title when non-empty and a pending intent that loads the
                // saved playlist file; it is wrapped in a pending intent handed to the cache
                // service as the action to run after the download.
                case 11:
                    // Download the track and play it afterwards
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isRemote() &&
                                !track.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator keep each new pending intent
                            // from matching an earlier one with the same action and component,
                            // since PendingIntent identity includes the request code but not the
                            // extras.
                            int requestCode = IdGenerator.next();

                            final Playlist servicePlaylist = playlist;
                            final String title = track.title;
                            Intent playbackIntent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                        servicePlaylist.id);
                            }
                            playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41231_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio41231_PlaylistManager.createLoadIntent(this,
                                    "Audio41231_playlist.json");
                            playbackIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    requestCode, playbackIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with the same autoplay data starts
                                // the cache service.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(track.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent remoteInitIntent =
                                            new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    Audio41231.this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    remoteInitIntent.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                                    remoteInitIntent.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    remoteInitIntent.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(remoteInitIntent);
                                }
                                getEventName();
                                this.getString(com.dalvitix.dev22.hindiaudiobible
                                        .R.string.Audio41231_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio41231");
                            } else {
                                Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible
                                                .R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: same eligibility and the same two routes, with autoplay off.
                case 12:
                    // Download
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null && track.isRemote() &&
                                !track.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio41231.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        track.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a queued download needs the bound cache service.
                case 13:
                    // Remove from download queue
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both play entries start the row's track and log a play event.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    this.getString(com.dalvitix.dev22.hindiaudiobible.R.string.Audio41231_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41231");
                    break;
                case 16:
                    // Pause the selected track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Pause and stop act only when the service plays this playlist and the row
                        // is its current track; startPosition and autoplay are reset before the
                        // action is sent.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop the selected track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                // Rewind: if the row is the service's current track, playback seeks to 0 and its
                // saved cache progress is reset; for any other row only the cache progress is
                // reset, which needs the bound cache service. The list is redrawn only when one of
                // those happened.
                case 18:
                    // Rewind the selected track
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        if (playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts it with the track URI.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                        null,
                                        Audio41231.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Ringtone, notification and alarm follow one flow: if the app may write system
                // settings the storage check follows at once; otherwise the user is first sent to
                // the write-settings screen and onActivityResult resumes with the storage check.
                // The group id doubles as the ringtone type code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(1, position);
                        } else {
                            checkWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, position);
                        } else {
                            checkWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, position);
                        } else {
                            checkWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share the selected track
                    if (shareTrackEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(position);
                            if (track != null) {
                                String trackDescription =
                                        describeTrack(track);
                                // An empty description falls back to the label text from
                                // LabelFormatter.
                                if (trackDescription.length() == 0) {
                                    trackDescription =
                                            getString(com.dalvitix.dev22.hindiaudiobible
                                                    .R.string.listening_to,
                                                    LabelFormatter.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible
                                                .R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible
                                    .R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Show the track info for the selected playlist item
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // The track is stored before the dialog is shown because
                            // onPrepareDialog for id 3 reads pendingTrackInfoItem to start the
                            // fetch.
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }


    ////////////////////////////////////
    //
    // Ringtone assignment and helper methods
    //
    ////////////////////////////////////

    private void checkStoragePermission(int ringtoneType, int itemId) {
        // Write settings permission has already been checked and granted: only
        // write external storage permission is checked.
        pendingRequestCode = ringtoneType;
        // Records the request before asking, because the rationale dialog's OK button requests
        // with pendingRequestCode and onRequestPermissionsResult sets the ringtone for
        // pendingItemId.
        pendingItemId = itemId;
        final int permissionCheck = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without the permission, a rationale dialog comes first when the system suggests one;
        // otherwise the request goes out directly with the ringtone type as request code, which
        // onRequestPermissionsResult maps back.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.dalvitix.dev22.hindiaudiobible
                        .R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio41231.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later result does not act on it.
                                        pendingRequestCode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With the permission already granted the pending values are cleared and the type code
            // is mapped to the RingtoneManager type: 1 ringtone, 2 notification, 3 alarm.
            pendingRequestCode = -1;
            pendingItemId = -1;

            switch (ringtoneType) {
                case 1:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
    }

    /**
     * Shows a message with OK and Cancel wired to one listener, which tells them apart by the
     * which argument; dismissing with back or an outside touch goes to onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onButtonClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request from checkStoragePermission; request codes 1 to 3 are
     * the ringtone type codes. A denial or an empty result sets nothing. The pending values are
     * cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the grant results for this request were non-empty
                // and permission was granted: proceed.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles; Cancel or dismissal clears the pending
     * request.
     */
    private void checkWriteSettingsPermission(int ringtoneType, int position) {
        pendingRequestCode = ringtoneType;
        pendingItemId = position;
        showConfirmDialog(getString(com.dalvitix.dev22.hindiaudiobible
                .R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent writeSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(writeSettings, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so this reports true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }


    ////////////////////////////////////
    //
    // Track description and detail dialog methods
    //
    ////////////////////////////////////

    void showTrackInfo(final AudioItem track, final StreamMetadata metadata) {
        // Fills the track info texts from a track and its fetched metadata and swaps the progress
        // dialog for the info dialog. The loader and pending item are cleared at once, and the
        // dialog work is posted to handler so it runs on the activity's thread whichever thread
        // called.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Metadata that is null or is the object returned by StreamMetadata.empty()
                    // leaves only the track title and an empty status text.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // Example: a track titled News with song title Live Now gives News, two
                        // line separators, then Live Now; an empty song title leaves just News.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = track.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // The status text stacks online or offline (from status being non-zero),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                        com.dalvitix.dev22.hindiaudiobible.R
                                                .string.metadata_status_online :
                                        com.dalvitix.dev22.hindiaudiobible.R
                                                .string.metadata_status_offline) + eol +
                                getString(com.dalvitix.dev22.hindiaudiobible.R.string
                                                .metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(com.dalvitix.dev22.hindiaudiobible.R
                                                .string.metadata_peak_listeners,
                                        metadata.peakListeners) + eol +
                                getString(com.dalvitix.dev22.hindiaudiobible.R
                                                .string.metadata_max_listeners,
                                        metadata.maxListeners) + eol +
                                getString(com.dalvitix.dev22.hindiaudiobible.R
                                                .string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden; the
                    // description always comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label depends on whether the URI differs from lastInvalidHtml.
                    if (isNewTrackInfo(track.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * A null URI counts as not new; otherwise any URI different from lastInvalidHtml is new,
     * including every URI while lastInvalidHtml is null.
     */
    private boolean isNewTrackInfo(final String sourceUri) {
        return sourceUri != null && !sourceUri.equals(this.lastInvalidHtml);
    }

    /**
     * Creates the two dialogs this screen uses: 2 is the track info view, 3 the indeterminate
     * progress shown while fetching. Contents are filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.dalvitix.dev22.hindiaudiobible.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.dalvitix.dev22.hindiaudiobible.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                                final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Getting track info
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(
                        com.dalvitix.dev22.hindiaudiobible
                                .R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling while a fetch is running stops it and removes the dialog, so
                        // the next showDialog(3) builds it again and onPrepareDialog starts a new
                        // fetch.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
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

    /**
     * Fills a dialog just before it appears. For id 2 each section's heading, divider and text are
     * shown only when its text is non-empty. For id 3 the fetch for pendingTrackInfoItem is
     * started, and its result reaches showTrackInfo through a listener.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View content;
        TextView textView;
        View heading;
        View line;
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (this.showingTrackInfo && trackInfoView != null) {
                content = trackInfoView;
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(com.dalvitix.dev22.hindiaudiobible.R
                                .string.track_has_no_title));
                    }
                }
                // Artist, album, year, stream status and description follow the same pattern:
                // visible with text when set, otherwise heading, line and text are GONE.
                heading = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_heading);
                line = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_line);
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_heading);
                line = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_line);
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_heading);
                line = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_line);
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_heading);
                line = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_line);
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_heading);
                line = content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_line);
                textView = (TextView) content.findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView =
                                (ScrollView) content.findViewById(com.dalvitix
                                        .dev22.hindiaudiobible.R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll delays it until after layout, when the new text
                            // has a height to scroll within.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the URI equals lastInvalidHtml, in which
            // case the info shows at once with empty metadata. Other tracks read metadata from the
            // bundled asset or, for non-assets, from their URI.
            final AudioItem trackToShowInfo = pendingTrackInfoItem;
            if (trackToShowInfo != null) {
                if (trackToShowInfo.type.isLiveStream()) {
                    if (isNewTrackInfo(trackToShowInfo.uri)) {
                        pendingTrackInfoItem = trackToShowInfo;
                        Audio41231TrackInfoFetchListener listener =
                                new Audio41231TrackInfoFetchListener(this, trackToShowInfo);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        trackInfoLoader = metadataTask;
                        metadataTask.execute(new String[]{trackToShowInfo.uri});
                    } else {
                        showTrackInfo(trackToShowInfo, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackToShowInfo;
                    Audio41231TrackInfoMetadataListener listener =
                            new Audio41231TrackInfoMetadataListener(this, trackToShowInfo);
                    if (trackToShowInfo.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try {
                            String trackUrl = trackToShowInfo.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder prefixes the asset path: folder audio and URI
                            // a.mp3 give audio/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                trackUrl = folder + "/" + trackUrl;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackUrl)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened replaces the progress dialog with
                            // the track's title and description alone.
                            ioe.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio41231TrackInfoFallback(this, trackToShowInfo));
                            }
                        }
                    } else {
                        // Any track that is not an asset is fetched by its URI in the background.
                        RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[]{trackToShowInfo.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is closed with a toast.
                if (handler != null) {
                    handler.post(new Audio41231TrackInfoErrorToast(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the "can write settings" screen
        if (requestCode == 50) {
            // The result code is not consulted; canWriteSettings reads the current setting. When
            // allowed and a request is pending, the storage check follows; when not allowed the
            // request is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    checkStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as present.
     */
    private boolean hasTelephony() {
        boolean telephonyPresent = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephonyPresent = telephonyManager.getPhoneType() !=
                    TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephonyPresent;
    }

    /**
     * Assigns a playlist track as ringtone, notification or alarm sound by starting
     * SetRingtoneService with the track, the playlist folder and the type. It needs mounted
     * external storage, a playlist and a valid index; live streams are refused, and so is a
     * ringtone on a device without telephony. Each refusal shows a toast.
     */
    private void setRingtone(int trackPosition, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackPosition) ?
                        playlist.getItem(trackPosition) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.dalvitix.dev22.hindiaudiobible
                                        .R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string
                                    .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.dalvitix.dev22.hindiaudiobible.R.string
                        .error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.dalvitix.dev22.hindiaudiobible.R
                            .string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the three RingtoneManager types for messages; any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(com.dalvitix.dev22.hindiaudiobible.R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(com.dalvitix.dev22.hindiaudiobible.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(com.dalvitix.dev22.hindiaudiobible
                        .R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds share text: the title with album, artist and year in parentheses where present, then
     * the URI for remote tracks, all wrapped in the listening_to string. Example: title Psalm 23,
     * album A, no artist, year 2010, local file gives Psalm 23 (A, 2010). A track without a title
     * uses its URI alone, and a null item wraps an empty string.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() <= 0) {
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    desc = item.uri;
                }
            } else {
                desc = trackTitle;
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean needAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                boolean needArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean needYear = (trackYear != null && trackYear.length() > 0);
                // Parentheses appear only if at least one detail is present; the details are
                // joined with comma and space in album, artist, year order.
                if (needAlbum || needArtist || needYear) {
                    desc += " (";
                    if (needAlbum) {
                        desc += trackAlbum;
                        if (needArtist) {
                            desc += ", " + trackArtist;
                        }
                        if (needYear) {
                            desc += ", " + trackYear;
                        }
                    } else if (needArtist) {
                        desc += trackArtist;
                        if (needYear) {
                            desc += ", " + trackYear;
                        }
                    } else if (needYear) {
                        desc += trackYear;
                    }
                    desc += ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += ' ';
                    }
                    desc += item.uri;
                }
            }
        }
        desc = getString(com.dalvitix.dev22.hindiaudiobible.R.string.listening_to, desc);
        return desc;
    }


    ////////////////////////////////////
    //
    // onClick handlers
    //
    ////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Handles the control-bar buttons. Play, pause, stop and, when this playlist is playing,
        // previous and next are sent to the service as intents; shuffle and repeat are applied
        // locally and persisted.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.dalvitix.dev22.hindiaudiobible.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Audio41231.this, audioService.getClass());
                    // The playlist's current index is sent as TRACK_INDEX, or 0 without a
                    // playlist; getCurrentIndex can be -1, the value the share handler treats as
                    // no current track.
                    int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    this.getString(com.dalvitix.dev22.hindiaudiobible.R.string
                            .Audio41231_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41231");
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio41231.this, audioService.getClass()));
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio41231.this, audioService.getClass()));
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible.R.id.prev) {
                // When the service is playing this playlist it moves to the previous track;
                // otherwise only the local current index moves and the list redraws, without
                // starting playback.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            Audio41231.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible.R.id.next) {
                // Same as previous, with MANUAL as the advance reason for the local move.
                if (isPlayingOurPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            Audio41231.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.dalvitix.dev22.hindiaudiobible.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible
                    .R.id.indicator_shuffle) {
                // The shuffle indicator toggles between the two modes and announces the new one in
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.dalvitix.dev22.hindiaudiobible
                                    .R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.dalvitix.dev22.hindiaudiobible
                                    .R.string.audio_shuffle_is_off));
                }
            } else if (viewId == com.dalvitix.dev22.hindiaudiobible
                    .R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast at each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.dalvitix.dev22.hindiaudiobible
                                        .R.string.repeat_is_off));
                        break;
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.dalvitix.dev22.hindiaudiobible
                                        .R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.dalvitix.dev22.hindiaudiobible
                                        .R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view. If the menu has not been created yet, the
     * request is kept in refreshActionPending and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshActionPending = false;
        } else {
            // start it as soon as the menu item exists
            refreshActionPending = true;
        }
    }

    /**
     * Restores the refresh item and drops any pending request, so a spinner requested before the
     * menu existed does not start later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshActionPending = false;
    }

    /**
     * Brings the control bar in line with the service. When the service is missing or plays
     * another playlist, the bar is reset to 0:00, the no_track title, the play button and no
     * blinking. Otherwise the seek bar range becomes the track duration, position and total time
     * are shown with -1 meaning 0:00, the progress loop starts if playing, and a seek listener is
     * installed.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingOurPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.dalvitix.dev22.hindiaudiobible
                        .R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only if the title view is not cached yet, or the
                    // status is unset or the no_track placeholder, so text set by broadcasts is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.dalvitix
                                    .dev22.hindiaudiobible.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater keeps rescheduling
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: the service seeks only when it plays this playlist,
                        // but the elapsed-time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The answer arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, or as
        // PLAYLIST_NOT_LOADED, which makes it call expandPlaylist.
        final Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.LOAD",
                null,
                Audio41231.this,
                Audio41231_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41231_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.action.SAVE",
                null,
                Audio41231.this,
                Audio41231_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41231_playlist.json");

        // The playlist is registered with the manager before the SAVE intent is sent;
        // PlaylistManagerReceiver takes no action on PLAYLIST_SAVED.
        Audio41231_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if it
     * is part of the new playlist.
     */
    private void updateWithPlaylist(Playlist newPlaylist) {
        // Both callers assign the playlist field to newPlaylist first, so the two matches tests
        // below compare against the same object: a service playlist that matches is replaced by
        // newPlaylist with the player state copied over, one that does not match leaves the
        // service untouched, and a service without a playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item;
                    // otherwise the current item is looked up in the new playlist by identity,
                    // then by URI, and a result of -1 leaves the index unset.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    ////////////////////////////////////
    //
    // Button icon setter methods
    //
    ////////////////////////////////////

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is requested and this playlist is the one in
        // the service; in every other case the play button shows.
        if (playing && isPlayingOurPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode set the shuffle drawable tinted with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(com.dalvitix.dev22.hindiaudiobible
                .R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22
                            .hindiaudiobible
                            .R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22
                            .hindiaudiobible
                            .R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active repeat modes use primaryColor with the repeat or repeat-one drawable; OFF uses the
     * repeat drawable in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(com.dalvitix.dev22.hindiaudiobible.R
                .id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22
                            .hindiaudiobible
                            .R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this,
                            com.dalvitix.dev22.hindiaudiobible.R.attr.colorPrimary));
                    // This filter replaces the one set just above, so the icon ends up in
                    // primaryColor.
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22
                            .hindiaudiobible
                            .R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(com.dalvitix.dev22
                            .hindiaudiobible
                            .R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    ////////////////////////////////////
    //
    // Toast and time display methods
    //
    ////////////////////////////////////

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

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible
                    .R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible
                    .R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is set even when the view is missing, so saved state and the no_track comparisons
     * see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.dalvitix.dev22.hindiaudiobible
                    .R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * After stopping the timer the time is made visible, so a stop during a hidden phase does not
     * leave it blank; nothing happens before the time view has been found.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives the results of SetRingtoneService, registered in onStart for the RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(broadcastAction)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers: a loaded or expanded playlist replaces the screen's
     * playlist, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistStatus status;
            String broadcastAction = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Playlist loaded: show it
                boolean replacedPlayingItem = false;
                // Decided before the field changes: the flag is true when a connected service has
                // no playlist or one matching the current playlist, and it limits the second
                // setPlaylist below to those cases. It can only be true with a connected service,
                // so audioService is non-null where the flag is used.
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.matches(playlist)) {
                        replacedPlayingItem = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's current playlist, takes the stored
                // repeat and shuffle modes, is pushed to the service, shown, and saved back
                // through savePlaylist.
                Playlist loadedPlaylist = Audio41231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateWithPlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (replacedPlayingItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    // A paused playback of this playlist resumes the blinking time display.
                    if (audioService != null && isPlayingOurPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                // No saved playlist could be loaded: expand it again
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                // Playlist expanded: show it
                boolean replacedPlayingItem = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    if (current == null || current.matches(playlist)) {
                        replacedPlayingItem = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio41231_PlaylistManager.getCurrentPlaylist();
                // Handled like a load except that nothing is saved from here, since expandPlaylist
                // already asked the manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateWithPlaylist(playlist);
                    showPlaylist();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (replacedPlayingItem) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshProgress();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41231.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction)) {
                final String statusName = intent
                        .getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, stopping the
                    // spinner.
                    status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Mirrors AudioService broadcasts in the control bar and list, but only while this playlist is
     * the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            // Ignore broadcasts unless our playlist is the one being played
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                // The state extra must name an AudioService.PlaybackState constant; a missing or unknown
                // name throws from valueOf.
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateName);
                // Playing refreshes the whole bar, which also restarts the progress loop; Paused
                // shows the play button and blinks the time; Stopped resets the position and
                // clears a real title; Preparing shows the new title and the pause button with the
                // time at 0:00.
                switch (state) {
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        titleBlinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.dalvitix.dev22.hindiaudiobible.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A no_track placeholder title is kept; any other title is cleared to an
                        // empty string.
                        if (statusText != null &&
                                !statusText.equals(getString(com.dalvitix
                                        .dev22.hindiaudiobible.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new playing
                // state.
                RecyclerView.Adapter currentAdapter = trackList.getAdapter();
                if (currentAdapter != null) {
                    currentAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                // Position updates are applied only once a seek bar has been looked up; a missing
                // extra counts as position 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(broadcastAction)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String trackTitle = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text is replaced by
                // an empty one when the service is stopped and the bar shows something other than
                // the placeholder; for example, a stopped service announcing Track 2 while the bar
                // shows Track 1 clears the bar.
                boolean emptyTitle = (trackTitle == null || trackTitle.length() == 0);
                if (emptyTitle) {
                    trackTitle = getString(com.dalvitix.dev22.hindiaudiobible
                            .R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(com.dalvitix
                                    .dev22.hindiaudiobible.R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(broadcastAction)) {
                final String message = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // A playback error message takes the title slot.
                if (message != null) {
                    setTrackTitle(message);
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
     * Background pass that reconciles the cache service's entries with files on disk and with the
     * player. doInBackground reads the activity through its activity field and returns whether any
     * entry changed; onPostExecute redraws the list in that case unless the task was cancelled, as
     * onStop does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41231 activity;

        @Override
        protected void onPostExecute(Object result) {
            boolean updatePlaylist = (Boolean) result;
            if (!isCancelled() && updatePlaylist) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            boolean updatePlaylist = false;
            // Nothing happens without both a playlist and a bound cache service.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem playerTrack;
                if (activity.audioService != null) {
                    // Player state is applied only when the service plays a playlist matching this
                    // one; otherwise the player track is AudioItem.empty().
                    boolean playerHasCurrentTrackInfo =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    playerTrack = (playerHasCurrentTrackInfo ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());
                    final int trackCount = activity.playlist.size();
                    // The loop checks isCancelled before each item, so cancel(true) from onStop
                    // stops it between items.
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentTrack = item.isSameAs(playerTrack);
                            // Only entries the cache service reports ready are reconciled. A
                            // cached flag with no file, or with caching disabled, is cleared; for
                            // example, with caching disabled every ready entry loses its cached
                            // flag on this pass.
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean checkFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(cacheItem.fileName)).exists());
                                    if (!checkFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        updatePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded tracks whose file is gone are reset
                                    boolean checkFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(cacheItem.fileName)).exists());
                                    // A downloaded entry whose file exists is flagged as cached;
                                    // without the file, or with caching disabled, it returns to
                                    // NONE. Either way the list is marked for redraw.
                                    if (checkFile) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylist = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, but
                                // only for remote tracks that are not live streams.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)) {
                                    // An entry marked playing or streaming is set to STOPPED
                                    // unless it is the player's current track on a playlist
                                    // matching this one.
                                    if (!playerHasCurrentTrackInfo || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updatePlaylist = true;
                                    }
                                }
                            }
                            // The player's current track gets STREAMING or PLAYING while playing,
                            // depending on whether the service streams, and PAUSED while paused;
                            // in other states its entry is left as it is.
                            if (playerHasCurrentTrackInfo && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updatePlaylist = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a connected service only the file checks run; playback states are
                    // left unchanged.
                    final int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean checkFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(cacheItem.fileName)).exists());
                                    if (!checkFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        updatePlaylist = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded tracks whose file is gone are reset
                                    boolean checkFile = (cacheEnabled &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService
                                                    .getFilePath(cacheItem.fileName)).exists());
                                    if (checkFile) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatePlaylist);
        }

        @Override
        protected void onCancelled() {

        }
    }
}
