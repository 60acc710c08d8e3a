/*
 * Runs one audio playlist screen. It shows the playlist in a RecyclerView, drives playback through
 * a bound AudioService, and tracks downloaded files through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio337450_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. The playlist field and the audioService reference are the shared state:
 * connection callbacks, receivers and click handlers reconcile the two and refresh the controls,
 * and service broadcasts update the UI only while the service plays this playlist. onStart binds
 * both services and registers the receivers, and onStop saves, cancels, unbinds and unregisters.
 * Context menu actions cover a track info dialog filled by background tasks, sharing, downloads,
 * and setting a track as ringtone, notification or alarm sound once the needed permissions are
 * granted.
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
 * The activity is the click listener for every playback button and is passed three times to the
 * PlaylistAdapter constructor in refreshAdapter(). Through that adapter it receives row clicks in
 * onItemClick() and builds row context menus in onCreateItemContextMenu(). One instance therefore
 * ties the visible list, the control bar and the bound services together.
 */
public class Audio337450 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // CONSTANTS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the deprecated showDialog() mechanism. onCreateDialog() builds each dialog
     * once, and onPrepareDialog() runs every time it is shown. The progress dialog's prepare step
     * is where the metadata fetch starts, which is why showTrackInfo() and its cancel listener
     * call removeDialog() rather than just dismissing it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Pending permission tasks
    private final static int REQUEST_RINGTONE_PERMISSIONS = 1;
    /**
     * These request codes double as the pending permission type. The same number is stored in
     * pendingPermissionType and passed as the requestCode of the storage permission request, so
     * onRequestPermissionsResult() can map the answer back to a ringtone (1), notification (2) or
     * alarm (3) sound.
     */
    private final static int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private final static int REQUEST_ALARM_PERMISSIONS = 3;
    /**
     * Request code for the system write-settings screen opened by
     * setSoundWithSettingsPermission(). onActivityResult() matches it, then rechecks the grant
     * itself instead of trusting the result code. Its value differs from the three sound codes
     * above, so the two result paths cannot be confused.
     */
    private final static int CHANGE_SETTINGS_PERMISSION = 50;

    // Used to help prevent Toasts from queuing up and appearing much later
    private Toast toast = null;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // VARIABLES
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    private static boolean ready = true;

    // Broadcast receiver to handle messages from the service
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver to handle messages from the SetRingtoneService
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver to handle messages from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Manages broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Reference to the service allows us direct access to the service through its public methods
    private AudioService audioService;

    // Reference to the cache allows us direct access to the cache through its public methods
    private AudioCacheService audioCacheService;

    // True if audio service is bound
    private boolean serviceBound = false;

    // True if audio service is in the process of binding
    private boolean bindingStarted = false;

    // True if audio cache service is bound
    private boolean cacheBound;

    // Synchronizes the cache state with the playlist in a background thread
    private Audio337450.CacheSyncTask cacheSyncTask;

    // True if its OK to add "set as ringtone" in the context menu
    private boolean ringtoneEnabled = false;

    // True if its OK to add "set as notification sound" in the context menu
    private boolean notificationEnabled = false;

    // True if its OK to add "set as alarm sound" in the context menu
    private boolean alarmEnabled = false;

    // True if its OK to share item
    private boolean shareEnabled = true;

    // True if share should be visible on the menu
    private boolean shareActionVisible = true;

    // Used for dynamically changing the track info dialog box
    private View trackInfoView;

    // Used to preserve scroll view position in the track info dialog box
    int trackInfoScrollY;

    // True if the refresh progress should start once the refresh menu item is available
    private boolean startProgressWhenReady;

    // Easier to do this instead of repeatedly getting the title from res
    private String statusText;

    // Background color of the playback controls
    private int toolbarColor;

    // Color for the playback controls
    private int accentColor = -536870913;

    // Color for the shuffle and repeat indicators
    private int secondaryColor = -536870913;

    // True if we need to show the refresh action item
    private boolean needRefreshAction;

    // Menu item for the refresh button - saved to start and stop refresh animation
    private MenuItem refreshMenuItem;

    // True if the playlist is expandable
    private boolean playlistExpandable;

    // True if the first track should be played once the playlist and service are ready
    private boolean autoPlayPending;

    // Track index gleaned from start intent
    private int autoPlayTrack = -1;

    // Used to determine orientation
    private int displayRotation = -1;

    // Used to queue up permission tasks
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType and pendingTrackIndex describe one sound assignment waiting on a
     * permission answer. Both hold -1 when nothing is pending. They are set and cleared together,
     * and onActivityResult() only resumes when both differ from -1. For example, a notification
     * sound for row 4 leaves them at 2 and 4 until the request ends.
     */
    private int pendingTrackIndex = -1;

    // Index used for the share text when nothing else is available
    int trackIndex = -1;

    // Type of player
    private PlayerType playerType = PlayerType.STREAM;

    // True if activity is in the process of being recreated
    private boolean retainedInstance;

    // Media track info task
    TrackInfoTask trackInfoTask;

    // The item for which the metadata was last requested
    AudioItem pendingItem;

    // True while the track info dialog is shown
    boolean showingTrackInfo;

    // Any transient information about the track for the dialog box
    String trackInfoTitle;
    /**
     * These transient strings, together with trackInfoTitle, feed the track info dialog. They are
     * written to and read from the instance state bundle, so the dialog can be refilled after
     * recreation. onPrepareDialog() hides the heading, divider and text of any section whose
     * string is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Saved so the same invalid page doesn't have to be reloaded
    volatile String lastInvalidHtml;

    // Holds the playlist rows
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so savePlaybackState() can read the first fully visible row and
     * refreshAdapter() can scroll back to the row stored under listIndex in the activity
     * preferences.
     */
    protected LinearLayoutManager layoutManager;

    // Holds the Play button
    private ImageButton playButton;

    // Holds the Pause button
    private ImageButton pauseButton;

    // Time current
    private TextView currentTimeView;

    // Time total
    private TextView totalTimeView;

    // Title
    private TextView trackTitleView;

    // Blinker for the current time
    private boolean titleBlinkOn = false;

    // Progress indicator
    private SeekBar seekBar;

    // Handler to post work to the UI thread
    private final Handler mainHandler = new Handler();

    // This keeps the playlist
    private Playlist playlist;

    private CacheListener pendingMetadataTask;

    // Holds connection to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef yields the
            // AudioService. serviceRef.get() may give null, so the code below checks audioService
            // before each use, and refreshPlaybackUi() falls back to the idle display.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist reconciliation below. If the service
            // is already paused on this playlist, the current time starts blinking, matching the
            // Paused handling in AudioServiceReceiver.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkCurrentTime();
            }
            // Reconciles the activity playlist with the service. When the service already holds a
            // non-empty playlist that matches this one, the activity adopts the service's
            // instance, so both share the current index, order and state, and the adapter is
            // switched over to it. When the service holds none or an empty one, it receives this
            // activity's playlist. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startPosition and auto play are reset whenever this screen hands the
                        // service a playlist, the same pair of steps done in playTrack() and the
                        // context menu actions.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the start intent plays only when the service is stopped, or
                // paused on another playlist, so a track already playing from this screen is not
                // restarted. For example, AutoPlayTrack 3 with the service paused on this same
                // playlist starts nothing. Both triggers are cleared either way, so the request
                // runs at most once.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1; // Pop the trigger
                    autoPlayPending = false; // Pop the trigger
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Set the shuffle and repeat indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared on disconnect. The audioService reference stays until
            // onDestroy, so later calls still reach the old object, and onStart binds again
            // because serviceBound is false.
            serviceBound = false;
        }
    };

    // Holds connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound guards both the bind in onStart and the unbind in onStop, so it becomes
            // true only here, once the connection exists. The cache file names are then passed to
            // the cache service, the shared name first and this screen's own file second.
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337450_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingMetadataTask = null;
        }
    };

    /**
     * Each tick toggles the current time view between visible and invisible; BlinkTimer decides
     * the timing. blinkCurrentTime() starts it while playback is paused, and startTitleBlink()
     * stops it and leaves the time visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // titleBlinkOn holds the visibility to apply on this tick and is then flipped, so
                // successive ticks alternate. Nothing happens until currentTimeView has been
                // looked up by setCurrentTime().
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // Periodically updates the seek bar while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the service position once, shows it on the seek bar and time label, and
            // reposts itself after 1000 ms only while the service reports playing. The loop
            // therefore ends by itself on pause or stop, and refreshPlaybackUi() starts it again.
            // A null seek bar, as after onStop, also ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 is treated as unknown: the bar receives -1 as its progress
                    // and the label shows 0:00 rather than a formatted time.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ACTIVITY DESCRIPTION FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared static ActivityHelper whether the helper is enabled for this activity,
        // passing the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337450_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Set the view
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        // "Audio" is also the category string of every Analytics event sent from this class.
        return "Audio";
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // LIFECYCLE FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView is not called in this method, so the findViewById calls below depend on
        // the layout set through setContentLayout() during super.onCreate.
        super.onCreate(savedInstanceState);

        // Set up the broadcast manager for this Activity
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setActivityTitle(R.string.Audio337450_activity_title);

        // Load the playback control area
        ViewStub playbackControls = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub. NO_ID keeps the id set inside the
        // music_controls layout. applyToolbarColors() later looks up R.id.music_controls as a
        // LinearLayout, and after inflation the stub itself is no longer in the hierarchy.
        if (playbackControls != null) {
            playbackControls.setLayoutResource(R.layout.music_controls);
            playbackControls.setInflatedId(View.NO_ID);
            View inflatedView = playbackControls.inflate();
            // If inflation yields no view, the stub is hidden so the control area takes no space.
            // Every later control lookup then returns null and is skipped by the null checks.
            if (inflatedView == null) {
                playbackControls.setVisibility(View.GONE);
            }
        }

        // Register event for play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Every control gets this activity as its click listener; onClick() tells them apart by
        // view id. A control missing from the layout is simply not wired.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Register event for pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Register events for previous track button
        ImageButton prevTrackButton = (ImageButton)findViewById(R.id.prev);
        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        // Register events for next track button
        ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        // Register events for shuffle button
        ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        // Register events for repeat button
        ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        // Recycler view for displaying the playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows change often through notifyDataSetChanged() from the receivers and the cache sync
        // task; fixed size tells RecyclerView that its own size does not depend on the adapter
        // contents.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // True if track info was being shown or fetched before the activity was recreated
        boolean restoringTrackInfo;

        // Restores the fields written by onSaveInstanceState(). The key strings must match
        // exactly, including "LastBad7Html" and "GettingTrackInfo", or the values silently come
        // back as null, false or 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restore any saved information for the track info dialog box
            lastInvalidHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info request was pending
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the default when no scroll position was saved; onSaveInstanceState() writes the
            // value only while the track info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            // The saved now-playing text is put back on the title view right away, so it survives
            // rotation before the service rebinds and refreshPlaybackUi() runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh spinner that was pending when the activity was destroyed stays pending,
            // and onCreateOptionsMenu() starts it once the refresh item exists. needRefreshAction
            // and playlistExpandable are restored so the else branch below can skip recomputing
            // them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Save the start intent
        Intent startIntent = getIntent();

        // Get the track to play from start intent
        if (startIntent != null) {
            // -1 means no track was requested. A value of 0 or more is consumed once, either in
            // onServiceConnected() or in refreshAdapter(), whichever first runs with both the
            // playlist and the service present.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // autoPlayPending starts false on each creation, so the play-first-track paths in
        // refreshAdapter() and onServiceConnected() stay idle unless it is set to true.
        autoPlayPending = false;

        // When the playlist manager is not already loading or expanding, this screen starts
        // getting its own playlist. Otherwise it waits for the manager's broadcast and shows the
        // refresh progress only if an expansion is running.
        if (!Audio337450_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable() decides from the track type and file arrays. Expandable
            // playlists arrive asynchronously from the manager, so onCreate leaves playlist null
            // for now. Other playlists are built synchronously in the else branch.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337450_track_types,
                    R.array.Audio337450_track_files);
            long loadTaskMaxAge;

            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum cache age handed to the manager is 0 when the track info dialog was
                // showing or being fetched before recreation, and 86400000 ms (24 hours)
                // otherwise. For example, rotating with the info dialog open passes 0, while a
                // normal launch accepts a saved playlist up to a day old.
                loadTaskMaxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadTaskMaxAge = 86400000L;
                }
                loadPlaylistFromCache(loadTaskMaxAge);
            } else {
                // Non-expandable playlists are built here from the four resource arrays. They get
                // the automatic load policy, the stored shuffle and repeat modes, and the class
                // name as playlist id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337450/playlist_351960_214224_337450";
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                        R.array.Audio337450_track_files,
                        R.array.Audio337450_track_titles,
                        R.array.Audio337450_track_descriptions,
                        R.array.Audio337450_track_types);
                trackExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                // refreshAdapter() also runs any pending autoplay if the service is already bound;
                // otherwise onServiceConnected() does it later.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337450_track_types,
                        R.array.Audio337450_track_files);
            }
            // While an expansion is in progress, the refresh spinner is requested. If the menu
            // item does not exist yet, startRefreshing() records the request in
            // startProgressWhenReady.
            if (Audio337450_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowMgr = (WindowManager)getSystemService(WINDOW_SERVICE);

        Display display = windowMgr.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors() to take the accent color from the toolbar theme instead of a
        // given color.
        applyThemeColors(-1);
    }

    /**
     * Apply theme colors to the playback controls.
     *
     * @param targetColor The target color for themed elements, or -1 to get the color from the
     *                    current theme.
     */
    private void applyThemeColors(int targetColor) {

        // With -1, accentColor becomes the foreground color of the theme that the toolbar_theme
        // attribute points to. If that attribute resolves to 0, accentColor keeps its previous
        // value, which is the field default on the first call.
        if (targetColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = targetColor;
        }

        // Secondary color is the same as the accent color unless the theme provides one
        secondaryColor = accentColor;
        // The secondary color is derived from the settled accentColor through the theme's inactive
        // color, so it must be computed after the branch above. Without a toolbar theme, it equals
        // accentColor.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }

        // Set the color of play and pause buttons
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, prev, next, title and both time labels use accentColor. Only the shuffle
        // and repeat indicators use secondaryColor, and updateShuffleIndicator() and
        // updateRepeatIndicator() later switch them to accentColor while a mode is active.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of current track title
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Set the color of current track time
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // Set the color of prev and next buttons
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of shuffle and repeat buttons
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the color of total track time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Applies custom colors to the playback controls.
     *
     * @param newToolbarColor The background color of the playback controls, or -1 to leave it.
     * @param targetColor The target color for themed elements.
     */
    @Override
    protected final void applyToolbarColors(int newToolbarColor, int targetColor) {

        // Set playback controls background
        if (newToolbarColor != -1) {
            // -1 leaves the background untouched. The control bar is found as a LinearLayout by
            // R.id.music_controls, which still exists after inflation because onCreate sets the
            // stub's inflated id to NO_ID.
            toolbarColor = newToolbarColor;
            LinearLayout playbackControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(toolbarColor);
            }
        }

        // The foreground colors are reapplied in every case, even when the background is left as
        // it was.
        applyThemeColors(targetColor);
    }

    private static String getEventName() {
        // Builds "audio_event" by lower-casing the activity type string.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on each start, before any binding.
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind the service that provides audio playback
        if (!serviceBound) {
            // bindingStarted prevents a second bind while the first connection is still pending,
            // for example after playTrack() has already started one. onStop clears both flags
            // after unbinding.
            if (!bindingStarted) {
                bindingStarted = true;
                // BIND_AUTO_CREATE creates the service if needed. This call does not set
                // audioService; the connection callback does that once the bind completes.
                Intent bindIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                        AudioService.class);
                bindIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound whenever it is not marked bound. cacheBound becomes true only
        // in cacheServiceConnection.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start the receivers. Must have the exact same flags as the intents sent.
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null; onStop
            // unregisters it and sets the field back to null, so one start and stop pair registers
            // each receiver once.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        // Start the setRingtone receivers. Must have the exact same flags as the intents sent.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start the playlist manager receivers. Must have the exact same flags as the intents sent.
        if (playlistManagerReceiver == null) {
            // The playlist manager actions carry the Audio337450 prefix, so this receiver only
            // hears about this screen's playlist work.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls right away. Before the service is bound, this shows the idle
        // no-track state.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists have background playlist work to resume. An EXPANDED status
        // starts expandPlaylist() and returns. A SAVED status reloads the saved file with a 24
        // hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            // If there was pending work when we were stopped, finish it now.
            PlaylistStatus playlistStatus = Audio337450_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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

        // The list position and playlist state are saved on every pause, so they persist even if
        // the process is ended while in the background.
        savePlaybackState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance() sets it while a
        // configuration change recreates the activity.
        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is handed to the manager for saving unless a save or expansion is
        // already running, so two pieces of manager work do not overlap.
        if (playlistExpandable && !Audio337450_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because its background
        // loop reads audioCacheService through the activity and checks isCancelled() on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Release the connection to prevent leaks
        if (serviceBound) {
            // Unbinding here pairs with the bind in onStart. Clearing bindingStarted lets the next
            // onStart bind again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }

        // Remove the receivers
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

        // Make sure these views will get reloaded
        trackTitleView = null;
        // With the seek bar reference null, POSITION_CHANGED broadcasts and the progress updater
        // leave the bar alone until refreshPlaybackUi() finds it again. setTrackTitle() likewise
        // looks the title view up anew.
        seekBar = null;

        // Removes any refresh spinner and clears the deferred start flag, so no spinner is pending
        // while stopped.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled and pendingItem cleared, so a late result has no pending
        // request left to complete.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        if (audioService != null) {
            audioService = null;
        }

        // Stops the blinker so its ticks no longer change currentTimeView after the activity is
        // gone.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when a metadata fetch is pending. onCreate treats its
        // presence as a track info request to resume, and it also sets the cache age to 0 on that
        // path.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastInvalidHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is shown. Otherwise no
        // TrackInfoScrollY is written, and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // PlaylistManager MANAGEMENT FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    // Start the service that expands the playlist.
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337450_PlaylistManager.class);

        // The manager first gets a playlist built from an expander with only path, load policy,
        // modes and id set, and no tracks added. It then expands the track resources passed as
        // extras. SAVE_AFTER_EXPANDING asks it to also write the result to
        // Audio337450_playlist.json.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337450/playlist_351960_214224_337450";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337450_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass info needed to expand playlist
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337450_track_files);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337450_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337450_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337450_track_types);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337450_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The result arrives later as a PLAYLIST_EXPANDED or ERROR broadcast.
        // PlaylistManagerReceiver ends the spinner started below in either case, except for errors
        // other than expansion errors.
        startService(playlistIntent);

        startRefreshing();
    }

    /**
     * Gives the playlist to the adapter, restores the list position and starts any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter. Later calls hand the new playlist to the existing
        // adapter, which keeps the same adapter object attached.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio337450));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved by savePlaybackState(), or to row 0 when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay only runs when both the playlist and the service exist. Otherwise the triggers
        // stay set, and onServiceConnected() handles them after binding.
        if ((playlist != null) && (audioService != null)) {
            // An explicit index plays only when the service is stopped, or paused on a different
            // playlist. For example, with autoPlayTrack 2 and the service playing another
            // playlist, nothing starts, but the trigger is still cleared.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1; // Pop the trigger
            } else {
                // Without an explicit index, only a pending autoplay continues. Track 0 then plays
                // under the same rule of stopped, or paused on another playlist.
                if (!autoPlayPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false; // Pop the trigger
        }
    }

    @Override
    public final void onItemClick(int itemIndex) {

        // Negative indexes are ignored, so no play request or analytics event is sent for them.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);
        getEventName();
        getString(R.string.Audio337450_activity_title);
        Analytics.trackEvent(
                "Audio",
                "Play",
                "Audio337450"
        );
    }

    /**
     * Starts playing the track at itemIndex.
     *
     * @param itemIndex The item index to play.
     */
    private void playTrack(int itemIndex) {
        // The playlist's current index moves even if nothing ends up playing, for example while
        // the service is not bound yet. The row then shows as current without playback.
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is fetched from the adapter only to confirm the index resolves; an index the
        // adapter cannot resolve sends no play request.
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem != null && audioService != null) {
            // The service receives this playlist before the play intent, so TRACK_INDEX is read
            // against this playlist's order.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            // Start the service to play the track at the requested index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Null trackTitleView so it will refresh itself
            trackTitleView = null;
            // If the service is not marked bound, the same intent is used to bind again, and the
            // UI refresh waits for onServiceConnected().
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Get the SharedPreferences file for the player.
     *
     * @return The SharedPreferences.
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, separate from getPreferences(0), that stores REPEAT_MODE and
        // PLAYLIST_MODE. The list position and playback state go to getPreferences(0) instead.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", 0);
    }

    /**
     * Sets a new repeat mode.
     *
     * @param newRepeatMode The new repeat mode.
     * @param toastText Text to show in a toast, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        // The repeat mode goes to the service, the activity playlist, the indicator and the
        // preferences, in that order. getRepeatMode() reads the preferences first, so that write
        // decides what later calls return.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        // Update the repeat mode indicator.
        updateRepeatIndicator(newRepeatMode);
        // Remember the repeat mode; the getter reads it from here.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the indicator button passes the message
        // that describes the new mode.
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets a new shuffle mode.
     *
     * @param newShuffleMode The new shuffle mode.
     * @param toastText Text to show in a toast, or null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Switching to SHUFFLE reshuffles the activity playlist. Switching to SEQUENTIAL only
            // changes the mode field here and leaves order handling to Playlist.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        // When the service playlist already has the activity playlist's order, as when both fields
        // hold one shared instance after onServiceConnected(), it is not shuffled a second time. A
        // separate service playlist is shuffled on its own.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newShuffleMode;
            // Shuffle the service playlist unless it already has the same order
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && ((playlist == null) || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        // Update the shuffle mode indicator.
        updateShuffleIndicator(newShuffleMode);
        // Remember the shuffle mode; the getter reads it from here.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Gets the stored repeat mode from SharedPreferences, else from the playlist, else from the
     * service, else the default.
     *
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode newRepeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf() throws IllegalArgumentException if the stored string names no RepeatMode
            // constant. With preferences available and OFF as the default, a value is always found
            // here, so the fallbacks below run only when getPlayerPreferences() returns null.
            newRepeatMode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        // Without preferences, the fallback order is the activity playlist, then the service, then
        // OFF.
        if (newRepeatMode == null) {
            if (playlist != null) {
                newRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                newRepeatMode = audioService.getRepeatMode();
            } else {
                newRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return newRepeatMode;
    }

    /**
     * Gets the stored shuffle mode from SharedPreferences, else from the playlist, else from the
     * service, else the default.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode newShuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null) {
            String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same lookup as getRepeatMode(). The stored PLAYLIST_MODE, defaulting to SEQUENTIAL,
            // is used whenever preferences are available. The playlist and service are consulted
            // only without them, and an unknown stored name throws.
            newShuffleMode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (newShuffleMode == null) {
            if (playlist != null) {
                newShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                newShuffleMode = audioService.getShuffleMode();
            } else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return newShuffleMode;
    }

    /**
     * Saves the list position and the playlist state to the activity preferences.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, with NO_POSITION (for example, an empty list) mapped
        // to 0. When a playlist exists, it also stores the playlist's player state and current
        // index. Nothing at all is saved while layoutManager is null.
        int firstCompletelyVisibleIndex = 0;
        if (layoutManager != null) {
            firstCompletelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleIndex == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        // currentTrack is the playlist's current index, -1 when no track is
                        // current.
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

        // When visible, share is forced into the action bar with its icon; otherwise it is removed
        // from the menu entirely.
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in refreshMenuItem so startRefreshing() and stopRefreshing()
        // can set its action view. If a spinner was requested before the menu existed, it starts
        // now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            // Remove the refresh item
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                item = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // menuId starts as repeat_mode_off, so OFF and any unlisted mode check the off
                // item.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // This item only shows the no-current-track message and reports the selection as
            // handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Manually refresh the audio list
            case R.id.refresh:
                // The list position is saved before expanding, so refreshAdapter() can scroll back
                // to it when the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio337450_activity_title);
                Analytics.trackEvent(
                        "Audio",
                        "Refresh",
                        "Audio337450"
                );
                Analytics.trackEvent(
                        "Audio",
                        "Refresh",
                        null
                );
                result = true;
                break;

            // Set the repeat mode
            case R.id.repeat_mode_all:
                // Repeat changes need a loaded playlist. Without one, result stays false and the
                // base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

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

            case R.id.share:
                String textToShare = "";
                // Share text is chosen in order. First comes the service's now-playing text with
                // the remote URI appended. Next, the current item of the activity playlist. Last,
                // a label built from trackIndex. For example, a service title with a remote
                // current item gives listening_to formatted with that title, then a space and the
                // URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string counts as no title, so only
                    // the URI is shared for a remote item.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = getShareText(playlist.getCurrentItem());
                }
                // trackIndex is passed unchanged to LabelFormatter.getLabel() for the fallback
                // label.
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                }
                // Share it
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sharingIntent);
                result = true;
                break;

            // Set the shuffle mode
            case R.id.shuffle_mode_off:
                // Shuffle selections leave result false, so the base class also receives the item
                // after the mode has changed.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop needs the bound service, but the item counts as handled even without it.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Used to determine if the service is playing this activity's playlist.
     *
     * @return True if this playlist is playing.
     */
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise matches() decides whether the service's
        // playlist is this screen's. The controls, the seek bar listener and AudioServiceReceiver
        // all depend on this check, so they stay idle while another screen's playlist plays.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    // Builds the context menu for a playlist row.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id) {
        // Group ids encode the action, and item ids carry the playlist index;
        // onContextItemSelected() switches on the group. Track info is offered only when the item
        // exists, and the ringtone entry also requires telephony.
        if (playlist != null && playlist.isValidIndex(id)) {

            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is track info. Groups 1, 2, 3 and 4 below are ringtone, notification
                // sound, alarm sound and share.
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // An item id of -1 carries no playlist index, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;

        switch (item.getGroupId()) {
            // Track info
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(), because onPrepareDialog()
                        // reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Set as ringtone
            case 1:
                if (ringtoneEnabled) {
                    // Writing a system sound may need the write-settings grant on API 23 and
                    // later. With the grant, only the storage permission is checked next. Without
                    // it, the settings screen is requested and onActivityResult() continues the
                    // request.
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_RINGTONE_PERMISSIONS, id);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_RINGTONE_PERMISSIONS, id);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_NOTIFICATION_PERMISSIONS, id);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_NOTIFICATION_PERMISSIONS, id);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(REQUEST_ALARM_PERMISSIONS, id);
                    } else {
                        setSoundWithSettingsPermission(REQUEST_ALARM_PERMISSIONS, id);
                    }
                }
                break;

            // Share
            case 4:
                // Sharing needs both the playlist and the item; each missing piece shows its own
                // error toast instead of opening the share sheet.
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String textToShare = getShareText(audioItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Download-and-play skips live streams and items that cannot be downloaded. A
                    // PendingIntent to AudioService is built carrying the track index, playlist
                    // id, manager action prefix, title, and a nested PendingIntent that loads the
                    // saved playlist file. It is then handed to the cache.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, an existing PendingIntent that has the same request code and an
                        // equal intent would be returned with its old extras, so distinct codes
                        // keep each request's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337450_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio337450_PlaylistManager.createLoadIntent(this,
                                "Audio337450_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playAudioAction = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playAudioAction != null) {
                            // The bound cache service is used when available. Otherwise a
                            // started-service DOWNLOAD intent carries the same URI, autoplay flag
                            // and play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playAudioAction);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                        playAudioAction);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio337450_activity_title);
                            Analytics.trackEvent(
                                    "Audio",
                                    "Play",
                                    "Audio337450"
                            );
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same fallback as download-and-play, but with AUTOPLAY false and no play
                        // intent.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback for this
                // action.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play
            case 14:
                // Groups 14 and 15 both play the track and log the same event as a row click.
                playTrack(id);
                getEventName();
                getString(R.string.Audio337450_activity_title);
                Analytics.trackEvent(
                        "Audio",
                        "Play",
                        "Audio337450"
                );
                break;

            // Play
            case 15:
                playTrack(id);
                getEventName();
                getString(R.string.Audio337450_activity_title);
                Analytics.trackEvent(
                        "Audio",
                        "Play",
                        "Audio337450"
                );
                break;

            // Pause
            case 16:
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so choosing them on another row does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restart from the beginning
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean refreshList = false;
                    // For the current track, the service seeks to 0, and the cached progress for
                    // the row's URI is reset when the cache service is bound. For any other row,
                    // only that cached progress is reset. The list is redrawn only if something
                    // changed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete the cached file
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the base class. Every handled group returns true, even when
                // its checks let nothing happen.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setSoundWithStoragePermission(int permissionId, int itemIndex) {
        // The request is recorded before asking, because the answer arrives later in
        // onRequestPermissionsResult(), which reads pendingTrackIndex.
        pendingPermissionType = permissionId;
        pendingTrackIndex = itemIndex;
        // Make sure we have permission before continuing
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After an earlier refusal, an explanation dialog comes first. OK sends the system
                // request, and Cancel or dismissing clears the pending request. Without an
                // explanation, the request goes out at once. Either way the permission id is the
                // request code, for example 2 for a notification sound.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermissionType is checked in onRequestPermissionsResult()
                                ActivityCompat.requestPermissions(Audio337450.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionId);
            return;
        }
        // Permission has already been granted
        switch (permissionId) {
            // The permission is already granted: the sound is set at once for the recorded row,
            // and the pending state is cleared after the switch.
            case REQUEST_RINGTONE_PERMISSIONS:
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_PERMISSIONS:
                setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons; the callers tell them apart by the which
        // argument. Dismissing without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // An empty result array means the request was interrupted, so only a grant of the first
        // permission proceeds. The pending state is cleared for every request code, including ones
        // passed to the base class.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private void setSoundWithSettingsPermission(final int permissionId, int itemIndex) {
        pendingPermissionType = permissionId;
        pendingTrackIndex = itemIndex;
        // OK opens the system write-settings screen for this package, and the pending state is
        // kept so onActivityResult() can continue through setSoundWithStoragePermission(). Cancel,
        // other buttons and dismissal clear it.
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;

                    case DialogInterface.BUTTON_POSITIVE:
                        // This intent carries the package name as data and is started for a
                        // result, so onActivityResult() can resume the request.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, CHANGE_SETTINGS_PERMISSION);
                        return;

                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so true is returned without
        // asking.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Shows the track info dialog with the given stream metadata.
     *
     * @param audioItem The item the info is for.
     * @param streamMetadata The metadata of the stream, or StreamMetadata.empty().
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        // The request fields are cleared at once, and the dialog work is posted to mainHandler,
        // whose Handler was created with the activity on the UI thread.
        trackInfoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // creates a fresh one and onPrepareDialog() starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // StreamMetadata.empty() is compared by identity and means no stream data.
                    // Then only the item's title and description are shown, and the stream section
                    // stays empty.
                    if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
                        String str = System.getProperty("line.separator");

                        // A stream song title is appended after a blank line. For example, an item
                        // titled "Live" with song "Hymn A" becomes "Live", two line separators,
                        // then "Hymn A".
                        if (streamMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + str + str + streamMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream section lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line. A status of 0 counts
                        // as offline.
                        trackInfoShoutcast = (streamMetadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + str
                                + getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + str
                                + getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + str
                                + getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + str
                                + getString(R.string.metadata_bitrate, streamMetadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog() hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new track info dialog opens scrolled to the top; only a restored dialog
                    // reuses a saved position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label is "Valid" when the item URI differs from
                    // lastInvalidHtml, and "Invalid" when it matches or is null.
                    if (isNewTrackInfoUrl(audioItem.uri)) {
                        Analytics.trackEvent(
                                "Audio",
                                "Show Track Info",
                                "Valid 7.html"
                        );
                        return;
                    }
                    Analytics.trackEvent(
                            "Audio",
                            "Show Track Info",
                            "Invalid 7.html"
                    );
                }
            });
        }
    }

    private boolean isNewTrackInfoUrl(final String urlStr) {
        // A null URL counts as not new, so it is never fetched as a live stream.
        return (urlStr != null && !urlStr.equals(lastInvalidHtml));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, so onPrepareDialog() can fill it and
                // onSaveInstanceState() can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear showingTrackInfo, so a closed dialog is
                                // not restored after recreation.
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

            // Media track info is being fetched
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog so it is
                        // recreated on the next request. Without a running task, nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        switch (id) {

            case DIALOG_TRACK_INFO:
                // Each section is shown or hidden from its trackInfo string. A null or empty
                // string hides the heading, divider and text of that section, and an empty title
                // shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if( artistView != null ) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if( artistView != null ) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout. It sits in the
                            // description branch, so without a description the saved position is
                            // not applied.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the scroll position once the layout is done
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
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // The fetch starts here, so it runs each time the progress dialog is prepared.
                // removeDialog() in showTrackInfo() and in the cancel listener ensures a fresh
                // prepare per request.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams get their info from the stream server
                    if (audioItem.type.isLiveStream()) {
                        // Live streams query their URI for stream metadata unless it equals
                        // lastInvalidHtml. In that case, the dialog opens at once with empty
                        // metadata.
                        if (isNewTrackInfoUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio337450MetadataTaskCallback listener = new Audio337450MetadataTaskCallback(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] {audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }
                    // Non-stream items use a metadata listener that reports back for this item;
                    // pendingItem stays set until showTrackInfo() or an error clears it.
                    pendingItem = audioItem;
                    Audio337450MetadataListener listener = new Audio337450MetadataListener(this, audioItem);
                    // Assets are opened from the app assets, prefixed with the playlist folder
                    // when one is set. For example, folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3", while an empty or missing folder uses the uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = audioItem.uri;
                            String fileFolder = playlist != null ? playlist.folder : null;
                            String path = fileFolder != null && !"".equals(fileFolder)
                                    ? fileFolder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                            return;
                        } catch (IOException ex) {
                            // An asset that cannot be opened clears the request state and posts an
                            // error runnable to the main thread.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio337450AssetErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched from its URI by RemoteFetchTask, which reports to
                    // the same listener.
                    RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] {audioItem.uri});
                    return;
                }
                // Reached when no pending item exists; an error runnable is posted and an
                // analytics error event recorded.
                if (mainHandler != null) {
                    mainHandler.post(new Audio337450InfoErrorRunnable(this));
                }
                Analytics.trackEvent(
                        "Audio",
                        "Show Track Info",
                        "Error (AudioItem null)"
                );
                break;

            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            // Back from the write-settings screen. If the grant now exists, the pending request
            // continues with the storage permission check; otherwise it is dropped. resultCode is
            // not consulted, because the grant is checked directly.
            case CHANGE_SETTINGS_PERMISSION: // The user is returning from the change settings UI
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setSoundWithStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // MENU-RELATED FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns true if the device has telephony.
     *
     * @return true if the device has telephony. False if this is a Wifi-only device.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE marks a
        // device without a phone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void setSoundFromItem(int itemIndex, int type) {
        // Requires mounted external storage, a playlist, a valid index and an item that is not a
        // live stream; each failure shows its own toast. The work itself is done by
        // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Cannot set a ringtone on a Wifi-only device
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // Notification and alarm sounds are allowed without telephony; only
                            // ringtones are refused on such devices.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        String result;
        // Maps the RingtoneManager type to its display name for the error toasts.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return result;
    }

    private String getShareText(AudioItem item) {
        String textToShare = "";
        if (item != null) {
            String title = item.title;
            // With a title, album, artist and year are appended in parentheses, with only the
            // parts present, comma separated. For example, title "John 3", album "Gospels" and
            // artist "Reader" give "John 3 (Gospels, Reader)".
            if (title != null && title.length() > 0) {
                // Append album, artist and year in parentheses if any are available
                String albumText = item.album;
                String artistText = item.artist;
                String yearText = item.year;
                boolean hasAlbumText = (albumText != null && albumText.length() > 0);
                boolean hasArtistText = (artistText != null && artistText.length() > 0);
                boolean hasYearText = (yearText != null && yearText.length() > 0);
                if (hasAlbumText || hasArtistText || hasYearText) {
                    String textExt = title + " (";
                    boolean hasPrev = false;
                    if (hasAlbumText) {
                        textExt += albumText;
                        hasPrev = true;
                    }
                    if (hasArtistText) {
                        if (hasPrev) {
                            textExt += ", ";
                        }
                        textExt += artistText;
                        hasPrev = true;
                    }
                    if (hasYearText) {
                        if (hasPrev) {
                            textExt += ", ";
                        }
                        textExt += yearText;
                    }
                    title = textExt + ")";
                }

                // List the URL where the item has one
                if (item.isRemote()) {
                    // Remote items get their URI appended after a space; local items share only
                    // the title.
                    textToShare = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    textToShare = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                textToShare = item.uri;
            }
        }

        return getString(R.string.listening_to, textToShare);
    }

    /**
     * Handle the view short clicks.
     *
     * @param view The view clicked.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play hands the playlist to the service and asks for its current index, or 0
                // without a playlist. Nothing happens until the service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio337450_activity_title);
                    Analytics.trackEvent(
                            "Audio",
                            "Play",
                            "Audio337450"
                    );
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, prev and next go to the service. Otherwise
                // only the activity playlist's current index moves and the list redraws, with no
                // playback started.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Force the adapter to update so the new current track will show properly
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Force the adapter to update so the new current track will show properly
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle between sequential and shuffle
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The toast text reports the mode that has just been set.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through off, one track and all tracks
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles from off to one track, then to all tracks, and back to off.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private void startRefreshing() {
        // Shows the spinner as the refresh item's action view. Before the menu exists, it sets
        // startProgressWhenReady so onCreateOptionsMenu() starts the spinner.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        startProgressWhenReady = true;
    }

    private void stopRefreshing() {
        // Clearing the action view restores the plain refresh icon; the deferred flag is cleared
        // as well.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call, because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while another playlist plays, the controls show an idle state:
            // disabled bar, play button, 0:00 times and the no_track title.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and leaves the current time visible.
                startTitleBlink();
                // Force the adapter to update so the new current track will show properly
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the view was reset, no text was set, or it
                    // shows no_track. A track title or error text set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // The position and duration are formatted by TimeFormatter, and -1 shows as
                    // 0:00.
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
                    // The once-a-second progress loop starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each refresh. User drags seek the service
                // only for this playlist, but the time label follows the thumb in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar changedSeekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar changedSeekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar changedSeekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylistFromCache(long maxAgeMilliSeconds) {
        // Asks the manager to load the saved playlist file, if it is no older than the given age.
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead.
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.LOAD",
                null, this, Audio337450_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337450_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSeconds);
        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.action.SAVE",
                null, this, Audio337450_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337450_playlist.json");
        // The playlist reaches the manager through its static current playlist, not through the
        // intent, so it is set before the SAVE command is sent.
        Audio337450_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Update play and pause buttons
     *
     * @param isPlaying True if music is playing, False if stopped.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only while playing this playlist; in every other case play shows. When both
        // buttons exist, exactly one is visible.
        final boolean updatePlayPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (updatePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (updatePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    imgButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imgView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (repeatMode) {
                case OFF:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    // Repeating a single track shows a different icon
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imgView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast object is created lazily and reused, with only its text replaced on later
            // calls.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Set total time text view.
     *
     * @param timeText The total time.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Set the current time text view.
     *
     * @param timeText The current time.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Show the current track title.
     *
     * @param newTrackTitle The new track title text.
     */
    private void setTrackTitle(String newTrackTitle) {
        // statusText is stored even when the view is missing, so it is saved with the instance
        // state and compared against no_track elsewhere.
        statusText = newTrackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTrackTitle);
        }
    }

    private void startTitleBlink() {
        // Stops the blinker and makes the current time visible. Nothing happens until
        // currentTimeView has been looked up.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the cached file for the given name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // Needs the bound cache service to turn a cache file name into a path; without it, or with
        // a null or empty name, false is returned.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void resetSeekBar() {
        // Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
        // label.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // Makes the current time blink while paused
    private void blinkCurrentTime() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its current track where possible. If
        // the service playlist matches neither the activity playlist nor the new one, the method
        // returns, and the service keeps its own. When it matches only the new one, the new
        // playlist's current index is set to the track being played.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // In the index search, the service's own index is trusted only while it still
                // points at the item being played. Otherwise the item is looked up in the new
                // list, first by item and then by URI. For example, a played item at index 5 in
                // the old list and index 7 in the new list makes index 7 current.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Now sync the service state
                newPlaylist.playerState = audioService.getState();
            }
            // After the new playlist takes the service's playback state, it replaces the service's
            // playlist. With no service playlist at all, it is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

