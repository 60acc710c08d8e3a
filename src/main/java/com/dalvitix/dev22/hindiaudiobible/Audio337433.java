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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener, which is why refreshList passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Audio337433 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Managed dialog ids for showDialog: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills the result dialog or, for the progress dialog, starts the fetch that
     * later produces the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu group ids
    private static final int ACTION_RINGTONE = 1;
    /**
     * Values 1 to 3 do double duty: they are context menu group ids and also the request codes
     * passed to ActivityCompat.requestPermissions, so onRequestPermissionsResult switches on the
     * same constants.
     */
    private static final int ACTION_NOTIFICATION_SOUND = 2;
    private static final int ACTION_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected by group id; in every group the menu
     * item id carries the playlist index of the track, not a resource id.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_THIS = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_RESET_POSITION = 18;
    private static final int ACTION_DELETE_DOWNLOADED_FILE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the pending ringtone action.
     */
    private static final int REQUEST_PERMISSION_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity; isHelperEnabled
     * consults it.
     */
    private static ActivityHelper sHelper = new ActivityHelper();

    private int toolbarBackgroundColor;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state, and refreshPlaybackUi
     * and the receivers compare it with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every user checks it for null because
     * the activity can run before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards bindService for the cache service in onStart and unbindService in onStop.
     */
    private boolean cacheServiceBound;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a background run cannot touch the list after the activity
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once in onCreateDialog for the result dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the result dialog, saved and restored so the description is shown at the
     * same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by fillTrackInfo and round-tripped through the saved state
     * so the result dialog can be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is up, saved as a
     * Parcelable, and treated in onCreate as a sign that the dialog was showing.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Read by isNewInfoUrl to choose between a new metadata fetch and showing empty metadata;
     * carried across recreation in the saved state.
     */
    volatile String lastInfoUrl;
    /**
     * True when the track resources must go through the playlist manager; it decides whether
     * onCreate loads, onRestart reloads or re-expands, and onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both the playlist and the service are available;
     * cleared as soon as it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh spinner can be requested before the options menu exists; refreshMenuItem is null
     * until then, and startProgressWhenReady remembers the request so onCreateOptionsMenu can
     * start it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment the result dialog is shown until it is dismissed or cancelled; used to
     * rebuild it after recreation and to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheListener cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Only passed to LabelFormatter to build fallback share text; -1 when no track has been
     * recorded here.
     */
    int currentTrackIndex = -1;

    /**
     * Both are -1 when no permission flow is in progress; they hold the context action and track
     * index across the dialogs, the settings screen and the permission callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is reused so quick taps on shuffle or repeat replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Replaced in applyThemeColors when the toolbar theme attribute resolves or an explicit accent
     * is passed in.
     */
    private int accentColor = -536870913;
    /**
     * applyThemeColors first copies accentColor here and then, when the theme resolves, derives an
     * inactive shade used for the shuffle and repeat icons when they are off.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBinding keeps onStart from calling bindService again while a bind is still pending;
     * both flags are cleared in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the context menu entries and their handlers; with these initial values the
     * ringtone, notification and alarm entries are not added.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the main thread, so posting to it moves task results back onto
     * the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 meaning none; it is consumed
     * at most once, either on service connection or in refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity playlist with whatever the service already holds as soon as the bind
     * completes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is reached through the binder's serviceRef rather than a call
            // on the service itself.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times, title and buttons can show its
            // real state.
            refreshPlaybackUi();
            // A paused session of this playlist gets the blinking time display, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist bindPlaylist = audioService.getPlaylist();
                // A service holding a non-empty playlist that does not match is left alone: the
                // activity keeps its own list and does not push it, so another list keeps playing.
                if (bindPlaylist != null && bindPlaylist.size() != 0) {
                    if (playlist.matches(bindPlaylist)) {
                        // the service is already playing this playlist
                        playlist = bindPlaylist;
                        // Resetting the start position and disabling auto-play means that adopting
                        // or handing over a playlist never starts playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(bindPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit AutoPlayTrack only starts when the service is stopped or paused on a
                // different list; with AutoPlayTrack 3 while this same list is paused, nothing is
                // played but the request is still cleared.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored preferences, which getShuffleMode and getRepeatMode read
            // first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding the cache service switches it to the shared audio_cache.dat file first and then
     * merges entries from this screen's Audio337433_cache.dat, so the merge lands in the shared
     * file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sbr = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) sbr.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337433_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService is not cleared here; onStop clears it when it unbinds.
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; it runs while playback
     * of this playlist is paused and is stopped by stopTitleBlinking.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second and re-posts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop and refreshPlaybackUi restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // onStop sets seekBar to null, so a run still queued after the stop does nothing
                // and does not re-post.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the label then shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper with the "none" key.
        return sHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Class list comes from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337433_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * The empty body means the base class's handling of this callback is skipped for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        //do nothing
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout must contain the recycler view, the music_controls stub and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog and title state, then either builds the
     * playlist in place or asks the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio337433_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // NO_ID keeps whatever id the inflated controls layout declares instead of giving the
            // inflated view a new one.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up lazily here and again in updatePlayPauseButtons, and each one is
        // null-checked so a layout without a given control still works.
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler view is dereferenced without a null check, so audio_main must provide it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // showInfo becomes true when the result dialog was visible or a fetch was still pending,
        // and later forces a playlist load with a zero age limit.
        boolean showInfo = false;
        if (savedInstanceState != null) {
            showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showInfo;
            lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title shown before recreation, which also sets statusText and so keeps
            // refreshPlaybackUi from overwriting it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no track is started automatically.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // Starting a new load is skipped while the manager is already loading or expanding, to
        // avoid two concurrent requests for the same file.
        if (!Audio337433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337433_track_types, R.array.Audio337433_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 1000 * 24 = 86,400,000 ms, passed to the manager as the maximum age of
                // the saved playlist file.
                long cacheTimeoutMillis = 60L * 60L * 1000L * 24L; //24 hours
                if (showingTrackInfo || showInfo) {
                    // While track details were showing, 0 is passed as the age limit instead of 24
                    // hours.
                    cacheTimeoutMillis = 0;
                }
                loadPlaylist(cacheTimeoutMillis);
            } else {
                // Non-expandable playlists are built here from the four resource arrays, with the
                // stored shuffle and repeat modes and the class name as the playlist id that
                // matches() later compares.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337433/playlist_351960_214224_337433";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio337433_track_files, R.array.Audio337433_track_titles,
                        R.array.Audio337433_track_descriptions, R.array.Audio337433_track_types);
                trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed because there is no saved state
            // to restore it from; after recreation the restored value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337433_track_types, R.array.Audio337433_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress gets the refresh spinner, queued through
            // startProgressWhenReady if the menu is not built yet.
            if (Audio337433_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Tints the player controls: play, pause, previous, next, title and times use accentColor,
     * while shuffle and repeat start in secondaryColor until updateShuffleIcon and
     * updateRepeatIcon switch them.
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 is the sentinel for no explicit color; when the theme attribute does not resolve
        // either, accentColor keeps its previous value.
        if (toolbarColor == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            accentColor = toolbarColor;
        }

        this.secondaryColor = accentColor;
        // The attribute is resolved again because secondaryColor depends on both the themed
        // context and the accent chosen above.
        final int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbar_theme), accentColor);
        }

        ImageView playButtonImage = (ImageView) findViewById(R.id.play);
        if (playButtonImage != null) {
            playButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonImage = (ImageView) findViewById(R.id.pause);
        if (pauseButtonImage != null) {
            pauseButtonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView previousButton = (ImageView) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int toolbarBackgroundColor, int accentColor) {
        if (toolbarBackgroundColor != -1) {
            this.toolbarBackgroundColor = toolbarBackgroundColor;
            LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(this.toolbarBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAudioEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the playback and cache services and registers the three local receivers; every step is
     * guarded so an onStart after onStop sets things up exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, the same type used for
            // the play intents elsewhere.
            Intent bindIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, keeping register and unregister calls balanced.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the bind completes, so with no service yet the controls show the disabled
        // no-track state until onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Coming back from the background, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED triggers a new expansion, SAVED a load with the 24-hour
        // limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337433_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(60L * 60L * 1000L * 24L); //24 hours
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
        // Stores the first fully visible row so refreshList can scroll back to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same container onCreate used.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in reverse of onStart: saves the playlist, stops the cache sync, unbinds both
     * services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // A save is skipped while the manager is already saving or expanding, since an
            // expansion saves by itself through SAVE_AFTER_EXPANDING.
            if (!Audio337433_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing these views forces fresh lookups on the next start; a null trackTitleView also
        // lets refreshPlaybackUi replace the title from the service, and a null seekBar ends the
        // progress polling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The fetch task and pending item are dropped before super.onDestroy so no result tries to
        // show a dialog on a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        // Stops the blinker so its callbacks no longer touch the views of this instance.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything needed to rebuild the track-info dialogs and the title after recreation,
     * with keys matching the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise it is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * afterwards; the result comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337433_PlaylistManager.class);
        // Unlike the non-expandable path in onCreate, addTracks is not called here: the template
        // carries only path, policy, modes and id, and the track arrays travel to the manager as
        // resource ids in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337433/playlist_351960_214224_337433";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The template must be registered with the manager before startService, because the
        // manager expands this current playlist.
        Audio337433_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337433_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337433_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337433_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337433_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337433_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshing();
    }

    /**
     * Shows the current playlist, restores the saved scroll row and consumes any pending auto-play
     * request now that a playlist exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist, so row layout and
        // listeners stay in place across reloads.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio337433));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reads listIndex from the activity's private preferences written by saveListPosition; 0
        // means the top when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            // Same rule as on service connection: the requested track starts only if the service
            // is stopped or paused on another list, and the request is cleared either way so later
            // refreshes do not replay it.
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play there is nothing to clear, so the method returns
                // early.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored so a click on a row without a position starts nothing.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAudioEventKey();
        getString(R.string.Audio337433_activity_title);
        // Records a Play event under the Audio category with this screen's label.
        Analytics.trackEvent("Audio", "Play", "Audio337433");
    }

    /**
     * Starts the given track in the service: the activity playlist is moved first, then the
     * service gets this playlist and a play intent carrying the index.
     */
    private void playTrack(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing plays unless the list adapter exists and
        // has a row at this index.
        AudioItem selectedItem = adapter != null ? adapter.getItem(itemId) : null;
        if (selectedItem != null) { //play the track
            // Without a service nothing starts, although the playlist cursor has already moved.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemId);
                // startService is used in addition to binding so playback keeps running once this
                // activity unbinds in onStop.
                startService(startIntent);
                // Clearing the cached title view lets refreshPlaybackUi take the title from the
                // service.
                trackTitleView = null;
                // If the connection was lost, the same play intent is used to bind again;
                // otherwise the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file, separate from getPreferences, which holds the list position;
        // it stores REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the activity playlist, the icon and the stored
     * preference; getRepeatMode reads the preference first, so the stored value wins on later
     * reads.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode, such as from
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to both playlists and reshuffles when turning it on; switching to
     * SEQUENTIAL only changes the mode field and calls nothing to restore an order.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the activity's
                // (or there is no activity playlist), so a service holding the list that was just
                // shuffled above is not shuffled a second time.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored name wins: repeatMode stays null only when the preferences object is null, and
     * then it falls back to the playlist, the service and finally OFF, in that order.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE name (default SEQUENTIAL), then the
     * playlist, the service, and SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the list position and the playlist's player state and current index in the activity's
     * private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int batchIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example on an empty
            // list, and is stored as 0.
            if (batchIndex == RecyclerView.NO_POSITION) {
                batchIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", batchIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu: share becomes an always-visible action with its own icon or is
     * removed, and refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem searchItem = menu.findItem(R.id.share);
            if (searchItem != null) {
                searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (searchItem != null) {
                    searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    searchItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always reflect the
     * stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // OFF, and any other value, leaves repeat_mode_off checked.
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
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; handled stays false for the shuffle entries, and for the repeat
     * entries when there is no playlist, so those also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This action always shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh: {
                // The scroll row is saved before the expansion replaces the list, so refreshList
                // can return to it.
                saveListPosition();
                expandPlaylist();
                getAudioEventKey();
                getString(R.string.Audio337433_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337433");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.share: {
                // The share text is built in this order: the service's now-playing title plus the
                // current URL; otherwise the activity playlist's current item; otherwise the
                // listening_to text built from LabelFormatter.
                String trackName = "";
                // Example: with now-playing text T and a remote current item at URI U, the text is
                // listening_to formatted with T, then a space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildShareText(playlist.getCurrentItem());
                }
                String shareText = trackName.length() == 0
                        ? getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex))
                        : trackName;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        // Items this switch did not handle fall through to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Despite its name this is true whenever the service holds a playlist matching this one,
     * whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                (playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Adds entries only for a valid index; the header falls back to a generic title when the item
     * is null, and the ringtone entry also needs a phone-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(ACTION_TRACK_INFO, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneDevice()) {
                contextMenu.add(ACTION_RINGTONE, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                contextMenu.add(ACTION_NOTIFICATION_SOUND, itemId, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                contextMenu.add(ACTION_ALARM_SOUND, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(ACTION_SHARE, itemId, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the track index and the group id selects the action; every handled group
     * returns true even when its guards stop it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case ACTION_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        // Showing the progress dialog is what starts the fetch, since
                        // onPrepareDialog reads pendingAudioItem.
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            }
            case ACTION_RINGTONE: {
                if (ringtoneEnabled) {
                    // On devices that need it, the write-settings permission is requested first;
                    // its result in onActivityResult then continues with the storage permission.
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(ACTION_RINGTONE, itemId);
                    }
                }
                break;
            }
            case ACTION_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(ACTION_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            }
            case ACTION_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(ACTION_ALARM_SOUND, itemId);
                    }
                }
                break;
            }
            case ACTION_SHARE: {
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String trackName = buildShareText(audioItem);
                            // Same fallback as the toolbar share: LabelFormatter's label is used
                            // only when the built text is empty.
                            String shareText = trackName.length() == 0
                                    ? getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex))
                                    : trackName;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case ACTION_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and local items are skipped; only remote, non-live tracks can
                    // be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator keeps this PendingIntent distinct
                        // from earlier ones, since PendingIntents with the same code and an equal
                        // intent are reused rather than created anew.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337433_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        // The service also receives a PendingIntent that reloads this playlist
                        // from its JSON file, each with its own request code.
                        Intent loadPlaylistIntent = Audio337433_PlaylistManager.createLoadIntent(
                                this, "Audio337433_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY set and the play intent attached.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent startIntent = new Intent(
                                        "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(startIntent);
                            }
                            getAudioEventKey();
                            getString(R.string.Audio337433_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337433");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without auto-play, by direct call when bound or by a DOWNLOAD intent
            // otherwise.
            case ACTION_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            case ACTION_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; there is no intent fallback as for
                // downloads.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case ACTION_PLAY: {
                playTrack(itemId);
                getAudioEventKey();
                getString(R.string.Audio337433_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337433");
                break;
            }
            case ACTION_PLAY_THIS: {
                playTrack(itemId);
                getAudioEventKey();
                getString(R.string.Audio337433_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337433");
                break;
            }
            case ACTION_PAUSE: {
                // Pause and stop apply only when this item is the current one in the playlist the
                // service holds; otherwise the action is ignored.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case ACTION_STOP: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case ACTION_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // For the current item the service seeks to 0 and the cached progress is
                    // zeroed; for any other item only the cached progress is reset, and only while
                    // the cache service is bound.
                    if (isSamePlaylist && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        handled = true;
                    }
                    // The list is redrawn only when something was reset, so row progress
                    // indicators update.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ACTION_DELETE_DOWNLOADED_FILE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes through the bound service, or by a DELETE intent to the cache
                        // service when not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent startIntent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            startService(startIntent);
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
     * Runs the ringtone-type action once storage permission is held, asking for it first if
     * needed; the action and track are stored first so every later callback can find them.
     */
    private void requestStoragePermission(int actionId, int itemId) {
        pendingRequestCode = actionId;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (actionId) {
                case ACTION_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_NOTIFICATION_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ALARM_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action ran at once, so the pending pair is cleared to the -1 sentinel.
            pendingRequestCode = -1;
            pendingItemId = -1;
            return;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // After the rationale the request code is pendingRequestCode, which
                            // holds the same action id as the direct request below.
                            ActivityCompat.requestPermissions(Audio337433.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
            });
        } else {
            // The action id itself is the request code, which onRequestPermissionsResult maps back
            // to a ringtone type.
            ActivityCompat.requestPermissions(Audio337433.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, actionId);
        }
    }

    /**
     * One click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Only the first grant result is checked, since one permission is requested; the pending pair
     * is cleared after every result, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACTION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingItemId must still hold the track stored before the request; it is
                    // reset right after this switch.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case ACTION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case ACTION_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the user to grant write-settings access on the system screen; the pending pair stays
     * set while that screen is open so onActivityResult can continue.
     */
    private void requestWriteSettingsPermission(int actionId, int itemId) {
        pendingRequestCode = actionId;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this app's own
                                // package.
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, REQUEST_PERMISSION_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before Android M (API 23) no runtime grant exists for this, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called with the fetch result; clears the task state at once, then on the main thread swaps
     * the progress dialog for the result dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingAudioItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, metadata);
                    // A new result always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label reports whether the item URI differs from lastInfoUrl.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Builds the dialog strings from the item and optional stream metadata; artist, album and year
     * are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // StreamMetadata.empty() is compared by reference, so only that shared instance counts as
        // no metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String ls = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                // Example: item title Track and song title Song give Track, a blank line, then
                // Song, using the platform line separator.
                trackInfoTitle = item.title + ls + ls + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online or offline status (online when status is non-zero), current and
            // unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast =
                    getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + ls +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + ls +
                    getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners)) + ls +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + ls +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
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
     * A null URL counts as not new.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastInfoUrl);
    }

    /**
     * Creates each managed dialog once; the activity reuses it on later showDialog calls until
     * removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        // Cancelling with a task in flight stops it and removes the dialog, so the
                        // next request builds a fresh one and fetches again; without a task the
                        // dialog just closes.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Clearing the flag on OK or cancel keeps the dialog from being
                                // re-shown after recreation.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, so the result dialog is refilled and the progress dialog starts a
     * new fetch each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section below follows one rule: a non-empty value shows heading, divider
                // and text; an empty or null value hides all three with GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackInfoTextView.setText(trackInfoTitle);
                        } else {
                            trackInfoTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; scrolling earlier would have no height to scroll into.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem audioItem = pendingAudioItem;
                if (audioItem != null) {
                    // Live streams fetch stream metadata only for a URI different from
                    // lastInfoUrl; otherwise the dialog opens at once with empty metadata.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewInfoUrl(audioItem.uri)) {
                            pendingAudioItem = audioItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio337433MetadataTaskCallback(this, audioItem));
                            this.infoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        Audio337433MetadataListener trackInfoTaskListener = new Audio337433MetadataListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask trackInfoTask = new AssetInfoTask(trackInfoTaskListener);
                            infoTask = trackInfoTask;
                            try {
                                String url = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder audio and URI a.mp3 give audio/a.mp3; with a
                                // null or empty folder the URI is used as is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                // openFd throws IOException for a missing asset or one stored
                                // compressed in the package. The catch then drops the pending
                                // request and shows the track info without metadata.
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingAudioItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Audio337433AssetErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live nor bundled assets are fetched by URI
                            // with RemoteFetchTask.
                            RemoteFetchTask remoteTask = new RemoteFetchTask(trackInfoTaskListener);
                            this.infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, such as a progress dialog shown again after its item
                    // was cleared, an error runnable is posted instead of a fetch.
                    if (mainHandler != null) {
                        mainHandler.post(new Audio337433InfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Continues the ringtone flow after the settings screen: if write access was granted and an
     * action is pending, the storage step runs; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager is treated as a
     * phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Validates storage, playlist, item, stream type and device, showing a toast and stopping at
     * the first failure, then hands the item and its folder to SetRingtoneService.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem mAudioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (mAudioItem != null) {
                    boolean isLive = mAudioItem.type.isLiveStream();
                    if (isLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent startIntent = new Intent(this, SetRingtoneService.class);
                    startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
                            mAudioItem);
                    startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(startIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Example: title T, album A, no artist, year Y gives T (A, Y); a remote item appends a space
     * and its URI; with no title the URI alone is used; the result is always wrapped in
     * listening_to.
     */
    private String buildShareText(final AudioItem item) {
        String shareTitle = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String detail = itemTitle + " (";
                    if (hasAlbum) {
                        detail += album;
                        if (hasArtist) {
                            detail += ", " + artist;
                        }
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasArtist) {
                        detail += artist;
                        if (hasYear) {
                            detail += ", " + year;
                        }
                    } else if (hasYear) {
                        detail += year;
                    }
                    itemTitle = detail + ")";
                }
                if (item.isRemote()) {
                    shareTitle = itemTitle;
                    if (shareTitle.length() > 0) {
                        shareTitle += " ";
                    }
                    shareTitle += item.uri;
                } else {
                    shareTitle = itemTitle;
                }
            } else {
                String itemUrl = item.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    shareTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareTitle);
    }

    /**
     * Dispatches the control buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service the current list and starts it at the playlist's
                    // current index, or 0 with no playlist; unlike playTrack it neither rebinds
                    // nor clears auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventKey();
                    getString(R.string.Audio337433_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337433");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this list the service changes track; otherwise only the
                // local cursor moves and the list is redrawn, and nothing starts playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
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
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows a progress view on the refresh item, or queues it through startProgressWhenReady until
     * onCreateOptionsMenu runs.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Also cancels a queued request so a later menu build does not start a spinner.
        startProgressWhenReady = false;
    }

    /**
     * Syncs the player bar with the service; the controls are enabled only while the service holds
     * this playlist, otherwise they are reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced from the service only when no title view is cached
                    // yet, no status was set, or the status is the no_track text, so text set by
                    // broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                    // Restarts the once-a-second polling when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still holds this
                        // playlist, checked again at drag time because the service's list can
                        // change.
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because the enclosing branch checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than the given age; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long loadPeriodInMilliseconds) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.LOAD",
                null, this, Audio337433_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337433_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadPeriodInMilliseconds);
        startService(intent);
    }

    /**
     * The manager saves its current playlist, so this activity's list is registered there before
     * the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.action.SAVE",
                null, this, Audio337433_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337433_playlist.json");
        Audio337433_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Brings the service playlist in line with a freshly loaded or expanded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Both callers assign playlist = newPlaylist before calling, so the two matches
                // checks below compare against the same list.
                Playlist.prepare();
                // When the service already holds this very object, only the playback state is
                // carried over. When it is a different playlist (by id), the method returns and
                // leaves the service untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // When the service's index is -1 or points at an item other than the one being
                    // played, the played item is looked up in the new list, first as an item and
                    // then by URI; for example, a track now at index 5 becomes current even if it
                    // was 4 before.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // An index not valid in the new list, including -1, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the new one directly, with the start position reset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; if another list plays, play
        // stays visible here.
        boolean forPlaylist = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent tint; SEQUENTIAL
            // and any other value restore the plain icon in the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS and ONE_TRACK are tinted with the
            // accent and OFF with the inactive color.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    // This SRC_IN accent filter replaces the one set on the previous line, so the
                    // accent is the tint in effect.
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets new text and is shown
     * again.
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

    /**
     * The view is looked up only once per instance and reused after that.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the saved state and later
     * comparisons still see the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void startTitleBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both stopping and making the label visible again are skipped when the time view has not been
     * looked up yet.
     */
    private void stopTitleBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Reacts to the playlist manager's results: loaded or expanded lists replace the activity
     * playlist, a missing file triggers an expansion, and errors may stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean updateService = true;
                // Evaluated before the playlist is replaced: true when the service exists and
                // holds either no list or one matching the old activity playlist.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist downloadedPlaylist = Audio337433_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    // The stored modes are applied to the new list so a reload never resets
                    // shuffle or repeat.
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Loaded lists are saved again through the manager; the expanded branch below
                    // does not, as expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == PlaybackState.Paused) {
                        // A paused session gets the blinking time display, as on service
                        // connection.
                        startTitleBlinking();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist downloadedPlaylist = Audio337433_PlaylistManager.getCurrentPlaylist();
                if (downloadedPlaylist != null) {
                    playlist = downloadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a playlist.
                stopRefreshing();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337433.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // expansion errors stop the spinner, as load and save errors never started it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player bar from AudioService broadcasts, ignoring all of them while the service
     * holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                //No point in showing any status for a playlist not playing
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed position so the
                        // bar reacts before playback begins.
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlinking();
                        // A stopped track blanks the title, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row state icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int progress = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while stopped with a real title shown,
                // the title is blanked instead, matching the Stopped case.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        status = "";
                    }
                }
                setTrackTitle(status);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title when present.
                String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (state != null) {
                    setTrackTitle(state);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-URI records with files on disk and with the service's
     * playback state, on a background thread; activity must be set before execute, as it is
     * dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337433 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean saveDownloads = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, each item is compared against
                    // AudioItem.empty(), so no item counts as current.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isSameItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists.
                                if (cacheItem.cached) {
                                    boolean isFileFound = saveDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isFileFound) {
                                        //unpin this item
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isFileFound = saveDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isFileFound) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else { //forget about this item
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download enabled, queued remote non-live tracks are
                                // handed to download.
                                if (autoQueue && state == CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!isSamePlaylist || !isSameItem) {
                                        activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current item's status follows the service, whether or not
                            // isReady returned true for it: STREAMING or PLAYING while playing,
                            // PAUSED while paused.
                            if (isSamePlaylist && isSameItem) { //turn current item to playing
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else { //audioService is null
                    // Without a service only the file reconciliation runs; no playback states are
                    // set or cleared.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean isFileFound = saveDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!isFileFound) {
                                        //unpin this item
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean isFileFound = saveDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (isFileFound) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else { //forget about this item
                                        activity.audioCacheService.setStatus(url, CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run, as onStop causes, leaves the list alone; otherwise the adapter is
            // redrawn only when some record changed.
            if (!isCancelled()) {
                boolean anyChanged = (Boolean) result;
                if (anyChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
