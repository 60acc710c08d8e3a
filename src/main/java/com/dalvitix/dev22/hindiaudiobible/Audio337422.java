/*
 * Shows a list of audio tracks above a bar of playback controls and drives playback through a
 * bound AudioService, while a bound AudioCacheService keeps per-track download and cache state.
 * onStart binds both services and registers local broadcast receivers for player, ringtone and
 * playlist events; onStop saves, cancels, unbinds and unregisters them. The playlist comes either
 * straight from resource arrays or, when expandable, from the playlist manager service, whose
 * broadcasts replace the playlist field and push it into the player. Shuffle and repeat modes
 * persist in shared preferences, and ringtone-style context actions pass through settings and
 * storage permission steps first.
 */
package com.dalvitix.dev22.hindiaudiobible;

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
import android.support.v4.view.MenuItemCompat;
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
 * An activity representing a list of Audios.
 */
public class Audio337422 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    // Preference keys for the playback modes
    final static String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds the shuffle mode as an enum constant name in the preferences from getPrefs, just as
     * REPEAT_MODE holds a Playlist.RepeatMode name. Both are read back with valueOf, which throws
     * IllegalArgumentException for an unknown name, so renaming an enum constant makes values
     * stored under the old name unreadable.
     */
    final static String PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The key strings must
     * match on both sides, because a missing key silently restores false, null or 0 instead of
     * failing.
     */
    final static String BUNDLE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    /**
     * Under this key the parcelable AudioItem whose track info was still being fetched is saved.
     * Finding it in a restored bundle sets needRestoreCacheInfo in onCreate, which forces an
     * expandable playlist to reload with a maximum age of 0.
     */
    final static String BUNDLE_GETTINGTRACKINFO = "GettingTrackInfo";
    /**
     * Stores lastBadHtml as a plain string, and isNewTrackInfo compares a track URI with it after
     * a restore.
     */
    final static String BUNDLE_LASTBADHTML = "LastBad7Html";
    final static String BUNDLE_TITLE = "TrackInfoTitle", BUNDLE_ALBUM = "TrackInfoAlbum",
            BUNDLE_ARTIST = "TrackInfoArtist", BUNDLE_YEAR = "TrackInfoYear",
            BUNDLE_SHOUTCAST = "TrackInfoShoutcast", BUNDLE_DESCR = "TrackInfoDescription";
    /**
     * BUNDLE_TRACK_TITLE carries statusText, the text of the title line in the controls, and
     * BUNDLE_TRACKINFO_SCROLLY carries the vertical scroll offset of the track info dialog.
     */
    final static String BUNDLE_TRACK_TITLE = "StatusText",
            BUNDLE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
    private static boolean isFirstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; isHelperEnabled asks it with
     * this activity and the key "none".
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

    // Data
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop. A null field therefore means the receiver is
     * not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView. It can be replaced by the service's own instance in
     * onServiceConnected or by the playlist manager's result in PlaylistManagerReceiver, so code
     * should read the field each time and not keep an earlier reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh action and null otherwise; with a null
     * value startRefreshAnimation can only record the request in startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is not found,
     * saved in the bundle, and compared against the no-track string to decide whether a real title
     * is on screen.
     */
    private String statusText;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled.
     * onPrepareDialog leaves the dialog unfilled while it is false, and a true value restored in
     * onCreate forces a playlist load with maximum age 0.
     */
    boolean showingTrackInfo;

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. Every use tests
     * it for null because it is null before the first connection.
     */
    private AudioService audioService;
    /**
     * Passed to LabelFormatter.getLabel as a last resort when a share text would otherwise be
     * empty.
     */
    int currentIndex = -1;
    /**
     * pendingPermissionType is 1 for ringtone, 2 for notification sound and 3 for alarm, and
     * doubles as the permission request code; pendingTrackIndex is the playlist row. Both outlive
     * the asynchronous dialogs and the settings screen, and every exit path, whether granted,
     * denied or cancelled, sets them back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a second message replaces the text of the visible
     * toast instead of queuing a new one.
     */
    private Toast toast = null;

    // Background color of the music controls
    private int backgroundColor;
    // Primary color is set by custom theme
    private int primaryColor = -0x20000001;
    // Secondary color is derived from the toolbar theme and the primary color
    private int secondaryColor = -0x20000001;

    // If we have been to bound to service
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for the audio service and cleared only when onStop
     * unbinds. It stops onStart from issuing a second bind while the first connection has not yet
     * reported.
     */
    private boolean bindRequested = false;
    // Options
    private boolean ringtoneEnabled = false;
    /**
     * Each switch gates its own context menu entry in onCreateItemContextMenu and the matching
     * branch in onContextItemSelected; the three sound switches also gate the permission flow that
     * leads to setSound.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareContextEnabled gates the share entry of the row context menu, and shareOptionEnabled
     * decides whether the toolbar share action is kept or removed in onCreateOptionsMenu.
     */
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * startProgressWhenReady records a refresh spinner requested before the menu existed, and
     * needRefreshAction decides whether the refresh action stays in the menu. Both survive
     * recreation through the bundle.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * True when the playlist is built by the playlist manager instead of directly from resources.
     * It decides whether onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    // True if last action requested autoplay - used when bound to service
    private boolean autoPlayPending;
    /**
     * Row index from the AutoPlayTrack launch extra, -1 when none. It is consumed and reset by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    // Timers
    private boolean blinkVisible = false;
    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible, so the time
        // flashes while playback is paused. stopBlinking stops the timer and restores VISIBLE,
        // since a tick may have left the label hidden.
        @Override
        public void run() {
            if (Audio337422.this.timeCurrentView != null) {
                if (Audio337422.this.blinkVisible) {
                    Audio337422.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Audio337422.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Audio337422.this.blinkVisible = !Audio337422.this.blinkVisible;
            }
        }
    });
    // Overlay UI
    private SeekBar seekBar;
    /**
     * Looked up lazily by the setters further down and cached. trackTitleView and seekBar are set
     * to null in onStop so they are looked up again after a restart.
     */
    private TextView trackTitleView, timeCurrentView, timeTotalView;
    private ImageButton playButton, pauseButton;
    private View trackInfoView;
    /**
     * Created on the thread that builds the activity, which is the main thread, so Runnables
     * posted to it from showTrackInfo and onPrepareDialog touch the views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second while it plays. It re-posts itself only when isPlaying is
     * true, so the loop ends by itself on pause or stop, and refreshPlaybackUi has to post it
     * again when playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int curPos = audioService.getPosition();
                // getPosition reports -1 when no position is known; the bar is then given -1,
                // which SeekBar clamps to its minimum of 0, and the label shows 0:00.
                if (curPos != -1) {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    seekBar.setProgress(curPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(Audio337422.this.progressUpdater, 1000L);
            }
        }
    };
    // Restore info from saved state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;
    private boolean retainedInstance;
    private int displayRotation = -1;
    // Service connection handlers
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on each successful bind, including the rebind that follows every onStart after an
        // onStop.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a serviceRef whose get() may return null, so audioService can
            // still be null here and the steps below test it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls from the service's state; when the service sits paused on this
            // same playlist the current time starts blinking straight away.
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }
            // Reconciles the two playlists. An empty or absent service playlist receives ours; a
            // matching one replaces ours so both share one instance; a different one is left
            // alone, so the service keeps playing its own list.
            if (playlist != null && audioService != null) {
                // Just bound to service but we already have a playlist - compare with the one in the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // Our list is handed over with start position 0 and autoplay off, so the service
                // holds it without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Empty playlist in service - send ours to service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Service already has a playlist - see if it's the same
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist - make sure we are using the one in the service
                        playlist = servicePlaylist;
                        // From here on this.playlist and the service refer to the same instance,
                        // and changes made through either, such as setCurrentIndex in playTrack,
                        // show in both.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Refresh UI
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter may not exist yet when the playlist came from the manager,
                        // hence the null test.
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Check for deferred autoplay
                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, a stopped service always takes the
                    // requested track, while a paused one takes it only when paused on another
                    // playlist. A playing service keeps playing, yet the request is consumed
                    // anyway.
                    boolean playingSamePlaylist = playlist.matches(audioService.getPlaylist());
                    // Example: autoPlayTrack 3 with the service paused on our own list does
                    // nothing and resets autoPlayTrack to -1; the same request with the service
                    // stopped calls playTrack(3).
                    if (audioService.isStopped() || audioService.isPaused() && !playingSamePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Autoplay from the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both icons are refreshed even when no playlist exists yet, since the modes come from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Used to update tracks that finish, etc.
    private CacheSyncTask cacheTask;
    /**
     * Connection to the cache service; cacheService is null whenever it is not bound, and the
     * context actions then fall back to intents started with startService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Each connection calls switchFile and then loadAndMerge, so the cached entries are
            // reloaded whenever onStart binds again after an onStop.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Load existing cached items
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337422_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A lost connection also drops infoTask.
            infoTask = null;
        }
    };
    private CacheListener infoTask;

    @Override
    protected final boolean isHelperEnabled() {
        // Delegates to the shared static helper, passing this activity and the key "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337422_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the UI and buttons for the app. Also sets the
     * volume control so it will affect audio that's playing in our app.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337422_activity_title);

        // Replaces the stub with the music controls layout. With an inflated id of -1 (View.NO_ID)
        // the inflated root keeps the id from its own layout; if inflation yields nothing the stub
        // is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Leaves the id of the inflated root as the layout defines it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not already cached, and each gets this activity as
        // listener; onClick tells them apart by view id.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        // prev, next, shuffle and repeat are not cached in fields; updateShuffleIcon and
        // updateRepeatIcon look the indicators up again each time.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);
        // Init the list view and its layout manager
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that content changes never change its own size, so updates need no
        // layout pass of the parent. The recycler view must exist in the layout, as it is used
        // without a null test.
        this.recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because saveListPosition and refreshPlaylistView
        // read and restore the first visible row through it.
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Set only when a track info fetch was in progress at the time of the save.
        boolean needRestoreCacheInfo = false;
        // A non-null bundle means recreation after a configuration change or a process kill; only
        // then are saved flags and dialog texts restored.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWINGTRACKINFO);
            this.lastBadHtml = savedInstanceState.getString(BUNDLE_LASTBADHTML);
            this.pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTINGTRACKINFO);
            if (this.pendingItem != null)
                needRestoreCacheInfo = true;
            this.trackInfoTitle = savedInstanceState.getString(BUNDLE_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(BUNDLE_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(BUNDLE_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(BUNDLE_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(BUNDLE_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(BUNDLE_DESCR);
            this.trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACKINFO_SCROLLY, 0);
            // The saved title is redrawn at once, before any service connection can supply one.
            this.statusText = savedInstanceState.getString(BUNDLE_TRACK_TITLE);
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            // These three flags restore the refresh spinner, the refresh menu action and the
            // expandable state, which the branch below either keeps or recomputes.
            this.startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        // Check to see if launched with an autoplay request
        Intent intent = getIntent();
        // Reads the requested autoplay row; -1 means none was asked for.
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so play-from-the-first-track autoplay starts off disabled.
        this.autoPlayPending = false;
        // If Audio337422_PlaylistManager is currently loading or expanding playlist,
        // put up the refresh icon and let it run its course
        if (!Audio337422_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle, so this activity decides the source: an expandable playlist is
            // loaded through the manager, any other is built from the resource arrays right here.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337422_track_types,
                    R.array.Audio337422_track_files);
            // Expandable playlists arrive asynchronously via the PLAYLIST_LOADED broadcast, so the
            // refresh action is enabled to show the reload in the menu.
            if (this.playlistExpandable) {
                // Refresh playlist
                this.needRefreshAction = true;
                // maxAgeMillis is 0 when the track info dialog was showing or a fetch was pending;
                // otherwise it is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                // requestPlaylistLoad passes it as the MAX_AGE_MILLISECS extra.
                long maxAgeMillis;
                if (this.showingTrackInfo || needRestoreCacheInfo)
                    maxAgeMillis = 0;
                else
                    maxAgeMillis = 1000L * 60 * 60 * 24;
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Load directly from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays, with the modes from preferences and the class name as id.
                builder.path = "Audio337422/playlist_351960_214224_337422";
                builder = builder.addTracks(this,
                        R.array.Audio337422_track_files,
                        R.array.Audio337422_track_titles,
                        R.array.Audio337422_track_descriptions,
                        R.array.Audio337422_track_types);
                // The id set below is the value the download-and-play action later sends as
                // PLAYLIST_ID.
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                // refreshPlaylistView then attaches the adapter and handles any autoplay request
                // once the service is also there.
                Playlist newPlaylist = builder.build();
                this.playlist = newPlaylist;
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy, and its result will come by broadcast once onStart
            // registers the receivers. A fresh start recomputes the expandable flags; after a
            // restore the saved flags are kept.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337422_track_types, R.array.Audio337422_track_files);
            }
            // Only an expansion shows the spinner; a plain load runs without it.
            if (Audio337422_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up the activity to change the device's volume through streaming audio volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Init ad library and load ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display rotation
        Display disp = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept as -1 when no default display is returned.
        if (disp != null)
            this.displayRotation = disp.getRotation();

        // Apply theme colors
        applyThemeColors(-1);
    }

    /**
     * With color -1 the primary color comes from the toolbar theme's foreground; any other value
     * is used as is. If no toolbar theme resolves and color is -1, primaryColor keeps its previous
     * value.
     */
    private void applyThemeColors(int color) {
        // -1 means use the toolbar theme's color
        if (color == -1) {
            // A resolved theme id of 0 means no toolbar theme attribute is set.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.primaryColor = color;
        }
        // The secondary color starts equal to the primary color and is replaced by the theme's
        // inactive variant of it only when a toolbar theme exists.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        // Play, pause, previous, next, the title and both time labels get the primary color. The
        // shuffle and repeat indicators get the secondary color, which updateShuffleIcon and
        // updateRepeatIcon switch to primary while a mode is active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(this.primaryColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(this.primaryColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(this.primaryColor);
    }

    @Override
    protected final void applyToolbarColors(int bgColor, int primaryColor) {
        // A bgColor of -1 leaves the background of the controls unchanged; primaryColor is passed
        // on, where -1 again means the theme's color.
        if (bgColor != -1) {
            this.backgroundColor = bgColor;
            // Set background color
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.backgroundColor);
        }
        applyThemeColors(primaryColor);
    }

    private static String getEventKey() {
        // Lowercases "Audio" and appends the suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the audio service and registers the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get audio player
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false, so a bind already requested by playTrack or an earlier onStart
        // is not repeated.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; PLAYER_TYPE 0 goes along as an
            // extra.
            Intent connect = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            connect.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(connect, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not yet connected; its connection callback
        // loads the cached entries.
        if (!this.cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up a broadcast manager and audioReceiver to interact with AudioService
        if (this.audioReceiver == null) {
            // One receiver takes every player broadcast; AudioServiceReceiver branches on the
            // action. The TRACK_CHANGED action is registered here but causes no update in that
            // receiver.
            IntentFilter clientFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            clientFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            clientFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            clientFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            clientFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            clientFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver(this.audioReceiver, clientFilter);
        }
        // Set up a receiver for SetRingtoneService results
        if (this.ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        }

        // Catch up on state
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED status re-expands, which also restarts the
        // spinner; SAVED reloads when the saved copy is older than one day; any other status
        // leaves the list as it is.
        if (this.playlistExpandable) {
            AdManager.refresh();
            // The status read here is the one the manager last recorded for this playlist.
            PlaylistStatus readStatus = Audio337422_PlaylistManager.getStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (readStatus == PlaylistStatus.SAVED) {
                // Reload if older than 24 hours
                requestPlaylistLoad(1000L * 60 * 60 * 24);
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
     * Saves the position in the list and the playlist state in preferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs before any onStop, so the scroll position and current track are stored even when
        // the activity is then destroyed.
        saveListPosition();
        // Set back to true only by onRetainCustomNonConfigurationInstance, which the framework
        // calls between onStop and onDestroy during a configuration change.
        this.retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Clean up BroadcastReceivers and persist the playlist before the activity is stopped.
     */
    @Override
    protected void onStop() {
        // The playlist is saved only when expandable and when the manager is neither saving nor
        // expanding; an expansion already saves afterwards through SAVE_AFTER_EXPANDING.
        super.onStop();
        // Save playlist status
        if (this.playlistExpandable && !Audio337422_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop task to update cache status info
        if (this.cacheTask != null) {
            // Passing true interrupts the background thread if the sync is running; doInBackground
            // also checks isCancelled between rows.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // The cache service is unbound and its field cleared, so context actions fall back to
        // startService intents until the next connection.
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            // audioService keeps its reference here; only onDestroy clears it.
            this.bindRequested = false;
        }

        // Unregister receivers
        if (this.audioReceiver != null) {
            // Unregistering stops all player, ringtone and playlist updates until onStart
            // registers fresh receivers.
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dereference UI elements
        this.trackTitleView = null;
        // Cleared so refreshPlaybackUi and the title setter look the views up again after a
        // restart.
        this.seekBar = null;
        // Also clears startProgressWhenReady, so a spinner requested while stopped does not appear
        // later on its own.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Nullify fields to prevent leaking activities
        if (this.pendingTask != null) {
            // A running metadata fetch is cancelled with interruption so it cannot report into a
            // destroyed activity.
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // The pending item and the service reference are dropped, and the blink timer stops
        // ticking.
        this.pendingItem = null;
        this.audioService = null;
        // The blinker field is always set, so no null test is needed here.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity data in a bundle if the activity is killed due to recycling
     * by Android. This data is restored in onCreate().
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is written only when a fetch is pending, so after a restore a null item means
        // nothing was in progress.
        if (this.pendingItem != null)
            savedInstanceState.putParcelable(BUNDLE_GETTINGTRACKINFO, this.pendingItem);
        savedInstanceState.putString(BUNDLE_LASTBADHTML, this.lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWINGTRACKINFO, this.showingTrackInfo);
        // The scroll offset is taken live from the dialog's scroll view only while the dialog
        // shows. Otherwise the key is not written and onCreate restores the default 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View w = this.trackInfoView.findViewById(R.id.scrollview);
            if (w != null) {
                this.trackInfoScrollY = w.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACKINFO_SCROLLY, this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(BUNDLE_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(BUNDLE_YEAR, this.trackInfoYear);
        savedInstanceState.putString(BUNDLE_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_DESCR, this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString(BUNDLE_TRACK_TITLE, this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Let the playlist manager expand and save the playlist
        Intent expand = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337422_PlaylistManager.class);
        // The playlist handed to the manager through setCurrentPlaylist has path, load policy,
        // modes and id but no tracks are added to it here. The resource ids of the four track
        // arrays travel as extras instead.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337422/playlist_351960_214224_337422";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The static handoff must happen before startService, so the manager has the playlist to
        // work on when the intent arrives.
        Audio337422_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337422_track_files);
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337422_track_titles);
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337422_track_descriptions);
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337422_track_types);
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337422_playlist.json");
        // Asks the manager to save to the JSON file after expanding, which is why
        // PLAYLIST_EXPANDED handling in the receiver skips its own save.
        expand.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Set up the list adapter
        if (this.recyclerView == null)
            return;
        // The first call creates the adapter with this activity as context, context menu listener
        // and click listener; later calls only swap in the current playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio337422));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        // Restore list position from when we were last used
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // listIndex comes from this activity's own preferences, written by saveListPosition, and
        // defaults to row 0.
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service; when either is missing the request
        // stays pending for onServiceConnected.
        if (this.playlist == null || this.audioService == null)
            return;
        // Check autoplay info
        if (this.autoPlayTrack >= 0) {
            // Same rule as in onServiceConnected: a stopped service plays the requested row, a
            // paused one only when paused on another playlist.
            boolean playingSamePlaylist = this.playlist.matches(audioService.getPlaylist());
            // Example: autoPlayTrack 2 with the service stopped calls playTrack(2); with the
            // service playing anything the request is dropped without playing.
            if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !playingSamePlaylist) {
                playTrack(this.autoPlayTrack);
            }
            // The request is consumed whether or not it played.
            this.autoPlayTrack = -1;
            this.autoPlayPending = false;
        } else if (this.autoPlayPending) {
            // Play-from-first autoplay uses the same rule but starts at row 0.
            boolean playingSamePlaylist = this.playlist
                    .matches(audioService.getPlaylist());
            // Start playing from the beginning if service isn't playing,
            // or is paused on a different playlist
            if (this.audioService.isStopped() ||
                    this.audioService.isPaused() && !playingSamePlaylist) {
                playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Triggered when an item is clicked. Plays the clicked track.
     *
     * @param position The clicked item index.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        // Analytics event
        getEventKey();
        getString(R.string.Audio337422_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337422");
    }

    private void playTrack(int position) {
        // Set new track in playlist
        if (this.playlist != null)
            this.playlist.setCurrentIndex(position);
        // The current index is moved before this lookup, so the selection changes even if the
        // service is not bound and nothing plays.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        // Without an adapter item or a bound service nothing is sent; only the index change above
        // remains.
        if (item == null || this.audioService == null)
            return;
        // Set new playlist in the audio service
        this.audioService.setPlaylist(this.playlist);
        // Start position 0 and autoplay off are set before the play intent, so the service starts
        // the chosen row from the beginning when the intent arrives.
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        // Starting, not just binding, lets the service keep playing after onStop unbinds the
        // activity.
        Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                null, this, this.audioService.getClass());
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
        startService(serviceIntent);
        // Clearing the cached title view makes refreshPlaybackUi overwrite the title with the new
        // now-playing text.
        this.trackTitleView = null;
        // If service isn't yet bound, we need to bind to get callbacks
        if (!this.serviceBound) {
            // Binding with the same intent also delivers onServiceConnected, which brings the
            // controls up to date.
            this.bindRequested = true;
            bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Catch up on state
            refreshPlaybackUi();
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, so every activity that opens this name shares the stored shuffle and
        // repeat modes.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name defaults to SEQUENTIAL. The fallback chain of playlist, then service,
        // then SEQUENTIAL runs only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = prefs != null ? Playlist.ShuffleMode
                .valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (result == null) {
            if (this.playlist != null)
                result = this.playlist.shuffleMode;
            else if (this.audioService != null)
                result = this.audioService.getShuffleMode();
            else result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same lookup as getShuffleMode, with OFF as default for both the stored name and the
        // final fallback.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = prefs != null ? Playlist.RepeatMode
                .valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
        if (result == null) {
            if (this.playlist != null)
                result = this.playlist.repeatMode;
            else if (this.audioService != null)
                result = this.audioService.getRepeatMode();
            else result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Our list is reshuffled only when switching to SHUFFLE; switching to SEQUENTIAL just sets
        // the mode here.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        // Set mode in the service's playlist
        Playlist pl = this.audioService != null ? this.audioService.getPlaylist()
                : null;
        // The service's list gets the mode too, and it is reshuffled only when ours is null or
        // hasSameOrder reports a different order from ours.
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !pl.hasSameOrder(this.playlist)))
                pl.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The mode is stored with commit, a synchronous write, so getShuffleMode reads the new
            // value at once.
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        // Menu callers pass null and get no toast; the shuffle button passes a message.
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Set mode in audio service
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);
        // Set mode directly in playlist
        if (this.playlist != null)
            this.playlist.repeatMode = mode;
        // The service gets the mode through its setter while our list's field is set directly;
        // both then hold the same mode.
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                // Stored synchronously so getRepeatMode and onPrepareOptionsMenu see it
                // immediately.
                ed.commit();
            }
        }
        if (toastString != null && toastString.length() > 0)
            showToast(toastString);
    }

    /**
     * Stores the list position and the playlist state in preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // Saves the first fully visible row; NO_POSITION, returned for an empty list or when
            // no row is fully visible, is stored as row 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs == null)
                return;
            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null)
                return;
            editor.putInt("listIndex", listIndex);
            // With a playlist, the player state name and the current index are stored in the same
            // file alongside the row.
            if (this.playlist != null) {
                editor.putString("playerState", this.playlist.playerState.name());
                editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    /**
     * Creates the options menu for the activity.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built once per menu creation; invalidating the menu runs this again and re-reads
        // needRefreshAction and startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed
        // from the inflated menu.
        if (this.shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item?
        if (this.needRefreshAction) {
            // Keeps a reference to the refresh item so the spinner can be attached; a spinner
            // requested earlier through startProgressWhenReady starts now.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady)
                startRefreshAnimation();
        } else {
            // Remove it rather than hide so it takes up no space
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class gets the inflater and menu for its own items, and its result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reflect current shuffle mode
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Runs before each showing of the menu, so the checked radio entries always match the
        // stored modes.
        if (shuffleMode != null) {
            SubMenu shuffleModes = shuffleMode.getSubMenu();
            if (shuffleModes != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int mode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem observeOrder = shuffleModes.findItem(mode);
                if (observeOrder != null)
                    observeOrder.setChecked(true);
            }
        }
        // Reflect current repeat mode
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModes = repeatMode.getSubMenu();
            if (repeatModes != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int mode = R.id.repeat_mode_off;
                // ONE_TRACK maps to the single entry and ALL_TRACKS to the all entry; OFF and any
                // other value keep the off entry.
                switch (repeat) {
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem observeOrder = repeatModes.findItem(mode);
                if (observeOrder != null)
                    observeOrder.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu item selected by the user.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items not matched below, or matched with handled left false, go on to the base class.
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Share text priority: the service's now-playing text plus the remote URI of its
            // current item; else describeTrack of our current item; else a label built from
            // currentIndex.
            case R.id.share: {
                String trackName = "";
                // This branch uses the service's track whenever it has one, even if it plays
                // another playlist.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String statusTitle = this.audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title. Example: now-playing
                    // "Song" on a remote item gives the listening_to text for "Song", then a space
                    // and the URI.
                    if (statusTitle != null && statusTitle.length() > 0 && !statusTitle.equals(getString(R.string.no_track)))
                        trackName = getString(R.string.listening_to, statusTitle);
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0)
                            trackName += " ";
                        trackName += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Reached only when the service has no track and our list has a current row.
                    trackName = describeTrack(this.playlist.getCurrentItem());
                }
                // Last resort, so the shared text is never empty.
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, LabelFormatter.getLabel(this, this.currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The scroll position is saved first so refreshPlaylistView restores it when the
            // expanded list arrives.
            case R.id.refresh:
                // Save current position and reload the playlist
                saveListPosition();
                expandPlaylist();
                // Analytics event
                getEventKey();
                getString(R.string.Audio337422_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337422");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // handled stays false, so after the mode change the item is also passed on to the base
            // class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Each repeat entry acts only with a playlist loaded; without one handled stays false
            // and the base class gets the item.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Sends the stop action as a started-service intent; handled is true even when the
            // service is not bound.
            case R.id.stop:
                if (this.audioService != null) {
                    // Stop play
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // The check most control paths use: the service is bound and its playlist matches the one
        // shown here.
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Builds the context menu for a list item.
     *
     * @param menu  The context menu being built.
     * @param index The clicked item index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu group ids encode the action and item ids encode the row index;
        // onContextItemSelected decodes both. That method also handles groups 11 to 19, which this
        // method does not add.
        if (this.playlist == null)
            return;
        // Invalid rows get no menu entries at all.
        if (!this.playlist.isValidIndex(index))
            return;
        AudioItem item = this.playlist.getItem(index);
        if (item != null) {
            // Track info (group 6) is offered only when the row has an item, titled with that
            // item's title. The ringtone entry just below also requires a device with a phone
            // radio.
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add menu options if enabled
        if (this.ringtoneEnabled && isPhoneCapable())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        // Notification, alarm and share entries each depend only on their own switch.
        if (this.notificationEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        // Every entry carries the row index as its item id, with order 0.
        if (this.shareContextEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Performs the action selected in the context menu
     * (ringtone, notification sound, alarm, share, track info, cache actions).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index added by onCreateItemContextMenu; -1 marks a foreign item
        // and goes to the base class.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action; unknown groups fall to the default case and the base
        // class.
        int group = item.getGroupId();
        switch (group) {
            // Sound actions check the system settings permission first; once granted,
            // requestStoragePermission handles the storage permission and then calls setSound.
            // Without it the settings screen is requested, and onActivityResult resumes the chain.
            case 1:
                // Set ringtone
                if (this.ringtoneEnabled) {
                    // Must have both storage write permission and system settings permission
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestSettingsPermission(1, index);
                }
                break;
            case 2:
                // Set notification sound
                if (this.notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestSettingsPermission(2, index);
                }
                break;
            case 3:
                // Set alarm sound
                if (this.alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestSettingsPermission(3, index);
                }
                break;
            // Builds a plain-text share of the chosen row; a missing item or playlist shows an
            // error toast and no share intent is started.
            case 4: {
                // Share item
                if (this.shareContextEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selItem = this.playlist.getItem(index);
                        if (selItem != null) {
                            String trackName = describeTrack(selItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, LabelFormatter.getLabel(this, this.currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // showDialog(3) makes onPrepareDialog start the background fetch for pendingItem;
            // showTrackInfo later replaces the progress dialog with the info dialog.
            case 6:
                // Track info
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem != null) {
                        selItem.type.isLiveStream();
                        this.pendingItem = selItem;
                        // Show progress dialog until track info is ready
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play is refused for null, non-downloadable or live-stream rows.
            case 11:
                // Download and play the selected item
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem == null || !selItem.isDownloadable() ||
                            selItem.type.isLiveStream()) {
                        break;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator.next, so two
                    // requests with similar intents do not share one PendingIntent.
                    int requestCode = IdGenerator.next();
                    Playlist playlist = this.playlist;
                    String title = selItem.title;
                    Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    if (playlist != null)
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337422_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                    // The play intent carries a PendingIntent for loading the saved JSON playlist,
                    // along with the playlist id, the manager's action prefix and, when present,
                    // the title.
                    Intent loadIntent = Audio337422_PlaylistManager.createLoadIntent(this, "Audio337422_playlist.json");
                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                    // This PendingIntent starts the player once the download finishes.
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    // The pending intent starts the player after the file is downloaded
                    if (pendingIntent != null) {
                        // With the cache service bound the download is queued directly; otherwise
                        // the same request goes out as a DOWNLOAD intent with the autoplay flag
                        // and intent.
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(selItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    selItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                    true);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        // Analytics event
                        getEventKey();
                        getString(R.string.Audio337422_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio337422");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Plain download, with the same refusal rule as group 11; autoplay is false on the
            // intent path.
            case 12:
                // Download the selected item
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem == null || !selItem.isDownloadable() ||
                            selItem.type.isLiveStream()) {
                        break;
                    }
                    // The bound service downloads directly; otherwise a DOWNLOAD intent to the
                    // cache service does the same.
                    if (this.cacheService != null) {
                        this.cacheService.download(selItem.uri);
                    } else {
                        Intent downloadIntent = new Intent(
                                "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                selItem.uri);
                        downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                // Stop download
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem == null)
                        break;
                    this.cacheService.cancelDownload(selItem.uri);
                }
                break;
            // Both groups simply play the row, exactly like a tap on it.
            case 14:
            case 15:
                // Play the selected item
                playTrack(index);
                // Analytics event
                getEventKey();
                getString(R.string.Audio337422_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337422");
                break;
            // Pauses only when the row is the current one of the playlist the service is playing;
            // otherwise nothing happens.
            case 16:
                // Pause if the selected item is the current one
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Same guard as pause, but sends the stop action.
            case 17:
                // Stop if the selected item is the current one
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(index)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            // Resets the stored progress of the row to 0. For the current row on the playing
            // playlist the player also seeks to 0; for any other row only the cache record
            // changes, and only with a bound cache service.
            case 18: {
                // Reset the playback position of the selected item
                boolean refreshNow = false;
                if (this.audioService != null && this.playlist != null) {
                    // The current row of the playing playlist also resets the live position.
                    if (this.playlist.matches(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        refreshNow = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        refreshNow = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (refreshNow) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file of the row, directly through a bound service or via a DELETE
            // intent otherwise.
            case 19:
                // Delete the cached file of the selected item
                if (this.playlist != null) {
                    AudioItem selItem = this.playlist.getItem(index);
                    if (selItem == null)
                        break;
                    if (this.cacheService != null) {
                        this.cacheService.deleteCachedFile(selItem.uri);
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                selItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard stopped the action.
        return true;
    }

    private void requestStoragePermission(final int permissionType, int trackIndex) {
        // Set pending variables
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // Already granted: the sound is set at once and the pending values are cleared. Otherwise
        // the request code is the permission type, which onRequestPermissionsResult maps back.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The positive button reads pendingPermissionType at click time to use
                            // as request code; the negative button and cancel both clear the
                            // pending values.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337422.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        Audio337422.this.pendingPermissionType = -1;
                                        Audio337422.this.pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio337422.this.pendingPermissionType = -1;
                                Audio337422.this.pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                // This is an async call. Continued in onRequestPermissionsResult()
            }
        } else {
            // 1 is ringtone, 2 notification sound and 3 alarm, matching the context menu groups.
            switch (permissionType) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Already has permission -- consume the pending vars
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener yesNo, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons; it tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNo)
                .setNegativeButton(android.R.string.cancel, yesNo)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the result of a previous call to ActivityCompat.requestPermissions()
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int grantResults[]) {
        // The request code is the pending permission type, and only the first grant result is
        // checked.
        switch (requestCode) {
            case 1:
                // Example: request code 2 with a granted first result calls setSound with
                // pendingTrackIndex and TYPE_NOTIFICATION.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared on every result, granted or denied, so a later unrelated result cannot reuse a
        // stale row.
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    private void requestSettingsPermission(final int permissionType, int trackIndex) {
        // Set pending variables
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        // Explains the need, then opens the system write-settings screen for this package; the
        // answer arrives in onActivityResult with request code 50.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This screen has no runtime permission callback, so the result is
                                // re-checked with canWriteSettings in onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                Audio337422.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio337422.this.pendingPermissionType = -1;
                                Audio337422.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio337422.this.pendingPermissionType = -1;
                        Audio337422.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        // From API 23 the system setting must be allowed explicitly; Settings.System.canWrite
        // reports it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        // Before API 23 the permission is granted at install time
        return true;
    }

    /**
     * Posts all dialog work to the main-thread handler, so it can be called from any thread.
     * pendingTask and pendingItem are cleared first, before the post.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        // Set text info and show the track info dialog
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later
                    // showDialog(3) creates it anew.
                    removeDialog(3);
                    // No metadata or the shared empty instance gives title-only info, and an empty
                    // status text hides that section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        Audio337422.this.trackInfoTitle = audioItem.title;
                        Audio337422.this.trackInfoShoutcast = "";
                    } else {
                        // Example: title "A" and song title "B" give "A", two line breaks, then
                        // "B".
                        String brk = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio337422.this.trackInfoTitle = audioItem.title + brk + brk + metadata.getSongTitle();
                        } else {
                            Audio337422.this.trackInfoTitle = audioItem.title;
                        }
                        // A nonzero status is shown as online and zero as offline; listener counts
                        // and bitrate follow on separate lines.
                        int status = metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        Audio337422.this.trackInfoShoutcast = getString(status) + brk +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + brk +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + brk +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + brk +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those sections.
                    Audio337422.this.trackInfoArtist = "";
                    Audio337422.this.trackInfoAlbum = "";
                    Audio337422.this.trackInfoYear = "";
                    Audio337422.this.trackInfoDescription = audioItem.description;
                    // A new dialog always opens scrolled to the top.
                    Audio337422.this.trackInfoScrollY = 0;
                    Audio337422.this.showingTrackInfo = true;
                    // onPrepareDialog fills the views from the fields just set.
                    showDialog(2);
                    // Only the analytics label depends on this check.
                    if (isNewTrackInfo(audioItem.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(String homepage) {
        // False for a null URI or one equal to lastBadHtml. Example: with lastBadHtml null, any
        // non-null URI counts as new.
        return (homepage != null && !homepage.equals(this.lastBadHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Audio337422.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio337422.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            // Indeterminate progress shown while the fetch started in onPrepareDialog runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, but only when a task is still
                // pending.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio337422.this.pendingTask != null) {
                            Audio337422.this.pendingTask.cancel(true);
                            Audio337422.this.pendingTask = null;
                            Audio337422.this.pendingItem = null;
                            Audio337422.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called after onCreateDialog, but before showDialog shows the dialog
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null)
                return;
            // Title
            TextView trackTitle = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            // An empty title falls back to the track_has_no_title string.
            if (trackTitle != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    trackTitle.setText(this.trackInfoTitle);
                else
                    trackTitle.setText(getString(R.string.track_has_no_title));
            }
            // Artist
            View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            // Each section below follows one rule: a non-empty value shows heading, divider and
            // text; an empty or null value sets all three to GONE so they take no space.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                if (artist != null) artist.setVisibility(View.GONE);
            }
            // Album
            View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                if (album != null) album.setVisibility(View.GONE);
            }
            // Year
            View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                if (year != null) year.setVisibility(View.GONE);
            }
            // SHOUTcast
            View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                if (shoutcast != null) shoutcast.setVisibility(View.GONE);
            }
            // Description
            View descriptionLabel = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                if (description != null) {
                    description.setText(this.trackInfoDescription);
                    description.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out;
                    // scrolling earlier would be clamped by the old content height.
                    final ScrollView scrollview = ((ScrollView) this.trackInfoView.findViewById(R.id.scrollview));
                    if (scrollview != null) {
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, Audio337422.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                if (description != null) description.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // No item to fetch: an error runnable is posted and the method returns without
            // starting a task.
            final AudioItem audioItem = this.pendingItem;
            if (audioItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Audio337422InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams fetch stream metadata in the background unless the URI matches
            // lastBadHtml, in which case empty metadata is shown at once.
            if (audioItem.type.isLiveStream()) {
                if (isNewTrackInfo(audioItem.uri)) {
                    this.pendingItem = audioItem;
                    // Fetch the stream metadata in the background while the progress dialog shows
                    MetadataFetchTask.Listener metadataTaskResult = new Audio337422MetadataTaskCallback(this, audioItem);
                    MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataTaskResult);
                    this.pendingTask = metadataFetchTask;
                    metadataFetchTask.execute(new String[]{audioItem.uri});
                } else {
                    // Just fill in title and description -- no metadata available
                    showTrackInfo(audioItem, StreamMetadata.empty());
                }
            } else {
                // Non-live items fetch info either from a bundled asset or from the remote URI,
                // both reporting through the same listener.
                this.pendingItem = audioItem;
                MetadataListener metadataTaskResult = new Audio337422MetadataListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataTaskResult);
                    this.pendingTask = assetInfoTask;
                    try {
                        // An asset path gets the playlist folder as prefix when one is set.
                        // Example: folder "x" and URI "a.mp3" open "x/a.mp3".
                        String filepath = audioItem.uri;
                        String subfolder = this.playlist != null ? this.playlist.folder : null;
                        if (subfolder != null && !"".equals(subfolder))
                            filepath = subfolder + "/" + filepath;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor; the catch below clears the pending state and posts an asset
                        // error.
                        AssetFileDescriptor afd = getAssets().openFd(filepath);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio337422AssetErrorRunnable(this, audioItem));
                        }
                    }
                } else {
                    // Any other item is treated as remote and fetched from its URI.
                    RemoteFetchTask remoteFetchTask = new RemoteFetchTask(metadataTaskResult);
                    this.pendingTask = remoteFetchTask;
                    remoteFetchTask.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    /**
     * Result of the system settings permission screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Continues the chain to the storage step only when the setting is now allowed and a
            // request is pending; otherwise the pending values are dropped.
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 &&
                        this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device
        // out.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Can only call this if the storage and settings permissions
     * have both been granted.
     */
    private void setSound(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, and a phone for ringtones. The first failure shows a toast and stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selItem = this.playlist.isValidIndex(position) ? this
                .playlist.getItem(position)
                : null;
        if (selItem != null) {
            // Make sure that audio is not a live stream
            if (selItem.type.isLiveStream()) {
                // Live streams have no fixed file to set as a sound.
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones need a phone; notification and alarm sounds do not.
            if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            // Results are received by ringtoneReceiver
            Intent intent = new Intent(this, SetRingtoneService.class);
            // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
            // type; its results come back as broadcasts to ringtoneReceiver.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", selItem);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type) {
        // Maps the three RingtoneManager types to their labels for toasts; any other type throws
        // IllegalArgumentException.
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

    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" with empty parts skipped, plus the URI for remote
        // items. Example: title "T", album "A", year "Y" gives "T (A, Y)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                // Append details
                String sub1 = item.album;
                String sub2 = item.artist;
                String sub3 = item.year;
                // A part shows only when non-null and non-empty.
                boolean showSub1 = sub1 != null && sub1.length() > 0;
                boolean showSub2 = sub2 != null && sub2.length() > 0;
                boolean showSub3 = sub3 != null && sub3.length() > 0;
                // The parentheses are added only when at least one part shows.
                if (showSub1 || showSub2 || showSub3) {
                    text += " (";
                    if (showSub1) {
                        text += sub1;
                        if (showSub2)
                            text += ", " + sub2;
                        if (showSub3)
                            text += ", " + sub3;
                    } else if (showSub2) {
                        text += sub2;
                        if (showSub3)
                            text += ", " + sub3;
                    } else if (showSub3) {
                        text += sub3;
                    }
                    text += ")";
                }
                // Append URL
                if (item.isRemote()) {
                    // Remote items append the URI after a space.
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // With no title the URI alone is used when non-empty; otherwise the text stays
                // empty.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        // The text is always wrapped in the listening_to format, even when empty.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Handles the music control buttons.
     */
    @Override
    public void onClick(View v) {
        // Dispatches every control button by view id; each one also has this activity as click
        // listener.
        if (v == null)
            return;
        int id = v.getId();
        // Play hands our playlist to the service and plays its current index, or row 0 without a
        // playlist; it does nothing until the service is bound.
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Set the playlist in the audio service
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                // The local currentIndex here shadows the field of the same name.
                int currentIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", currentIndex);
                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                // Analytics event
                getEventKey();
                getString(R.string.Audio337422_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337422");
            }
        } else if (id == R.id.pause) {
            // Pause play
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
                        null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            // Stop play
            if (this.audioService != null) {
                Intent serviceIntent = new Intent(this.audioService.getStopAction(),
                        null, this, this.audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // While the service plays our list, previous and next go to the service; otherwise
            // only the local selection moves and nothing plays.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getPreviousAction(),
                        null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else {
                // Move the selection in this playlist
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Next with MANUAL as reason moves the local selection the same way as previous.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(this.audioService.getNextAction(),
                        null, this, this.audioService.getClass());
                startService(serviceIntent);
            } else {
                // Move the selection in this playlist
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    private void startRefreshAnimation() {
        // Without a refresh item the request is remembered, and onCreateOptionsMenu starts the
        // spinner when the menu is built.
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            // Options menu isn't created yet; start when it is
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    // Refresh the play/pause buttons and the seekbar status
    private void refreshPlaybackUi() {
        // Looked up fresh on each call because onStop clears the field; without a seek bar in the
        // layout nothing is refreshed.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar == null)
            return;
        // When the service is not bound or plays another list, the controls reset to a disabled
        // bar, 0:00 times, the no-track title and the play button.
        if (this.audioService == null || !isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Also refresh the list
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else {
            this.seekBar.setEnabled(true);
            // The bar's maximum is the service's duration, so progress values from getPosition use
            // the same unit.
            if (this.audioService.hasTrack()) {
                int curPos, totalDuration;
                this.seekBar.setMax(this.audioService.getDuration());
                // If we're already showing status, don't overwrite what's on screen
                if (this.trackTitleView == null || this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                    // The title is taken from the service only when no title view is cached, no
                    // text is stored, or the no-track placeholder is showing.
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A position of -1 shows as 0 and 0:00.
                curPos = this.audioService.getPosition();
                if (curPos != -1) {
                    this.seekBar.setProgress(curPos);
                    setCurrentTimeText(TimeFormatter.format(curPos));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                totalDuration = this.audioService.getDuration();
                if (totalDuration != -1)
                    setTotalTimeText(TimeFormatter.format(totalDuration));
                else
                    setTotalTimeText("0:00");
                // Restarts the once-a-second updater, which stops by itself when playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // Seek when the user drags the seekbar
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only user drags act; progress set by code, including the updater, is ignored.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // The seek reaches the service only while it plays our list; the time label
                    // follows the drag either way.
                    if (fromUser && Audio337422.this.audioService != null) {
                        if (isPlayingPlaylist()) {
                            Audio337422.this.audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Play and pause buttons reflect the service's playing state, limited to our playlist
            // inside updatePlayPauseButtons.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void requestPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; NOT_LOADED makes
        // the receiver expand instead.
        Intent load = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.action.LOAD", null,
                this, Audio337422_PlaylistManager.class);
        load.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337422_playlist.json");
        load.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Receives PLAYLIST_LOADED, _NOT_LOADED, or _ERROR
        startService(load);
    }

    private void savePlaylist() {
        Intent save = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.action.SAVE", null,
                this, Audio337422_PlaylistManager.class);
        save.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337422_playlist.json");
        // The playlist is handed over statically before startService, so the manager has it when
        // the SAVE intent arrives.
        Audio337422_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(save);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // We're playing only if service is playing and its playlist is ours
        isPlaying = isPlaying && isPlayingPlaylist();
        // Exactly one of play and pause is visible: pause while our playlist plays, play
        // otherwise.
        if (this.playButton == null)
            this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            if (isPlaying)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if (isPlaying)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SEQUENTIAL and unknown modes restore the shuffle drawable in the secondary color;
            // SHUFFLE only changes the tint to the primary color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // OFF uses the plain repeat drawable in the secondary color, ONE_TRACK the repeat-one
            // drawable in the primary color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // The second setColorFilter, with SRC_IN and the primary color, replaces the
                // first, so ALL_TRACKS ends tinted like ONE_TRACK.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        // The toast is created once with empty text; later calls only replace the text and show it
        // again.
        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    private void setTotalTimeText(String message) {
        // Both time setters find their label once and cache it; a missing label makes the call do
        // nothing.
        if (this.timeTotalView == null)
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        if (this.timeTotalView != null)
            this.timeTotalView.setText(message);
    }

    private void setCurrentTimeText(String message) {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(message);
    }

    private void setTrackTitle(String message) {
        // statusText is updated even when no title view is found, so the bundle and later
        // comparisons still see the latest text.
        this.statusText = message;
        if (this.trackTitleView == null)
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(message);
    }

    private void stopBlinking() {
        // Does nothing before the current-time label has been looked up; otherwise stops the timer
        // and makes the label visible again.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the reloaded playlist to the audio service, keeping the current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            // With no playlist in the service, the new list is handed over directly with start
            // position 0.
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to this.playlist just before calling, so this
                // test compares the service's playlist with the new list itself. If it is neither
                // that very list nor the same playlist, the service keeps its own playlist untouched.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Starts from the service's own current index; it is kept only if that row
                    // still holds the item the service is playing.
                    int currentItemIndex = servicePlaylist.getCurrentIndex();
                    // Otherwise the playing item is searched in the new list, first as an item and
                    // then by URI. Example: playing item found at row 5 of the new list sets index
                    // 5.
                    if (currentItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItemIndex), this.audioService.getCurrentItem())) {
                        AudioItem selItem = this.audioService.getCurrentItem();
                        if (selItem != null) {
                            currentItemIndex = newPlaylist.indexOf(selItem);
                            // Try again by looking for URL
                            if (currentItemIndex == -1)
                                currentItemIndex = newPlaylist.indexOfUri(selItem.uri);
                        } else {
                            currentItemIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentItemIndex))
                        newPlaylist.setCurrentIndex(currentItemIndex);
                }
                // The new list takes over the service's playback state, so saved state and list
                // rows match the player.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Runs for every path that did not return above, replacing the service's list and
            // resetting its start position.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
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
     * Message receiver for SetRingtoneService.
     */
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
     * Message receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arrive only between onStart and onStop, since the receiver is registered
            // only in that window.
            boolean playingSamePlaylist;
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it compares the service with the
                // old list: true when the service is bound and has no list or one matching ours.
                playingSamePlaylist = Audio337422.this.audioService != null &&
                        (Audio337422.this.audioService.getPlaylist() == null ||
                                Audio337422.this.audioService.getPlaylist().matches(Audio337422.this.playlist));
                // The modes come from preferences and overwrite whatever the loaded list carried,
                // keeping the user's choice.
                Playlist.RepeatMode modalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode modalShuffle = getShuffleMode();
                // The loaded list is fetched from the manager's static slot; if it is null nothing
                // else happens.
                Playlist refreshedPlaylist = Audio337422_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    Audio337422.this.playlist = refreshedPlaylist;
                    // Apply repeat and shuffle modes before refreshing list
                    Audio337422.this.playlist.repeatMode = modalRepeatMode;
                    Audio337422.this.playlist.shuffleMode = modalShuffle;
                    // The service's list is reconciled with the new one before the view and icons
                    // are refreshed.
                    syncServicePlaylist(Audio337422.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager with the preference modes
                    // applied.
                    savePlaylist();
                    // When the service was on the old version of this list, it switches to the new
                    // one.
                    if (playingSamePlaylist) {
                        Audio337422.this.audioService.setPlaylist(Audio337422.this.playlist);
                        Audio337422.this.audioService.startPosition = 0;
                    }
                    // Catch up on state
                    refreshPlaybackUi();
                    // After catching up, a service paused on this list starts the time blinking.
                    if (Audio337422.this.audioService != null && isPlayingPlaylist() && Audio337422.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio337422.this.blinker != null) {
                            Audio337422.this.blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is expanded from resources, which
                // also starts the spinner.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except no save, since the manager saves after expanding,
                // and the spinner stops even when nothing came back.
                playingSamePlaylist = (Audio337422.this.audioService != null) &&
                        (Audio337422.this.audioService.getPlaylist() == null ||
                                Audio337422.this.audioService.getPlaylist().matches(Audio337422.this.playlist));
                Playlist.RepeatMode modalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode modalShuffle = getShuffleMode();
                Playlist refreshedPlaylist = Audio337422_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    Audio337422.this.playlist = refreshedPlaylist;
                    // Apply repeat and shuffle modes before refreshing list
                    Audio337422.this.playlist.repeatMode = modalRepeatMode;
                    Audio337422.this.playlist.shuffleMode = modalShuffle;
                    syncServicePlaylist(Audio337422.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playingSamePlaylist) {
                        Audio337422.this.audioService.setPlaylist(Audio337422.this.playlist);
                        Audio337422.this.audioService.startPosition = 0;
                    }
                }
                // Stop the animation
                stopRefreshAnimation();
            } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio337422.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach here; PLAYLIST_SAVED needs no update. The status
                // extra holds a PlaylistStatus name, and valueOf throws for any other value.
                String statusMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusMessage);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        // Only an expansion error stops the spinner; save and load errors return
                        // without a UI change.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Message receiver for audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Message receiver for audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays our playlist, so events from
            // another list never touch these controls.
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra holds an AudioService.PlaybackState name; valueOf throws for an
                // unknown name and for null.
                String audioState = intent
                        .getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(audioState);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to 0:00.
                    case Preparing:
                        if (Audio337422.this.audioService != null)
                            setTrackTitle(Audio337422.this.audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (Audio337422.this.seekBar != null) {
                            Audio337422.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, stops blinking and empties the
                    // title unless the no-track placeholder is showing.
                    case Stopped:
                        if (Audio337422.this.seekBar == null) {
                            Audio337422.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Audio337422.this.seekBar != null) {
                            Audio337422.this.seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (Audio337422.this.statusText != null && !(Audio337422.this.statusText
                                .equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the progress updater, then
                    // shows pause.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio337422.this.blinker != null) {
                            Audio337422.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Refresh the list so the playing state is updated
                RecyclerView.Adapter adapter = Audio337422.this.recyclerView.getAdapter();
                // Every state change redraws the list so each row's playing state is current.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio337422.this.seekBar != null) {
                    // The position extra defaults to 0; it moves the bar and the time label, but
                    // only while a seek bar is cached.
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    Audio337422.this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no-track placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Make sure status label is still current before emptying
                    if (Audio337422.this.audioService != null && Audio337422.this.audioService
                            .getState() == AudioService.PlaybackState.Stopped) {
                        // A non-empty text that arrives while the service is stopped empties the
                        // title instead, unless the placeholder is showing. Example: stopped with
                        // "Song" on screen and new text "X" gives an empty title.
                        if (Audio337422.this.statusText != null && !Audio337422.this.statusText
                                .equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Display an error
                String errorMessage = intent
                        .getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // An error message from the player replaces the title; without a message nothing
                // changes.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist's tracks with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist, services and recycler
         * view through it.
         */
        Audio337422 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true when any cache record changes, which makes onPostExecute redraw the
            // list.
            boolean result = false;
            if (this.activity.playlist != null &&
                    this.activity.cacheService != null) {
                AudioItem item;
                String url;
                CacheItem cacheItem;
                boolean found;
                // With caching disabled no file counts as found, so cached flags are cleared and
                // downloaded items are reset to NONE.
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean downloading = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, rows are also compared with its current item to keep
                // playing, streaming and paused states in step.
                if (this.activity.audioService != null) {
                    // Rows are compared with the service's current item only when the service
                    // plays this same playlist. Otherwise AudioItem.empty() is used, and
                    // samePlaylist keeps the service-state block further down from running.
                    boolean samePlaylist =
                            this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? this.activity
                            .audioService.getCurrentItem()
                            : AudioItem.empty();
                    // Rows are checked one by one, stopping early once the task is cancelled.
                    int limit = this.activity.playlist.size();
                    for (int i = 0; i < limit; i++) {
                        if (this.isCancelled())
                            break;
                        item = this.activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        // Whether this row holds the service's current item; against
                        // AudioItem.empty() it is expected to be false for every row.
                        boolean currentItemSimilar =
                                item.isSameAs(currentItem);
                        // Rows the cache service has no ready record for skip the cache checks but
                        // can still get a playback state below.
                        if (this.activity.cacheService.isReady(url)) {
                            cacheItem = this.activity.cacheService.getItem(url);
                            // A cached flag is kept only when caching is on and the named file
                            // exists on disk; otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is gone
                                found = enabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!found) {
                                    this.activity.cacheService.setFlag(url, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set flag for newly downloaded items only if the file exists
                                found = enabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                // A finished download becomes cached only when its file exists;
                                // otherwise its state falls back to NONE. Either way the list
                                // needs a redraw.
                                if (found) {
                                    this.activity.cacheService.setFlag(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                            // The state is read from the record fetched above, before any changes
                            // made in this pass.
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live rows are started
                            // from here.
                            if (downloading && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() &&
                                        !(item.type.isLiveStream())) {
                                    this.activity.cacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Rows still marked PLAYING or STREAMING become STOPPED unless
                                // they are the service's current item on this playlist.
                                if (!samePlaylist || !currentItemSimilar) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current row gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped service leaves the row and result unchanged.
                        if (samePlaylist && currentItemSimilar) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(url,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a bound player only the file-based checks run; playback states are
                    // not touched.
                    int limit = this.activity.playlist.size();
                    for (int i = 0; i < limit; i++) {
                        if (this.isCancelled())
                            break;
                        item = this.activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        url = item.uri;
                        if (this.activity.cacheService.isReady(url)) {
                            cacheItem = this.activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // Clear the flag if the cached file is gone
                                found = enabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                // An existing file keeps the flag and moves to the next row.
                                if (found)
                                    continue;
                                this.activity.cacheService.setFlag(url, false);
                                result = true;
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Set flag for newly downloaded items only if the file exists
                                found = enabled && this.activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(this.activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                if (found) {
                                    this.activity.cacheService.setFlag(url, true);
                                } else {
                                    this.activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // The Boolean goes to onPostExecute on the main thread.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object b) {
            Boolean result = (Boolean) b;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && result && this.activity.recyclerView != null) {
                // Refresh the list
                RecyclerView.Adapter cursorAdapter = this.activity.recyclerView.getAdapter();
                if (cursorAdapter != null) {
                    cursorAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

}