/////////////////////////////////////////////////////////////////////////////////////////////////
// INNER CLASSES
/////////////////////////////////////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the two SetRingtoneService actions; neither leads to any UI change here.
            String action = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // PLAYLIST_LOADED: the manager's playlist is adopted with the stored modes, reconciled
            // with the service, given to the adapter, and sent back to the manager to save.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only if it has no other playlist
                boolean syncAndPlay = true;
                // syncAndPlay is computed before the playlist field changes, so it compares the
                // service with the previous playlist. It is false when there is no service, or
                // when the service holds a different playlist.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    syncAndPlay = false;
                }

                // The loaded playlist gets the stored repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A null playlist from the manager leaves the screen unchanged.
                Playlist newPlaylist = Audio337450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist() runs before refreshAdapter(), so any pending autoplay
                    // there already sees the service holding this playlist.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    savePlaylist();

                    if (syncAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the UI refresh, the time starts blinking if the service is paused on
                    // this playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinkCurrentTime();
                    }
                }
                return;
            }
            // No saved playlist is available, so it is expanded from the resources instead.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // PLAYLIST_EXPANDED mirrors the loaded case, but does not send the playlist for
            // saving. The spinner ends even when no playlist came back.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Hand the new playlist to the service only if it has no other playlist
                boolean syncAndPlay = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    syncAndPlay = false;
                }

                // The expanded playlist gets the stored repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio337450_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (syncAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops after any expansion result, successful or not.
                stopRefreshing();
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337450.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only expansion errors stop the spinner; saving and loading errors return without
                // any change. A missing status extra is ignored.
                String playlistWorkflowStatusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (playlistWorkflowStatusString != null) {
                    // valueOf() throws IllegalArgumentException on a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistWorkflowStatusString);
                    switch (status) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Service broadcasts are ignored unless the service plays this screen's playlist. This
            // check comes before the action is examined, so another screen's playback never
            // changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // Each playback state sets the buttons, title and time; afterwards the rows redraw so
            // their icons match.
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state
                String stateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant. A missing extra makes
                // valueOf() throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the pause button and the new title, stops any blinking, and
                    // zeroes the time and bar.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the bar and time, shows play, and clears the title to an
                    // empty string unless it already shows no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the whole UI, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        break;

                    // Paused shows play and blinks the current time until playback resumes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkCurrentTime();
                        break;

                    default:
                        break;
                }
                // Force the adapter to update so the icons and rows will be correct
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows redraw after every state change, so their state icons follow the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int time = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTime(TimeFormatter.format(time));
                }
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped blanks the title, unless the title already shows no_track.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // Error text replaces the title. refreshPlaybackUi() keeps it unless the title
                // view was reset.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Brings the cache states of the playlist items in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this field, so it must point at a
         * live activity before the task runs.
         */
        Audio337450 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only when a cache flag or state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The cache-enabled setting decides whether files on storage count as cached. The
                // auto-download setting decides whether queued items start downloading.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a bound player, the current item is known only if it plays this
                    // playlist; otherwise AudioItem.empty() is used, so no row counts as current.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            // For items the cache service knows: a cached flag with caching off,
                            // or with no file, is cleared. A DOWNLOADED state becomes the cached
                            // flag when the file exists, and is reset to NONE otherwise.
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued, downloadable, non-stream items start downloading when
                                // auto download is on. Rows left PLAYING or STREAMING that are no
                                // longer current become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. While stopped, the continue
                            // leaves it unchanged and does not mark a change.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and DOWNLOADED checks run. Play
                    // states are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.audioCacheService.isReady(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed to fit AsyncTask's Object result; onPostExecute() unboxes it to decide on a
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
