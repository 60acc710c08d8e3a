/*
 * An Android activity that lists an audio playlist in a RecyclerView and controls playback through
 * a bound AudioService, a bound AudioCacheService and a playlist manager service. onCreate either
 * builds the playlist from resource arrays or asks the manager to load one. onStart binds the two
 * services and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The player connection, refreshPlaylistView and PlaylistManagerReceiver each
 * reconcile the activity's playlist with the service's and use up any pending autoplay request.
 * Context menu groups lead to ringtone setting (after write-settings and storage permission
 * steps), sharing, download, playback and track-info dialogs, while shuffle and repeat choices are
 * persisted in shared preferences.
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
 * Acts as the click listener for the transport and mode buttons, and as the adapter's row-click
 * and context-menu callback. onClick, onItemClick and onCreateItemContextMenu therefore all arrive
 * in this class.
 */
public class Audio337448 extends AndromoActivity
	implements View.OnClickListener,
		PlaylistAdapter.ContextMenuListener,
		PlaylistAdapter.ItemClickListener
{
    /**
     * Static, so one helper is shared by every instance of the activity. In this class it is
     * consulted only by isHelperEnabled, with the argument "none".
     */
    private static AndromoActivity.ActivityHelper dialogHelper =
            new AndromoActivity.ActivityHelper();

    /**
     * Name of this activity's own cache record file. On connect, the cache service is first
     * switched to "audio_cache.dat", and then this file is merged into it.
     */
    private static final String CACHE_FILENAME = "Audio337448_cache.dat";

    /**
     * Key in the activity's private preferences (getPreferences). It holds the first fully visible
     * row: savePlaylistState writes it and refreshPlaylistView scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Shuffle and repeat modes are stored under these two keys as enum names in the named file
     * from getPlayerPreferences. getShuffleMode and getRepeatMode parse them back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by savePlaylistState next to LIST_INDEX, from the playlist's playerState name and
     * its current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys under which onSaveInstanceState stores the track-info dialog and status state,
     * so that onCreate can rebuild it after recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle key for lastInvalidPage, the uri that isNewHtml compares against.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Ids for the managed dialogs used with showDialog, onCreateDialog and onPrepareDialog.
     * TRACK_INFO_DIALOG shows the details, and GET_TRACK_INFO_DIALOG is the progress dialog that
     * starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    // Context menu groups; they also serve as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen. It is checked in onActivityResult and
     * lies outside the menu group values 1 to 19 that serve as permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean resumeOnStart = true;

    /**
     * Background colour for the music controls, taken from applyToolbarColors when its base colour
     * is not -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is compared with the
     * no_track string to decide whether to refresh or blank the title, and is saved in the bundle.
     */
    private String statusText;

    /**
     * Obtained from the binder in playerConnection and checked for null before most uses. onStop
     * unbinds without clearing it; only onDestroy sets it to null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set by cacheConnection when the service connects, and cleared together with cacheService in
     * onStop. Callers fall back to starting the cache service with an intent when it is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a sync in progress stops when the activity leaves the
     * foreground.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated when onCreateDialog builds TRACK_INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Dialog contents set by loadTrackInfo and round-tripped through the bundle, so a showing
     * dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is parcelled under GETTING_TRACK_INFO, so onCreate
     * knows a fetch was in flight and loads the playlist with a maximum age of 0. loadTrackInfo, a
     * cancel, or onDestroy clears it.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info fetch. Cancelling the progress dialog or onDestroy cancels it and sets it to
     * null.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A uri equal to this value skips the metadata fetch in onPrepareDialog and shows empty stream
     * info. Declared volatile, so a write from any thread is seen by the next read.
     */
    volatile String lastInvalidPage;

    /**
     * True when the resource arrays call for expansion. The playlist then comes from the manager
     * service, is saved in onStop and reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. The connection callback and refreshPlaylistView play track 0 when it is
     * set and then clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Looked up in onCreate and used without a null check by playTrack, onClick, the receivers and
     * updatePlaybackUi, so the layout must contain R.id.recycler.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, or null when onCreateOptionsMenu removed it or the menu is not built yet.
     * startRefreshAnimation and stopRefreshAnimation act on it only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem was still null. onCreateOptionsMenu starts
     * the spinner once the item exists, and the flag is saved in the bundle across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved in the bundle.
     */
    private boolean refreshNeeded;

    /**
     * True while the track-info dialog should be showing. The dialog's OK button and cancel
     * listener clear it, so a dismissed dialog is not refilled after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener playbackListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to LabelFormatter.getLabel to build the share text when no item label is available.
     */
    int currentIndex = -1;
    /**
     * These two fields hold the ringtone kind (a menu group value) and the track position that are
     * waiting on a permission; -1 means nothing is pending. Every outcome path resets both fields
     * to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created on first use and reused, so each new status updates the same toast.
     */
    private Toast statusToast = null;

    /**
     * Starting colours, overwritten by applyThemeColors, which onCreate calls as its last step.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBinding stops a second bindService while one is in flight. It stays true after
     * connecting until onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches. They decide which entries onCreateItemContextMenu adds and whether a
     * selected ringtone, notification, alarm or share entry does anything.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Flipped on every blink tick, so successive ticks alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created when the activity is constructed on the main thread. Posted runnables therefore run
     * on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. The connection
     * callback or refreshPlaylistView uses it and resets it to -1, whether or not the track was
     * played.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Reconciles the two playlists when the service connects. If the service holds a non-empty
     * playlist that matches this one, the activity adopts the service's instance and rebinds the
     * adapter to it. If the service has no playlist or an empty one, this playlist is handed to
     * it. A non-empty service playlist that does not match is left alone. Autoplay requests are
     * handled afterwards, and the mode indicators are refreshed either way.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
        	// The service reference comes from the binder's serviceRef holder. The checks below
        	// allow for a null result.
        	audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // Restores the blinking time display when the service is already paused on this
            // playlist.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's instance makes the list, the current index and the
                    // player state shared objects from here on.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // This pair of steps (start position 0, autoplay off) accompanies each
                        // handover or adoption of a playlist in this class.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is rebound to the adopted instance so that rows reflect the
                        // service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

            	// Example: the activity is launched with AutoPlayTrack 3 while the service is
            	// paused on this same playlist. isSamePlaylist is true, so nothing plays, and the
            	// index is still reset to -1.
            	if (autoPlayTrackIndex >= 0)
            	{
            		// After the branch above, the service usually holds this playlist or a
            		// matching one. Then only a stopped service makes the requested track play.
            		boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            		if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
            		{
            			playTrack(autoPlayTrackIndex);
            		}
            		autoPlayTrackIndex = -1;
                    autoPlayPending = false;
            	}
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs even when no playlist exists yet; the modes then come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is switched to the shared "audio_cache.dat" before this
     * activity's own record file is merged in.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Drops the listener along with the flag, so nothing keeps referring to a disconnected
            // service.
            playbackListener = null;
        }
    };

    /**
     * Blinks the current-time view while playback is paused. startTimeBlink and stopTimeBlink
     * drive the timer, and stopTimeBlink leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView == null) return;

                // The visibility follows the flag before it flips, so the first tick shows the
                // view if blinkVisible was true.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        });

    /**
     * Updates the seek bar and time label from the service, then reposts itself after 1000 ms for
     * as long as the service reports playing. It stops by itself when playback ends or seekBar is
     * null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) return;

            if (seekBar != null)
            {
                // getPosition returns -1 when no position is known. The label then shows 0:00, and
                // ProgressBar clamps the -1 progress to 0.
                int currentTime = audioService.getPosition();

                if (currentTime != -1)
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                }
                else
                {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Passes "none" to the shared helper to decide whether the base class enables its helper.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return dialogHelper.isEnabled(this, "none");
    }

    /**
     * Class names read from the R.array.activity_000_classes resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio337448_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls stub, wires the click listeners, and restores dialog and status state
     * from the bundle. It then either asks the playlist manager for an expandable list or builds
     * the playlist straight from resource arrays. When the manager is already loading or
     * expanding, neither happens and the broadcast receivers pick up the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set here, because onStart registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337448_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id its own layout gives it instead of
            // taking one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the view's own
        // size, which avoids a full relayout on each change.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

        Intent intent = null;
        boolean gettingTrackInfo = false;

        // Restores the dialog and status state saved by onSaveInstanceState. Missing keys give
        // false, null or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastInvalidPage = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A parcelled pending item means an info fetch was in progress. That changes the
            // playlist load below to accept no cached copy.
            if (pendingAudioItem != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // A restored status is put back into the title view at once, before the service
            // reconnects.
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        intent = getIntent();

        if (intent != null)
        {
            // -1 means no explicit autoplay track. The connection callback and refreshPlaylistView
            // decide later whether the track actually plays.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay without an index is turned off on every creation; only an explicit
        // AutoPlayTrack index can start playback automatically.
        autoPlayPending = false;

        // When the manager is idle, the playlist is either requested from it or built locally.
        // When it is busy, its later broadcast delivers the list.
        if (!Audio337448_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                    this,
					R.array.Audio337448_track_types,
					R.array.Audio337448_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 0 when a track-info dialog was showing or being fetched, and
                // otherwise 24*60*60*1000 = 86,400,000 ms, one day. The manager answers with a
                // LOADED or NOT_LOADED broadcast; NOT_LOADED triggers expandPlaylist.
                requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // For a non-expandable list, the tracks come straight from the four resource
                // arrays, and the persisted shuffle and repeat modes are applied before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337448/playlist_351960_214224_337448";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        R.array.Audio337448_track_files,
                        R.array.Audio337448_track_titles,
                        R.array.Audio337448_track_descriptions,
                        R.array.Audio337448_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The playlist id is the activity's class name. expandPlaylist uses the same id
                // for the shell it hands to the manager.
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation, the bundle's playlistExpandable and refreshNeeded values are kept. On
            // a fresh start, they are recomputed from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
					R.array.Audio337448_track_types,
					R.array.Audio337448_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Shows the spinner when an expansion is already running, or defers it until the menu
            // exists.
            if (Audio337448_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Routes the volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Records the display rotation when the window manager provides a display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the primary and secondary tints and applies them to the control views. -1 means the
     * primary colour is taken from the toolbar theme's foreground, and keeps its previous value
     * when the theme attribute does not resolve. Any other value is used directly. Play, pause,
     * previous, next and the time and title texts get the primary tint; the shuffle and repeat
     * indicators get the secondary tint until their mode is switched on.
     */
    private void applyThemeColors(int primaryColor)
    {
        // applyToolbarColors passes its theme argument here, so a value of -1 from it also selects
        // the theme-derived colour.
        if (primaryColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0)
            {
                this.primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }

        // The secondary colour defaults to the primary one, so it is defined even without a
        // toolbar theme.
        this.secondaryColor = this.primaryColor;

        // With a toolbar theme, the secondary tint becomes the inactive variant of the primary
        // colour.
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);

        if (playButton != null)
        {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView)findViewById(R.id.prev);

        if (prevButton != null)
        {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            // Indicators start in the inactive tint. updateShuffleIndicator and
            // updateRepeatIndicator switch them to primaryColor for active modes.
            shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(this.primaryColor);
        }
    }

    /**
     * A base colour of -1 leaves the controls background unchanged. The tints are reapplied in
     * either case.
     */
    @Override
    protected final void applyToolbarColors(int baseColor, int theme)
    {
    	// The colour is kept in controlsBackgroundColor and painted on R.id.music_controls when
    	// that view is a LinearLayout in the layout.
    	if (baseColor != -1)
    	{
    		controlsBackgroundColor = baseColor;
    		LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

    		if (musicControls != null)
    		{
    			musicControls.setBackgroundColor(controlsBackgroundColor);
    		}
    	}

        applyThemeColors(theme);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the audio service unless it is bound or a bind is in flight, binds the cache service,
     * and registers each receiver that onStop cleared. The final updatePlaybackUi draws the
     * controls from whatever service reference is still held; the connection callback updates them
     * again once bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Marks the bind as in flight so that a second onStart before the connection arrives does
        // not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            // The player type extra is the literal 0, not the playerType value read above.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // Bound with the START action. cacheConnection then switches and merges the cache
            // files.
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and sets
        // the field to null, so each start registers exactly one instance.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the seek bar, the times and the title for the current service state.
        updatePlaybackUi();
    }

    /**
     * For expandable lists only: refreshes ads, then re-runs the expansion when the manager
     * reports EXPANDED, or reloads the saved file with a one-day maximum age when it reports
     * SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

        	PlaylistStatus playlistStatus = Audio337448_PlaylistManager.getStatus(this);

        	if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
        	else if (playlistStatus == PlaylistStatus.SAVED)
        	{
                requestPlaylistLoad(24 * 60 * 60 * 1000);
        	}
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Persists the scroll position and the playlist's state each time the activity loses focus,
     * before it may be stopped or killed.
     */
    @Override
    protected void onPause()
    {
    	super.onPause();

    	savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
    	AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and stops the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy keeps this save from running alongside the
        // manager's own save or expansion.
        if (playlistExpandable && !Audio337448_PlaylistManager.isSavingOrExpanding(this))
        {
        	savePlaylist();
        }

        // Cancelled before the cache service is unbound, because the task dereferences
        // cacheService on its worker thread.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind happens only when the bound flag says a connection exists.
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these view references makes setTrackTitle and updatePlaybackUi look the views
        // up again on the next start.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner action view and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    /**
     * Cancels an info fetch, drops the service reference and stops the blink timer before the base
     * class tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        // Stopping the timer here ends its ticks, whose runnable touches currentTimeView.
        blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Marks that the instance is being carried across a configuration change. onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, status, spinner and expansion state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending. onCreate treats a missing key as no fetch in
        // progress.
        if (pendingAudioItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastInvalidPage);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a new expansion. It builds an empty playlist shell with this activity's path, modes
     * and id, makes it the manager's current playlist, and then sends the EXPAND action with the
     * four resource array ids, the playlist file name and a flag to save after expanding. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337448_PlaylistManager.class);

        // The shell carries no tracks; the manager fills them from the resource ids passed in the
        // intent extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337448/playlist_351960_214224_337448";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        // The shell is registered before the service is started, so it is already set when the
        // EXPAND intent is delivered.
        Audio337448_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337448_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337448_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337448_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337448_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337448_playlist.json");
        // Asks the manager to write the result to "Audio337448_playlist.json", the same file that
        // requestPlaylistLoad and savePlaylist name.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner at once, or defers it until the menu exists. PLAYLIST_EXPANDED or
        // ERROR_EXPANDING stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the RecyclerView, restores the saved scroll row, and then, once the
     * service is connected, acts on a pending autoplay. Without a connected service the autoplay
     * request stays pending for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null) return;

        // The adapter is created once and later only given the new playlist, which keeps the
        // RecyclerView's layout manager and scroll state.
        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337448));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scrolls to the row saved by savePlaylistState, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int listIndex = preferences.getInt(LIST_INDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Example: autoPlayPending is set and the service is playing a different list.
        // isSamePlaylist is false, but the service is neither stopped nor paused, so track 0 does
        // not play and the pending flag is cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // The requested track plays only when the service is stopped, or is paused on
                // another playlist. The index is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else
            {
                // Without an index or a pending flag, the method returns here and leaves
                // autoPlayPending untouched.
                if (!autoPlayPending) return;

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that has just been
     * removed, are ignored. Any other position starts that track and logs a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) return;

        playTrack(position);

        buildEventName();
        getString(R.string.Audio337448_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337448");
    }

    /**
     * Moves the playlist cursor to the position, hands the playlist to the service, and sends the
     * service's play action with the track index. When the adapter returns no item or the service
     * reference is null, only the cursor moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            // The cursor moves even when no play request follows, so the adapter can show the
            // selection.
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter, which holds the same playlist after
        // refreshPlaylistView.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the reference makes updatePlaybackUi treat the title as stale and fetch the
            // service's now-playing text.
            trackTitleView = null;

            // When unbound, the play intent doubles as the bind intent, and the connection
            // callback updates the UI instead of this method.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file. Unlike getPreferences, which is keyed by the activity class, it
     * holds the shuffle and repeat modes.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the local playlist, retints the indicator,
     * persists the mode name, and toasts a non-empty status.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String status)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }

    /**
     * Sets the shuffle mode on the local and service playlists and reshuffles them when switching
     * to SHUFFLE. It then retints the indicator, persists the mode name and toasts a non-empty
     * status.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String status)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when there is no local playlist or
                // hasSameOrder reports a different order. A list that already has the local order
                // is left as the local shuffle made it.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (status != null && status.length() > 0) showToast(status);
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. mode is null only when the preferences
     * object is null; then the playlist, the service, and finally OFF supply the value.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode mode = null;

        if (preferences != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // RepeatMode name.
            mode = Playlist.RepeatMode.valueOf(
                preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        // Example: with no stored value, preferences return "OFF" and valueOf yields OFF. The
        // fallback chain below therefore never runs while preferences exist.
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and the fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode mode = null;

        if (preferences != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists, in the activity's private preferences.
     */
    private void savePlaylistState()
    {
    	if (layoutManager != null)
        {
            // Returns NO_POSITION (-1) when no row is fully visible, for example in an empty list.
            // That case is stored as row 0.
            int listIndexToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndexToSave == RecyclerView.NO_POSITION) listIndexToSave = 0;

    		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

    		if (preferences != null)
	    	{
	    		SharedPreferences.Editor editor = preferences.edit();

	    		if (editor != null)
	    		{
	                editor.putInt(LIST_INDEX, listIndexToSave);

	                if (playlist != null)
	                {
	                    // playerState must be non-null, because name() is called on it.
	                    editor.putString(PLAYER_STATE, playlist.playerState.name());
	                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	                }

	    			editor.commit();
	    		}
	    	}
        }
    }

    /**
     * Inflates the options menu, pins share as an action, keeps the refresh item only when
     * refreshNeeded is set, and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is cleared when the item is removed, so startRefreshAnimation then defers
        // instead of touching a missing item.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Applies a spinner request recorded while refreshItem was still null.
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class helper receives the same inflater and menu and supplies the return value.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before the menu opens, checks the submenu entries that match the persisted shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);

        if (shuffle != null)
        {
            SubMenu shuffleMenu = shuffle.getSubMenu();

            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Only SEQUENTIAL maps to the "off" entry; any other shuffle mode checks "on".
                int resId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleMenu.findItem(resId);

                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);

        if (repeat != null)
        {
            SubMenu repeatMenu = repeat.getSubMenu();

            if (repeatMenu != null)
            {
                MenuItem selectedItem = null;
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                // OFF and any unlisted mode keep the repeat_mode_off default.
                switch (mode)
                {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                selectedItem = repeatMenu.findItem(resId);

                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions. Items that are not marked handled are also passed to the
     * superclass; this includes both shuffle choices and the repeat choices when no playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The scroll position is saved before the expansion replaces the playlist, so the
        // refreshed list can return to it.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();

            buildEventName();
            getString(R.string.Audio337448_activity_title);
            Analytics.trackEvent("Audio", "Refresh", "Audio337448");
            Analytics.trackEvent("Audio", "Refresh", null);

            handled = true;
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
        // Shuffle changes go through even without a playlist; setShuffleMode persists the mode
        // regardless.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // Repeat changes are applied only when a playlist is loaded.
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        // Builds the share text. It prefers the service's now-playing text (unless that is the
        // no_track text) plus the uri of a remote current item. Next comes a label for the
        // playlist's current item, and finally a generic label. Example: a remote current item
        // with an empty now-playing text shares just its uri.
        case R.id.share:
            {
                String link = "";

                // hasTrack guards the now-playing path. Without a track, the playlist cursor is
                // used instead.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        link = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Only remote items append their uri, so local or asset paths are not shared.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (link.length() > 0) link += " ";
                        link += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildListeningLabel already wraps its text in listening_to, so the result is
                    // used as-is.
                    link = buildListeningLabel(playlist.getCurrentItem());
                }

                // An empty link falls back to listening_to with the label for currentIndex.
                String text = link.length() == 0 ?
                    getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex)) :
                    link;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
            }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service and the playlist both exist and the service's list matches this
     * one. Controls and receivers use this test to decide whether service state belongs to this
     * screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
    	return audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist());
    }

    /**
     * Encodes the action as the menu group and the row position as the item id.
     * onContextItemSelected decodes both. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item just gets the
                // generic header.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

        	// The ringtone entry also requires a phone radio, checked through hasPhoneService.
        	if (ringtoneEnabled && hasPhoneService())
            	menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        	if (notificationEnabled)
            	menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

        	if (alarmEnabled)
            	menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

        	if (shareEnabled)
            	menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the selection: the item id is the row position, and the group is the action. Track
     * info opens the progress dialog, the ringtone kinds go through the permission chain, and the
     * rest act on the playlist, the service or the cache service. Every group this switch handles
     * returns true, even when its feature switch or preconditions prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An id of -1 means the menu item carries no row, and it goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            int id = item.getGroupId();

            // Track info is handled separately below; all other groups go through the switch.
            if (id != MENU_GROUP_TRACK_INFO)
            {
                switch (id)
                {
                case MENU_GROUP_RINGTONE:
                    // Write-settings access is obtained first. onActivityResult continues to
                    // ensureStoragePermission once it is granted.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(MENU_GROUP_RINGTONE, position);
                        else
                            ensureWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                        else
                            ensureWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            ensureStoragePermission(MENU_GROUP_ALARM_SOUND, position);
                        else
                            ensureWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                    }
                    break;
                // Shares a label for the pressed row, not for the track the service is playing.
                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null)
                            {
                                String link = buildListeningLabel(audioItem);
                                String text = link.length() == 0 ?
                                    getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex)) :
                                    link;

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) startActivity(sendIntent);
                    }
                    break;
                // Queues a download that starts playback when it finishes. The play intent carries
                // the track index, the playlist id, the manager's action prefix, the title and a
                // nested pending intent that reloads the playlist file. The whole intent is
                // wrapped as a PendingIntent for the cache service to fire.
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        // Non-downloadable items and live streams are skipped without feedback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Two separate IdGenerator.next() values give the two service
                            // PendingIntents distinct request codes, so the system does not treat
                            // them as the same intent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337448_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }

                            // The reload intent lets the play request rebuild this playlist from
                            // "Audio337448_playlist.json".
                            Intent loadIntent = Audio337448_PlaylistManager.createLoadIntent(this, "Audio337448_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Flags 0: an existing PendingIntent with the same request code and
                            // intent would be reused rather than replaced.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (autoplayIntent != null)
                            {
                                // A bound cache service receives the request directly. Otherwise
                                // the service is started with a DOWNLOAD intent that carries the
                                // same autoplay PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    // The application context is used for the fallback intent, as
                                    // for the other cache actions below.
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }

                                buildEventName();
                                getString(R.string.Audio337448_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio337448");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same eligibility rule as download-and-play, but without autoplay.
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling requires a bound cache service; there is no intent fallback here.
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_STREAM:
                    playTrack(position);

                    buildEventName();
                    getString(R.string.Audio337448_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337448");
                    break;
                case MENU_GROUP_PLAY:
                    playTrack(position);

                    buildEventName();
                    getString(R.string.Audio337448_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337448");
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Resets the stored progress of a track to 0. For the current track of the
                // service's list it also seeks to 0. Rows are redrawn only when something was
                // reset.
                case MENU_GROUP_RESET:
                    if (audioService != null && playlist != null)
                    {
                        boolean canReset = false;

                        // A bound cache service is needed to reset a track that is not the current
                        // one; without it, nothing happens.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            canReset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            canReset = true;
                        }

                        // The whole adapter is refreshed, because the row's progress display comes
                        // from the cache records.
                        if (canReset)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, either directly or by starting the cache service with a
                // DELETE intent.
                case MENU_GROUP_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();

                    // onPrepareDialog reads pendingAudioItem when the progress dialog is shown,
                    // and it starts the fetch there.
                    pendingAudioItem = audioItem;

                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }

            // Every handled selection reports true, even when no action was taken.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending ringtone kind and position, then requests WRITE_EXTERNAL_STORAGE if it
     * is missing, after a rationale dialog when the system asks for one. The request code is the
     * menu group, so onRequestPermissionsResult can map it back to a ringtone type. When the
     * permission is already held, the ringtone is set at once. Example: ringtone on row 5 with
     * permission granted calls setRingtoneFromTrack(5, TYPE_RINGTONE) and resets both pending
     * fields to -1.
     */
    private void ensureStoragePermission(int requestCode, int trackPosition)
    {
        pendingPermissionType = requestCode;
        pendingTrackPosition = trackPosition;

        // Only this storage permission is checked here. Write-settings access is handled before
        // this method is reached.
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            boolean needJustification = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog's OK button requests the permission; cancel or dismiss clears
            // the pending state.
            if (needJustification)
            {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int buttonClicked)
                            {
                                switch (buttonClicked)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingPermissionType still equals requestCode here, unless
                                    // another request overwrote it while the dialog was open.
                                    ActivityCompat.requestPermissions(
                                        Audio337448.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }
                            }
                        },
                    new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }

        }
        else
        {
            // Menu groups other than the three ringtone kinds do nothing here.
            switch (requestCode)
            {
            case MENU_GROUP_RINGTONE:
                setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM_SOUND:
                setRingtoneFromTrack(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // Reset after acting, so a later permission result does not repeat the action.
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Builds an OK/Cancel dialog in which both buttons share one listener that switches on the
     * button id. Back or touching outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Maps the request code back to a ringtone kind and acts only when the first result is a
     * grant. An empty result array, which arrives when the request is interrupted, counts as a
     * denial. The pending fields are reset for every request code, including ones passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case MENU_GROUP_RINGTONE:
            // Only one permission is requested, so only grantResults[0] is examined.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_GROUP_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_GROUP_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromTrack(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Records the pending ringtone kind and position and explains the need for write-settings
     * access. OK opens the system screen for this package; onActivityResult resumes with
     * REQUEST_CODE_WRITE_SETTINGS.
     */
    private void ensureWriteSettingsPermission(int requestCode, int trackPosition)
    {
        pendingPermissionType = requestCode;
        pendingTrackPosition = trackPosition;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonClicked)
                    {
                        switch (buttonClicked)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: uri opens the write-settings screen for this app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                },
            new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), writing system settings is granted at install time, so the check returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog on the
     * handler. Within this class it is called with empty metadata for repeat live-stream uris; it
     * is package-private, so other classes in the package can also call it. The pending task and
     * item are cleared at once, before the posted work runs.
     */
    void loadTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
    {
        // Clearing these fields first means a progress-dialog cancel that arrives before the post
        // runs finds no task to cancel.
        pendingInfoTask = null;
        pendingAudioItem = null;

        if (handler != null)
        {
            // Posting defers the dialog changes until the current callback, which may be
            // onPrepareDialog, has returned.
            handler.post(
                new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // removeDialog drops the progress dialog entirely, so the next
                            // showDialog(GET_TRACK_INFO_DIALOG) creates a fresh one and prepares a
                            // new fetch.
                            removeDialog(GET_TRACK_INFO_DIALOG);

                            String lineSeparator = System.getProperty("line.separator");

                            // A null result or the empty() instance leaves only the item title and
                            // an empty stream section, which onPrepareDialog then hides.
                            if (metadata == null || metadata == StreamMetadata.empty())
                            {
                                trackInfoTitle = audioItem.title;
                                trackInfoShoutcast = "";
                            }
                            else
                            {
                                // Example: item title "Intro" and song title "Part 2" give
                                // "Intro", two line separators, then "Part 2". An empty song title
                                // leaves just "Intro".
                                if (metadata.getSongTitle().length() > 0)
                                {
                                    trackInfoTitle = audioItem.title + lineSeparator +
                                        lineSeparator + metadata.getSongTitle();
                                }
                                else
                                {
                                    trackInfoTitle = audioItem.title;
                                }

                                // A non-zero status selects the online text. The listener counts,
                                // peak, maximum and bitrate follow, one per line, each formatted
                                // through its string resource.
                                trackInfoShoutcast =
                                    getString(
                                        metadata.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                    lineSeparator +
                                    getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate);
                            }

                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // sections for every item shown through this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = audioItem.description;
                            // The scroll offset is reset, so a newly opened info dialog starts at
                            // the top.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(TRACK_INFO_DIALOG);

                            // The analytics label depends on whether the uri differs from
                            // lastInvalidPage.
                            if (isNewHtml(audioItem.uri))
                            {
                                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                            }
                            else
                            {
                                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    });
        }
    }

    /**
     * True for a non-null string that differs from lastInvalidPage. With lastInvalidPage null, any
     * non-null uri counts as new, and a null uri never does.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastInvalidPage);
    }

    /**
     * Creates the two managed dialogs. The info dialog is built once around an inflated
     * trackInfoView and refilled by onPrepareDialog on each show. The progress dialog's cancel
     * listener stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // trackInfoView is replaced whenever this dialog is created again, so onPrepareDialog
            // and onSaveInstanceState always read the current dialog's view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both ways of closing the dialog clear showingTrackInfo, so it is not
                            // refilled or saved as open.
                            showingTrackInfo = false;
                        }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                .create();
        // An indeterminate progress dialog. Its message is the only feedback while the fetch runs.
        case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                    	@Override
                        public final void onCancel(DialogInterface d)
                        {
                            // Cancel stops the fetch only when a task exists; a cancel after
                            // loadTrackInfo has cleared the task changes nothing.
                            if (pendingInfoTask != null)
                            {
                                pendingInfoTask.cancel(true);
                                pendingInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG);
                            }
                        }
                    });

                return dialog;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show of a managed dialog. For TRACK_INFO_DIALOG it fills the view from the
     * trackInfo fields. For GET_TRACK_INFO_DIALOG it starts the right fetch for pendingAudioItem,
     * so each showing of the progress dialog launches a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Views are filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Each optional section (artist, album, year, stream info, description) follows
                // one rule: a non-empty value shows its heading, rule line and text, and an empty
                // or null value hides all three with GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is restored only when a description is shown,
                        // since that is the part of the dialog that scrolls.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted, so the scroll runs after the new text has been laid out and
                            // the offset can be reached.
                            scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }

            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Copied to a local, since loadTrackInfo and the error paths clear the field.
            final AudioItem audioItem = pendingAudioItem;

            if (audioItem != null)
            {
                // Live streams fetch stream metadata; other items read tag info from an asset or a
                // remote uri.
                if (audioItem.type.isLiveStream())
                {
                    // A uri equal to lastInvalidPage skips the network fetch and goes straight to
                    // loadTrackInfo with empty metadata.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingAudioItem = audioItem;

                        Audio337448MetadataTaskCallback listener = new Audio337448MetadataTaskCallback(this, audioItem);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                    else
                    {
                        // Here loadTrackInfo runs synchronously inside onPrepareDialog, but its
                        // dialog changes are still posted to the handler.
                        loadTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingAudioItem = audioItem;

                    Audio337448MetadataListener listener =
                        new Audio337448MetadataListener(this, audioItem);

                    // Assets are opened through AssetManager, and the descriptor is handed to the
                    // task.
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;

                        try
                        {
                            String assetFileName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null
                            // or empty folder gives just "a.mp3".
                            String assetPath = assetFolder != null && !"".equals(assetFolder) ?
                                assetFolder + "/" + assetFileName :
                                assetFileName;

                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            pendingInfoTask = null;
                            pendingAudioItem = null;

                            // The item's own info is shown by a posted call, because this runs while
                            // the dialog is being prepared for display.
                            if (handler != null)
                            {
                                handler.post(
                                    new Audio337448AssetErrorRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Remote items are fetched by uri on the task's background thread.
                        RemoteFetchTask task = new RemoteFetchTask(listener);
                        pendingInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            }
            else
            {
                // With no item to describe, the progress dialog is dismissed with a toast after
                // showDialog returns, and the case is logged.
                if (handler != null)
                {
                    handler.post(
                        new Audio337448InfoErrorRunnable(this));
                }

                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Handles the return from the write-settings screen. If access is now granted and a kind and
     * position are pending, it continues to the storage permission step; otherwise it clears both.
     * All results are passed on to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // The result code is not used; the method checks the setting itself, since that screen
            // does not report a useful result.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1)
                {
                    ensureStoragePermission(pendingPermissionType, pendingTrackPosition);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports whether the device has a phone radio. It returns true when no TelephonyManager is
     * available, and false only for PHONE_TYPE_NONE, such as a Wi-Fi-only tablet.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Checks the preconditions and starts SetRingtoneService with the item, the playlist folder
     * and the ringtone type. Each failed check shows a toast instead: no mounted external storage,
     * no playlist, an invalid row, a live stream, or a ringtone request on a device without a
     * phone radio. The service reports back through the RINGTONE_SET and ERROR broadcasts
     * registered in onStart.
     */
    private void setRingtoneFromTrack(int position, int type)
    {
        String storageState = Environment.getExternalStorageState();

        // MEDIA_MOUNTED means readable and writable; a read-only mount fails this check.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ?
                    playlist.getItem(position) :
                    null;

                if (audioItem != null)
                {
                    // Live streams cannot become a ringtone, notification or alarm sound; the
                    // toast names the requested kind.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    }
                	else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                	{
                	    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	}
                	else
                	{
                        // The folder is passed, so the service can resolve the item's uri against
                        // the playlist's location.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                	}
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Callers here pass only the three types
     * handled below.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        }

        // Any other type value throws IllegalArgumentException.
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Formats an item for sharing as listening_to with a label. The label is "title (album,
     * artist, year)", with empty parts left out and the parentheses omitted when all three are
     * empty; remote items get their uri appended after a space. Example: title "Intro", album "A",
     * no artist, year "2001", local item gives "Intro (A, 2001)".
     */
    private String buildListeningLabel(AudioItem audioItem)
    {
        String label = "";

        if (audioItem != null)
        {
        	String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
            	String album = audioItem.album;
            	String artist = audioItem.artist;
            	String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // At least one extra field is needed before the parenthesised part is added.
                if (hasAlbum || hasArtist || hasYear)
                {
                    label = title + " (";

                    if (hasAlbum)
                    {
                    	label += album;

                        if (hasArtist)
                        {
                        	label += ", " + artist;
                        }

                        if (hasYear)
                        {
                        	label += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                    	label += artist;

                        if (hasYear)
                        {
                        	label += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                    	label += year;
                    }

                    label += ")";
                }
                else
                {
                	label = title;
                }

                // The uri is appended only for remote items, matching the share-menu handling of
                // the service's current item.
                if (audioItem.isRemote())
                {
                	if (label.length() > 0) label += " ";
                    label += audioItem.uri;
                }
            }
            else
            {
                // An untitled item falls back to its uri, or to an empty label when the uri is
                // empty too.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    label = audioItem.uri;
                }
            }
        }

        // A null item still yields the listening_to text with an empty label.
        return getString(R.string.listening_to, label);
    }

    /**
     * Dispatches the control buttons. Play and pause go to the service. Previous and next go to
     * the service only when it plays this list; otherwise they just move the local cursor. The two
     * indicators cycle the shuffle and repeat modes, with a toast.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        switch (view.getId())
        {
        // Play hands the activity's playlist to the service before each request, so the service
        // always plays this list from its current index.
        case R.id.play:
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, index 0 is requested.
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio337448_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337448");
            }
            break;
        case R.id.pause:
            if (audioService != null)
            {
            	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // When the service is on another list, only the local cursor moves and the rows are
        // redrawn; nothing plays.
        case R.id.prev:
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without a connected service on this list, previous only changes the highlighted
                // row.
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not on the service's
        // mode.
        case R.id.indicator_shuffle:
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
        // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
        // toast for each step.
        case R.id.indicator_repeat:
            {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode)
                {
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
            break;
        }
    }

    /**
     * Shows the spinner on the refresh item, or records the request when the menu has not been
     * built yet.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and drops any deferred request, so a later onCreateOptionsMenu does not
     * restart it.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Full controls appear only when the service is playing this playlist; any other state
            // falls through to the reset at the end.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed from the service when the view reference was dropped,
                    // no status exists, or the status is the no_track text. A custom status such
                    // as an error message is otherwise kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();

                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();

                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progress updates while playing; the updater stops
                    // reposting itself when playback ends.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each update. setOnSeekBarChangeListener
                // replaces the previous one, so only one is active.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                        {
                            // Only user drags seek. Programmatic setProgress calls report
                            // fromTouch false, so the updater's changes never feed back into
                            // seekTo.
                            if (fromTouch && audioService != null)
                            {
                                // Dragging while the service plays another list moves only the
                                // label, not the playback.
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                // Returns early, so the reset and row refresh below run only in the idle case.
                setPlayPauseVisible(audioService.isPlaying());
                return;
            }

            // Idle state: disabled bar at 0, play button shown, zero times, the no_track title and
            // no blinking.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the manager to load "Audio337448_playlist.json" if it is no older than maxAgeMillisecs.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs)
    {
    	Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.LOAD", null, this, Audio337448_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337448_playlist.json");
    	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    	startService(intent);
    }

    /**
     * Registers the activity's playlist with the manager and then starts the SAVE action for the
     * shared playlist file.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.action.SAVE", null, this, Audio337448_PlaylistManager.class);
    	intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337448_playlist.json");
        // The playlist is registered before the service starts, so it is already set when the SAVE
        // intent is delivered.
        Audio337448_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
    }

    /**
     * Shows exactly one of the play and pause buttons, looking each one up on first use.
     */
    private void setPlayPauseVisible(boolean playing)
    {
    	// Pause is shown only when playing is true and the service plays this list. Example: the
    	// service is playing another list, so the play button appears.
    	playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

    /**
     * Tints the shuffle indicator. SHUFFLE keeps the current icon in primaryColor; SEQUENTIAL and
     * any other mode restore the default icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffle == null) return;

        switch (mode)
        {
        case SEQUENTIAL:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        // No drawable is set here, so the icon stays whatever was last set or inflated.
        case SHUFFLE:
            shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Sets the repeat indicator's icon and tint. OFF uses the plain icon in secondaryColor,
     * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon ending up in
     * primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat == null) return;

        // The switch needs a non-null mode; getRepeatMode never returns null.
        switch (mode)
        {
        case OFF:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ONE_TRACK:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        case ALL_TRACKS:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
            repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            break;
        default:
            repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            break;
        }
    }

    /**
     * Shows a non-empty status in the shared toast; null or empty text is ignored.
     */
    private void showToast(String status)
    {
        if (status != null && status.length() > 0)
        {
            // Created lazily with empty text, so the first call can set the text and show it.
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Records the status first, so statusText stays accurate even when the title view cannot be
     * found.
     */
    private void setTrackTitle(String status)
    {
        // Later checks compare statusText with the no_track string to decide whether to blank or
        // refresh the title.
        statusText = status;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(status);
        }
    }

    /**
     * Stops the blink only when the time view exists, and then forces it visible so that it does
     * not stay hidden mid-blink.
     */
    private void stopTimeBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            // Without this, a stop during a hidden phase would leave the time invisible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink()
    {
        if (blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    /**
     * Puts the seek bar and the time label back to zero, looking the bar up again if onStop
     * cleared it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Redraws both indicators from the persisted modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // Does nothing until both the service and a loaded list exist. A service without a
        // playlist receives the loaded one directly.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // When the service still plays the activity's previous list, only the player state
                // is copied below, and the cursor carry-over is skipped.
                if (!servicePlaylist.matches((Object)playlist))
                {
                    // A service playing an unrelated list is left untouched and the method returns
                    // before the handover.
                    if (!servicePlaylist.matches(loadedPlaylist))
                    {
                        return;
                    }

                    // Carries the playing track's position from the service's list into the loaded
                    // one.
                    int servicePlaylistCurrentIndex = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the item is searched for in the loaded list.
                    if (servicePlaylistCurrentIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistCurrentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        // Example: the current item's uri is at row 7 of the loaded list but is
                        // not the same object. indexOf gives -1, indexOfUri gives 7, and the
                        // loaded list's cursor moves to 7.
                        if (audioItem != null)
                        {
                            servicePlaylistCurrentIndex = loadedPlaylist.indexOf(audioItem);
                            if (servicePlaylistCurrentIndex == -1)
                            {
                                servicePlaylistCurrentIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            servicePlaylistCurrentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's cursor as it
                    // was.
                    if (loadedPlaylist.isValidIndex(servicePlaylistCurrentIndex))
                    {
                        loadedPlaylist.setCurrentIndex(servicePlaylistCurrentIndex);
                    }
                }

                // Copying the state keeps the rows showing playing or paused after the swap.
                loadedPlaylist.playerState = audioService.getState();
            }

            // The service plays from the loaded instance from now on, starting at position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String action = intent.getAction();

        	if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
        	}
        	else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action))
    		{
    		}
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the new playlist while keeping
     * the persisted modes, sync it with the service and redraw. NOT_LOADED starts an expansion.
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // LOADED also saves the list back, redraws the controls and restores the blink;
            // EXPANDED does neither but stops the spinner.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one. A service without a list counts as having the same list.
                boolean serviceHadSamePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // Captured first, then forced onto the loaded list, so a reload does not change
                // the user's shuffle and repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio337448_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Replaces the playlist reference. The adapter picks it up through
                    // refreshPlaylistView.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

    				refreshPlaylistView();
                	updateModeIndicators();

                    // Writes the loaded list back through the manager under the same file name.
                    savePlaylist();

                	// serviceHadSamePlaylist implies audioService is non-null, so these calls
                	// cannot hit a null reference.
                	if (serviceHadSamePlaylist)
                	{
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                	}

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHadSamePlaylist =
                    audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio337448_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceHadSamePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager delivered no playlist.
                stopRefreshAnimation();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337448.PlaylistManager.broadcast.ERROR".equals(action))
            {
            	String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

            	if (status != null)
            	{
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a status string
                    // that is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                    case ERROR_SAVING:
                    	break;
                    case ERROR_LOADING:
                    	break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reflects the service's broadcasts in the controls, but only while the service plays this
     * playlist; broadcasts about another list are dropped at the start.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The check runs before the action is examined, so every action, errors included, is
            // ignored for other lists.
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // STATE must hold a PlaybackState name. valueOf throws for a missing or unknown
                // one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                // Preparing already shows the pause button and resets the bar and label to 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    break;
                // Stopped blanks a custom title but leaves the no_track text in place.
                case Stopped:
                    resetSeekBar();
                    setPlayPauseVisible(false);
                    stopTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // Playing does a full refresh, which also restarts the once-per-second progress
                // updates.
                case Playing:
                    updatePlaybackUi();
                    setPlayPauseVisible(true);
                    stopTimeBlink();
                    break;
                // Paused shows the play button and starts the blinking time.
                case Paused:
                    setPlayPauseVisible(false);
                    startTimeBlink();
                    break;
                default:
                    break;
                }

                // Rows are redrawn after every state change, so each row's state indicator follows
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position comes from the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null)
                {
                    int positionChangedPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(positionChangedPosition);
                    setCurrentTime(TimeFormatter.format(positionChangedPosition));
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Example: a stopped service sending
                // "Intro" while the title shows a custom status blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
            {
                // A broadcast without a message leaves the title unchanged.
                String error = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

                if (error != null) setTrackTitle(error);
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk and with the playback state, on a
     * background thread. The activity field must be set before execute, since both callbacks
     * dereference it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * The owning activity, whose playlist, cacheService and audioService are read from the
         * worker thread.
         */
        Audio337448 activity;

        /**
         * Redraws the rows only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated)
        {
    		// playlistView is checked, since the activity may have lost its views while the task
    		// ran.
    		if (!isCancelled() && updated && activity.playlistView != null)
    		{
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
    		}
        }

        /**
         * Walks every playlist item whose cache record is ready. A cached flag without a file is
         * cleared; a DOWNLOADED record is flagged or reset to NONE depending on whether its file
         * exists. With a service connected, it also queues QUEUED items when auto-download is on,
         * stops stale PLAYING or STREAMING records, and sets the current item's status from the
         * service.
         */
        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean keepCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service is on another list, currentItem is AudioItem.empty(), and
                    // isCurrent is used only together with playingCurrent.
                    boolean playingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it after
                    // the current item.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Items whose records are not ready are skipped by the file checks, but
                        // can still receive the current-item status below.
                        if (activity.cacheService.isReady(uri))
                        {
                        	CacheItem cacheItem = activity.cacheService.getItem(uri);

                        	// A record flagged as cached keeps the flag only when its file exists.
                        	if (cacheItem.cached)
                        	{
                        		// fileExists requires keepCache. Example: with caching disabled,
                        		// every cached flag is cleared and updated becomes true.
                        		boolean fileExists =
                                    keepCache &&
                                    activity.cacheService != null &&
                        			cacheItem.fileName != null &&
                        			cacheItem.fileName.length() > 0 &&
                        			(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                        		if (!fileExists)
                        		{
                                    activity.cacheService.setFlag(uri, false);
                                    updated = true;
                        		}
                        	}
                        	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        	{
                                // A downloaded but unflagged record always counts as an update,
                                // whether it becomes flagged or is reset to NONE.
                                boolean fileExists =
                                    keepCache &&
                                    activity.cacheService != null &&
                        			cacheItem.fileName != null &&
                        			cacheItem.fileName.length() > 0 &&
                        			(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                        		if (fileExists)
                        		{
                                    activity.cacheService.setFlag(uri, true);
                        		}
                        		else
                        		{
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        		}

                                updated = true;
                        	}

                            CacheItem.CacheState state = cacheItem.state;

                            // QUEUED items are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                            	if (item.isDownloadable() && !item.type.isLiveStream())
                            	{
                                    activity.cacheService.download(item.uri);
                            	}
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!playingCurrent || !isCurrent))
                            {
                    			// A record still marked PLAYING or STREAMING that is not the
                    			// service's current track of this list is set to STOPPED.
                    			activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                        		updated = true;
                            }
                        }

                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Other states leave it unchanged.
                        if (playingCurrent && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file-existence checks run; playback statuses are
                    // left as they are.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;

                        if (activity.cacheService.isReady(uri))
                        {
                        	CacheItem cacheItem = activity.cacheService.getItem(uri);

                        	if (cacheItem.cached)
                        	{
                        		boolean fileExists =
                                    keepCache &&
                                    activity.cacheService != null &&
                        			cacheItem.fileName != null &&
                        			cacheItem.fileName.length() > 0 &&
                        			(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                        		if (!fileExists)
                        		{
                                    activity.cacheService.setFlag(uri, false);
                                    updated = true;
                        		}
                        	}
                        	else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        	{
                                boolean fileExists =
                                    keepCache &&
                                    activity.cacheService != null &&
                        			cacheItem.fileName != null &&
                        			cacheItem.fileName.length() > 0 &&
                        			(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();

                        		if (fileExists)
                        		{
                                    activity.cacheService.setFlag(uri, true);
                        		}
                        		else
                        		{
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        		}

                                updated = true;
                        	}
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
