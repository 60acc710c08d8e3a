/*
 * Runs a playlist screen: it builds or loads a list of audio tracks, shows it in a RecyclerView,
 * and hands playback to a bound AudioService while a bound AudioCacheService keeps per-track
 * download records. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the list, unbinds and unregisters them, so UI updates flow only between those two
 * calls. Service state reaches the screen through the connection callback, STATE_CHANGED,
 * POSITION_CHANGED and text broadcasts, and the one-second seek bar poller. Clicks and menu
 * choices go back to the service as play, pause, stop, next and previous intents. Lists that need
 * expansion are loaded, expanded and saved by Audio41235_PlaylistManager, which answers by
 * broadcast and through a static current playlist. Repeat and shuffle modes persist in a shared
 * preferences file and are reapplied to every list that arrives.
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
 * Acts as click listener for the player buttons and as both PlaylistAdapter callbacks;
 * refreshAdapter passes this activity to the adapter for each of those roles, so row taps arrive
 * in onItemClick and row context menus are built in onCreateItemContextMenu.
 */
public class Audio41235 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity and outlives recreation
     * within the process; isHelperEnabled queries it with the key "none".
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When true and no autoPlayTrack is waiting, the first track is played as soon as both a
     * playlist and a bound service exist; onServiceConnected and refreshAdapter each clear it
     * after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Track index taken from the AutoPlayTrack launch extra, with -1 meaning none. Whichever of
     * onServiceConnected and refreshAdapter first finds both a playlist and a service acts on it
     * and resets it to -1, so it is used once per onCreate.
     */
    private int autoPlayTrack = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Read only to build the fallback share label through LabelFormatter when neither the service
     * nor the playlist yields any text.
     */
    int currentTrackIndex = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index of a request waiting on
     * a permission; the type doubles as the permission request code. Both return to -1 once the
     * request is carried out, refused or cancelled, and onActivityResult resumes a request only
     * when neither is -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    /**
     * Last text written to the title, kept even when the title view is not found; it is saved and
     * restored across recreation and compared with the no_track string to decide whether a new
     * title may overwrite it.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast; only its text changes between calls.
     */
    private Toast toast = null;

    // playback resources
    private AudioService audioService;
    /**
     * Bound in onStart through cacheConnection and set to null in onStop, so every use checks for
     * null; the download, play-after-download and delete actions fall back to start intents for
     * AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The list the screen shows. It is replaced when a load or expansion broadcast arrives or when
     * the bound service already holds a matching list, and it is the object handed to the adapter
     * and to the service.
     */
    private Playlist playlist;
    /**
     * Background task that reconciles cache records with files and playback; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    // track info
    boolean showingTrackInfo;
    /**
     * These strings fill the track info dialog (id 2). showTrackInfo writes them, onPrepareDialog
     * reads them, and onSaveInstanceState with onCreate carries them across recreation, so a
     * dialog open during a rotation is refilled with the same text. showingTrackInfo marks that
     * dialog as open and is cleared by its OK button or by cancelling it.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog; saved from the live scroll view and applied by a
     * posted scrollTo when the dialog is prepared. showTrackInfo resets it to 0 for each new
     * track, so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the spinner dialog (id 3) is shown. It is the input
     * that onPrepareDialog reads to start the fetch, and a value saved in the instance state tells
     * onCreate that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled by the spinner's cancel listener and in onDestroy, and set to
     * null by showTrackInfo once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status page could not be read; isNewTrackInfo compares against
     * it to skip a second attempt. Declared volatile, so a write made on another thread is visible
     * to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    private CacheListener trackInfoHolder;

    // ui elements
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text; applyThemeColors replaces this starting value with the
     * toolbar theme's foreground color or with an explicitly passed color.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off, derived from
     * primaryColor by ThemeUtils.getInactiveColor when the toolbar theme resolves.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Background of the controls bar, kept from the last applyToolbarColors call that passed a
     * value other than -1.
     */
    private int controlsColor;

    // service connections
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop releases a completed binding;
     * onStart checks it together with serviceBound so a second bind is not issued while the first
     * is still connecting.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Connection to AudioService. On connect it stores the service, redraws the controls,
     * reconciles the service's list with this screen's, then plays any pending auto-play track;
     * that order matters because playTrackAt needs audioService and the final playlist already in
     * place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            // The binder is a ServiceBinder, and the service instance is taken from its
            // serviceRef; later code still checks audioService for null before each use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Redrawn first so the controls show the service's current state before the
            // reconciliation below may replace the list.
            refreshPlaybackUi();
            traceSeekBar();

            // if audio service is paused on a track from this playlist, start title blink
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // if playlist is not null and audio service track list is changed at all, reset it
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service list means nothing is queued, so this screen's list
                // is installed with start position 0. traceCache() returns false, so auto-play
                // stays off and nothing starts playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // track list is null or empty, reset it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(traceCache());
                }
                else if (playlist.matches(servicePlaylist))
                {
                    // track list appears to be a clone, use the service's list
                    playlist = servicePlaylist;
                    // The service already holds a list matching this one, so the line above made
                    // its instance the local list, and the adapter gets it below; from here the
                    // screen and the service share one Playlist object, and an index change made
                    // by either is seen by both.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(traceCache());
                    traceCache();
                    PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
                    if (pa != null)
                    {
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                traceCache();

                // play track if pending
                if (autoPlayTrack >= 0)
                {
                    // A pending track plays only if the service is stopped, or paused on a
                    // different list; a track paused from this list is left alone so it can be
                    // resumed. The request is consumed either way. Since && binds before ||, the
                    // test reads stopped OR (paused AND not this list).
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Without an explicit track, a pending auto-play starts at index 0, and unlike
                    // the branch above it plays without checking the service state first.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // update icons
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy, so a non-null audioService alone does not prove the service is still
            // connected.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect the service is pointed at the shared cache file
     * and this activity's own cache file is merged into it; on disconnect the bound flag and
     * trackInfoHolder are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder binder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            // Each connection first switches the service to the shared "audio_cache.dat" file,
            // then merges this activity's own cache file into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41235_cache.dat");
            traceCache();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName className)
        {
            cacheBound = false;
            trackInfoHolder = null;
            traceCache();
        }
    };

    // controls
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current-time view between visible and invisible, so the elapsed
            // time flashes while playback is paused; the tick rate comes from BlinkTimer. Nothing
            // happens until setCurrentTimeText has looked the view up.
            if (currentTimeView != null)
            {
                if (titleBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Phase of the blink: true means the next tick shows the time view, false means it hides it.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed, so it uses the main thread's looper; runnables
     * posted from showTrackInfo and onPrepareDialog therefore run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service reports playing. Once playback stops the chain ends, and
     * refreshPlaybackUi starts a new one when playing resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    // -1 is the service's value for no position; it goes to the bar unchanged and
                    // the label shows 0:00.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    // calls itself while playing at intervals of once a second
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                    // Returning here skips traceSeekBar, which is reached only when onStop has
                    // released the seek bar; without a bar the runnable is not reposted, so the
                    // polling chain ends.
                    return;
                }
                traceSeekBar();
            }
        }
    };

    // menu item to animate when downloading playlist
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item, and stopRefreshAnimation
     * clears the request.
     */
    private boolean progressOnReady;

    /**
     * True when the track arrays hold entries that Playlist.isExpandable flags; the list then
     * comes from Audio41235_PlaylistManager (load, expand, save) instead of being built in place
     * in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it and
     * forgets refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start false, share starts true, and none is changed in this class.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    // orientation
    private int displayRotation = -1;

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41235_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled()
    {
        return sharedHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lets the base class refresh its ads, then reloads the banner inside this screen's
     * contentAdLayout.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        // refresh content ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and refresh state, then either
     * builds a fixed list from resource arrays or asks the playlist manager for the expandable
     * one. Services are not bound here; onStart does that, so audioService is normally still null
     * when this method ends.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio41235_activity_title);

        // get the play control layout
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls live in a ViewStub; setInflatedId(-1), which is View.NO_ID, leaves the
        // inflated root with the id from its own layout. If inflation yields nothing the stub is
        // hidden.
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // setup player buttons
        if (playButton == null)
        {
            // Each lookup is skipped when the field is already set and each listener is attached
            // only if the view exists, so a layout without one of these buttons still works;
            // updatePlayButtons repeats the play and pause lookups later.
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
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        // see: updateShuffleIcon, updateRepeatIcon
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // initialize various lists and adapters
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change with adapter contents. The view
        // is used here without a null check, so the layout must contain R.id.recycler, and later
        // code calls getAdapter on it the same way.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was in progress at save time; it forces the
        // playlist load below to pass a maxAge of 0.
        boolean haveTrackInfoTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // getParcelable returns null when the key is absent, which is the case whenever
            // onSaveInstanceState found no fetch pending.
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) haveTrackInfoTask = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring through setTrackTitle fills the title view if it exists and writes the
            // same value back into statusText.
            if (statusText != null) setTrackTitle(statusText);

            // Restores the refresh menu state: whether the animation must start once the menu
            // exists, whether the refresh item is kept, and whether the list comes from the
            // playlist manager.
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get any additional information
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, meaning no track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent; the broadcast for the running request reaches
        // PlaylistManagerReceiver and delivers the list.
        if (!Audio41235_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41235_track_types, R.array.Audio41235_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Worked value: 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit sent as
                // MAX_AGE_MILLISECS; when the info dialog is open or a fetch was pending, 0 is
                // sent instead.
                long maxAge = showingTrackInfo || haveTrackInfoTask ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(maxAge);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with automatic load policy, the stored shuffle and repeat modes, and the
                // class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41235/playlist_351960_214224_41235";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio41235_track_files,
                        R.array.Audio41235_track_titles, R.array.Audio41235_track_descriptions,
                        R.array.Audio41235_track_types);
                tracksExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();

                // The adapter is filled at once because this list needs no background work.
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // only listen for expansion when the app is first launched with this instance of the activity
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41235_track_types,
                        R.array.Audio41235_track_files);
            }

            // startRefreshAnimation runs before the options menu exists, so it only sets
            // progressOnReady; onCreateOptionsMenu then starts the animation on the refresh item.
            if (Audio41235_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // load the ad if necessary
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get the current display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // color the icons
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means derive the foreground from the toolbar theme, and any other value is
     * used directly. Because -1 is also the int 0xFFFFFFFF, that color value cannot be passed
     * through this parameter. The found views are tinted on each call.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            // A resource id of 0 means the toolbar_theme attribute did not resolve, and
            // primaryColor keeps its previous value.
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary and is replaced by an inactive shade
        // only when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        // see: updateShuffleIcon, updateRepeatIcon
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the secondary tint here; updateShuffleIcon and updateRepeatIcon
        // switch them to the primary tint when their mode is on.
        if (shuffleButton != null) shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(primaryColor);
    }

    /**
     * A controls color of -1 leaves the bar background unchanged; the foreground color is passed
     * on to applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected final void applyToolbarColors(int controlsColor, int foregroundColor)
    {
        if (controlsColor != -1)
        {
            this.controlsColor = controlsColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(this.controlsColor);
        }

        applyThemeColors(foregroundColor);
    }

    /**
     * Worked value: "Audio".toLowerCase() gives "audio", so the result is "audio_event".
     */
    private static String audioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the controls; onStop undoes each of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread at each start, so a setting changed while the
        // screen was hidden applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding guards against issuing a second bind while the first connection is still
        // pending.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0 is sent here, as the play button's intent also does.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if needed; the connection callback is delivered
            // later on the main thread, so on a first start audioService is still null when
            // refreshPlaybackUi runs at the end of this method.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // The cache service is bound only when not already bound; onStop unbinds it and resets
            // cacheBound.
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Local broadcasts stay inside this process. Each receiver is created only when its
            // field is null, and onStop unregisters it and sets the field back to null, keeping
            // registration paired with this method.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results for this activity's list: loaded, not loaded, saved, expanded
        // and error, all handled by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // update ui, in case service is bound and playlist is playing
        refreshPlaybackUi();
    }

    /**
     * Runs only when returning from the stopped state. For an expandable list it checks the
     * manager status: EXPANDED starts a new expansion and returns, SAVED reloads from file with a
     * one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio41235_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpansion();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000);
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

    /**
     * Saves the scroll row and the playlist's player state each time the activity leaves the
     * foreground, before onStop runs.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistIndex();

        retainingConfig = false;
    }

    /**
     * Saves the list first, while the playlist is still set, then cancels the cache task, unbinds
     * both services, unregisters all receivers and releases views; onStart rebuilds each of these.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save playlist to file
        if (playlistExpandable && !Audio41235_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToFile();
        }

        // cancel cache sync
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread, and doInBackground also checks
            // isCancelled between items.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Each unbind is guarded by its flag, because unbinding a connection that is not bound
        // throws IllegalArgumentException.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // release service connections
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // release receivers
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

        // release ui controls
        trackTitleView = null;
        // With the views released, setTrackTitle looks the title up again and refreshPlaybackUi
        // re-finds the bar; a null seekBar also makes progressRunnable stop reposting itself and
        // the position broadcast skip the bar.
        seekBar = null;

        // Also clears progressOnReady, so an animation requested while stopped is not resumed by
        // the next menu creation.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch so its result is not delivered to a destroyed activity, stops
     * the blink and drops the service reference before the base class finishes.
     */
    @Override
    protected void onDestroy()
    {
        // when killed, cancel metadata task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        blinkTimer.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the reads in onCreate. The scroll offset is taken from the
     * live dialog view only while the info dialog is showing, so reopening it scrolls back to the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist built without addTracks (path, load policy, modes, id) as the manager's
     * current playlist, then starts the EXPAND action with the resource ids of the track arrays
     * and the json file to save into. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void startPlaylistExpansion()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41235_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41235/playlist_351960_214224_41235";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Set before startService, so it is in place by the time the manager handles the intent.
        Audio41235_PlaylistManager.setCurrentPlaylist(expander.build());

        // set up parameters for expansion
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41235_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41235_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41235_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41235_track_types);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41235_playlist.json");
        // With SAVE_AFTER_EXPANDING the manager writes the expanded list to
        // Audio41235_playlist.json, the file later LOAD requests read.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows progress on the refresh item, or records the request until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and reuses it afterwards, restores the saved scroll
     * row, then consumes any pending auto-play if the service is bound. Returns at once before
     * onCreate has found the RecyclerView.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) return; // not ready
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41235));
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) pa.setPlaylist(playlist);
        }

        // restore position in list
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            // listIndex is written by savePlaylistIndex; 0 scrolls to the top when nothing was
            // saved.
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // if requested, play after loading completes
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isAudioPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                // Since && binds before ||, this reads stopped OR (paused AND not this list); a
                // track paused from this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isAudioPlayingPlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isAudioPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isAudioPlayingPlaylist)
                {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played through playTrackAt and counted
     * as a Play event.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        audioEventName();
        getString(R.string.Audio41235_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41235");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Audio service
    ///////////////////////////////////////////////////////////////////////////

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        // update button icon and values
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        // The new mode goes to the service, the local list, the icon and the REPEAT_MODE
        // preference. getRepeatMode reads the preference first, so the stored value decides what
        // the menu and icons show later.
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);

        // save the state
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns a result that is not checked here.
                editor.commit();
            }
        }

        // show toast
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reshuffles the local list and, unless it already has the same order, the
     * service's list. The icon and the PLAYLIST_MODE preference are updated, and a toast is shown
     * when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // update button icon and value
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // Worked case: after onServiceConnected both fields point at one Playlist, so the
            // first shuffle() reorders it, hasSameOrder is then true and the service's list is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // save the state
        SharedPreferences pref = getPlayerPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show toast
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The REPEAT_MODE preference wins, defaulting to OFF when the key is unset; the playlist,
     * service and OFF fallbacks apply only if no preferences object is returned. valueOf throws
     * IllegalArgumentException when the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL when
     * unset; the playlist, service and SEQUENTIAL fallbacks apply only if no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getPlayerPreferences();
        if (pref != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * A private preferences file named for the audio activity holds the repeat and shuffle modes,
     * separate from getPreferences, which holds this activity's scroll row.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the current index, then looks the item up through the adapter; only when an item exists
     * and the service reference is set does it install the list with auto-play off and send a play
     * intent carrying the index.
     */
    private void playTrackAt(int trackIndex)
    {
        // set track index to play
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        // The RecyclerView is dereferenced without a check, so this must not run before onCreate
        // has set it.
        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = pa != null ? pa.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // set up the intent and start the service
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the view makes refreshPlaybackUi treat the controls as new and overwrite
            // the title with the service's now-playing text.
            trackTitleView = null;

            // bind to the service
            if (!serviceBound)
            {
                serviceBinding = true;
                // Binds with the same play intent; onServiceConnected then redraws the controls,
                // which is why this path returns before refreshPlaybackUi.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row under listIndex, and the playlist's player state name and
     * current index under playerState and currentTrack. findFirstCompletelyVisibleItemPosition
     * returns NO_POSITION when no row is fully shown, which is stored as 0.
     */
    private void savePlaylistIndex()
    {
        // save the top row of the playlist so we can restore with it when we reload
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    // also save state
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Options Menu
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share is pinned to the action bar or removed. The refresh item is kept only when
        // refreshNeeded is set, and an animation requested before the menu existed starts now. The
        // menu is finished through the base class's createOptionsMenu with the same inflater.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // show or hide the share menu item
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Kept so startRefreshAnimation and stopRefreshAnimation can swap its action view
            // later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update the shuffle mode depending on what is currently active
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry; for repeat,
                // anything other than ONE_TRACK or ALL_TRACKS checks "off".
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        // update repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items handled here; anything not handled, including repeat choices made
     * while no playlist is set, goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll row is saved first so refreshAdapter can restore it when the expanded
                // list arrives.
                savePlaylistIndex();

                // refresh the list
                startPlaylistExpansion();
                audioEventName();
                getString(R.string.Audio41235_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41235");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // Reports that there is no current track to go to, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.share:
            {
                // The shared text comes from the service's now-playing text plus the uri of a
                // remote item, else from the playlist's current item, else from a numbered label.
                // Worked case: now-playing text T and remote uri U give listening_to(T) + " " + U.
                String currentTrackText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // get text describing running audio service
                    String currentText = audioService.getNowPlayingText();
                    if (currentText != null && currentText.length() > 0)
                    {
                        // Text equal to the no_track string is not used as a title, though a
                        // remote uri may still be appended.
                        if (!currentText.equals(getString(R.string.no_track)))
                        {
                            currentTrackText = getString(R.string.listening_to, currentText);
                        }
                    }

                    // append the url of the playing item
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (currentTrackText.length() > 0) currentTrackText += " ";
                        currentTrackText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // if not playing audio service, use the current item of the playlist
                    AudioItem audioItem = playlist.getCurrentItem();
                    currentTrackText = buildListeningText(audioItem);
                }

                // if that fails, fall back to a label for the track number
                if (currentTrackText.length() == 0)
                {
                    currentTrackText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                }

                // share it
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service's list matches this
     * one; AudioServiceReceiver ignores every broadcast while it is false, and the prev and next
     * buttons use it to choose between the service and the local list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Context Menu
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu item ids carry the track position and group ids select the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share, decoded again in onContextItemSelected.
        // Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, as reported by hasPhoneCapability.
            if (ringtoneEnabled && hasPhoneCapability())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group id selects the action; group 6 opens track
     * info, and groups 1 to 4 and 11 to 19 act on the track directly. Unknown groups, and items
     * with id -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id != -1)
        {
            int groupId = item.getGroupId();
            if (groupId != 6)
            {
                switch (groupId)
                {
                    case 1: // ringtone
                    {
                        if (ringtoneEnabled)
                        {
                            // Where system settings are writable (always so before API 23) the
                            // storage permission is checked next; otherwise the write-settings
                            // explanation is shown first and onActivityResult continues the
                            // request.
                            if (canWriteSettings())
                            {
                                requestStoragePermission(1, id);
                                break;
                            }
                            requestWriteSettingsPermission(1, id);
                        }
                        break;
                    }
                    case 2: // notification sound
                    {
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(2, id);
                                break;
                            }
                            requestWriteSettingsPermission(2, id);
                        }
                        break;
                    }
                    case 3: // alarm sound
                    {
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestStoragePermission(3, id);
                                break;
                            }
                            requestWriteSettingsPermission(3, id);
                        }
                        break;
                    }
                    case 4: // share
                    {
                        if (shareEnabled)
                        {
                            Intent shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null)
                                {
                                    String currentTrackText = buildListeningText(audioItem);
                                    if (currentTrackText.length() == 0)
                                    {
                                        currentTrackText = getString(R.string.listening_to,
                                                LabelFormatter.getLabel(this, currentTrackIndex));
                                    }

                                    // share it
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentTrackText);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    }
                    // Builds a PendingIntent that starts AudioService playing this index once the
                    // cache has downloaded the file, carrying the playlist id, the manager action
                    // prefix, the title and a PendingIntent for a manager load of the playlist
                    // file. Live streams and items that cannot be downloaded are skipped.
                    case 11: // play
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // and distinct request codes keep PendingIntents with otherwise
                                // equal intents separate.
                                int requestId = IdGenerator.next();
                                final Playlist localPlaylist = playlist;
                                final String localTitle = audioItem.title;
                                Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                                if (localPlaylist != null)
                                {
                                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                            localPlaylist.id);
                                }
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio41235_PlaylistManager.getActionPrefix());
                                if (localTitle != null && !localTitle.isEmpty())
                                {
                                    playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", localTitle);
                                }
                                Intent loadIntent = Audio41235_PlaylistManager.createLoadIntent(this,
                                        "Audio41235_playlist.json");
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this,
                                        requestId, playIntent, 0);

                                if (pendingIntent != null)
                                {
                                    // download the track and play it when done
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else
                                    {
                                        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    audioEventName();
                                    getString(R.string.Audio41235_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio41235");
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    case 12: // download
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                // Same pattern as play-after-download but with auto-play off: a
                                // direct call when the cache service is bound, else a start
                                // intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    case 13: // cancel download
                    {
                        // Cancelling needs the bound cache service; without it the request is
                        // dropped.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    {
                        playTrackAt(id);
                        audioEventName();
                        getString(R.string.Audio41235_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio41235");
                        break;
                    }
                    case 15:
                    {
                        playTrackAt(id);
                        audioEventName();
                        getString(R.string.Audio41235_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio41235");
                        break;
                    }
                    case 16: // pause
                    {
                        // Pause and stop act only when this list is in the service and the chosen
                        // row is its current index, so another track's menu cannot pause the one
                        // playing.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: // stop
                    {
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 18: // reset position
                    {
                        // If the row is the track loaded in the service, the player also seeks to
                        // 0; in either branch the cached progress for its uri is set to 0 when the
                        // cache service is bound, and the rows are redrawn.
                        if (audioService != null && playlist != null)
                        {
                            boolean cacheChanged = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(id), 0);
                                }
                                cacheChanged = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(id), 0);
                                cacheChanged = true;
                            }
                            if (cacheChanged)
                            {
                                RecyclerView.Adapter ad = recyclerView.getAdapter();
                                if (ad != null)
                                {
                                    ad.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    case 19: // delete
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // Deletion goes straight to the bound cache service or, without
                                // it, through a DELETE start intent carrying the uri.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            else if (playlist != null) // track info
            {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Called once settings are writable. Records type and track, then either asks for storage
     * permission with the type as request code, after a rationale dialog when the system wants
     * one, or, if already granted, sets the sound at once and clears the pending state.
     */
    private void requestStoragePermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's OK asks for the permission using pendingRequestType; any
            // other button or a cancel clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(Audio41235.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Worked case: type 2 with permission already granted sets the track as the notification
        // sound; unknown types only clear the pending state.
        switch (type)
        {
            case 1: setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            default: break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener dismissListener)
    {
        // One listener is given to both buttons, and it tells the choices apart by its which
        // argument. Cancelling the dialog clears the pending request through dismissListener.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(dismissListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the ringtone types from requestStoragePermission, and the track
     * comes from pendingRequestTrack. The pending state is cleared afterwards for every code,
     * granted or not, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted
                    setTrackAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * OK opens the system write-settings page for this package with request code 50, and
     * onActivityResult picks the request up from there; any other choice or a cancel clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingRequestTrack = trackIndex;

        // display dialog telling user why we need this permission
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                // user canceled or dismissed, reset to "inactive" state
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // user canceled or dismissed, reset to "inactive" state
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else
        {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Track info pop-up
    ///////////////////////////////////////////////////////////////////////////

    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata metadata)
    {
        // Receives fetched metadata (StreamMetadata.empty() when there is none), clears the task
        // and pending item, then on the handler's thread drops the spinner, builds the dialog text
        // and shows dialog 2. Artist, album and year are set to empty, which hides those rows in
        // onPrepareDialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog destroys the managed spinner, so the next info request
                    // recreates it together with its cancel listener.
                    removeDialog(3);

                    // build track info popup text
                    final String lineSeparator = System.getProperty("line.separator");

                    // metadata stuff
                    if (metadata == null || metadata == StreamMetadata.empty())
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // A non-empty stream song title is added under the item title with two
                        // line separators between them, for example "Track" + sep + sep + "Song".
                        // The status line reads online for any status other than 0.
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // tag info
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the fetched tags.
                    trackInfoDescription = audioItem.description;

                    // A new track's dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the alert once and calls onPrepareDialog each time it
                    // is shown, which copies the fields above into the view.
                    showDialog(2);

                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    if (isNewTrackInfo(audioItem.uri))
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

    // true unless the url is missing or is the last one whose status page failed
    private boolean isNewTrackInfo(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the two managed dialogs: 2 is the info alert around a freshly inflated trackInfoView,
     * whose OK and cancel both clear showingTrackInfo; 3 is an indeterminate spinner whose cancel
     * aborts the running fetch. Content is filled in onPrepareDialog, which runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                // Inflated with a null parent because the dialog supplies the container; the view
                // is kept in a field for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(final DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(final DialogInterface dialog)
                    {
                        // cancel the task only if it is still running
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the track info fields; dialog 3 starts the background fetch that
     * will fill them.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2: // track info alert
            {
                // Nothing is filled unless the dialog is marked as showing and its view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title is replaced by the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, server status, description)
                    // shows its heading, rule and text only for non-empty text and sets all three
                    // to GONE otherwise; the four blocks below follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the view has laid out the new
                                // text; it is applied only when a description is shown.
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Chooses the fetch by item type: a live stream reads the server status with
            // MetadataFetchTask unless its uri failed before; a bundled asset has its tags read by
            // AssetInfoTask; anything else uses RemoteFetchTask on the uri. Each path returns
            // after starting its task, leaving the spinner up.
            case 3: // progress spinner
            {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // live stream: read the server's status page unless it failed last time
                        if (isNewTrackInfo(audioItem.uri))
                        {
                            pendingTrackItem = audioItem;
                            // A status page that fails has its uri remembered.
                            Audio41235MetadataTaskCallback metadataListener =
                                    new Audio41235MetadataTaskCallback(this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        // A stream whose status page failed last time is shown at once with empty
                        // metadata, without another network attempt.
                        showTrackInfo(audioItem, StreamMetadata.empty());
                        return;
                    }

                    pendingTrackItem = audioItem;
                    Audio41235MetadataListener tagsListener = new Audio41235MetadataListener(this, audioItem);
                    // Assets are opened through the AssetManager, remote files by uri; both report
                    // to the same tags listener.
                    if (audioItem.isAsset())
                    {
                        // read tags from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String trackInfoAssetName = audioItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // Worked case: playlist folder "music" and uri "a.mp3" give
                            // "music/a.mp3"; a null or empty folder gives "a.mp3".
                            String assetPath = path != null && !"".equals(path)
                                    ? path + "/" + trackInfoAssetName : trackInfoAssetName;
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is absent.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // On failure the task and pending item are cleared and an error
                            // runnable is posted to the handler, leaving nothing running for the
                            // spinner.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio41235AssetErrorRunnable(this, audioItem));
                            }
                            return;
                        }
                    }

                    // read tags from the remote file
                    RemoteFetchTask remoteTask = new RemoteFetchTask(tagsListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // use a handler so that at least the app will not lock up
                if (handler != null)
                {
                    // The spinner is removed and a toast says why.
                    handler.post(new Audio41235InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
        }
    }

    /**
     * Only request code 50, the write-settings screen, is handled here: with the grant the stored
     * request continues to the storage check, without it the request is dropped. Every result is
     * passed to the base class afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // resume now that permission was just granted
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ringtones
    ///////////////////////////////////////////////////////////////////////////

    private boolean hasPhoneCapability()
    {
        // A missing TelephonyManager counts as having a phone; otherwise PHONE_TYPE_NONE means the
        // device has no telephony radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for TYPE_RINGTONE only, that telephony exists; each failure
     * shows a toast and stops. On success SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setTrackAsRingtone(int index, int type)
    {
        String string = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(string))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                if (item != null)
                {
                    // if live stream, do not attempt setting ringtone
                    if (item.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // do not attempt ringtone type if does not have phone
                    if (!hasPhoneCapability()
                            && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // set as ringtone, notification sound, or alarm sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is sent alongside the item, as onPrepareDialog also joins it to
                    // asset uris.
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // inform user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value;
     * setTrackAsRingtone passes only those three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    ///////////////////////////////////////////////////////////////////////////
    // View.OnClickListener Methods
    ///////////////////////////////////////////////////////////////////////////

    private String buildListeningText(AudioItem audioItem)
    {
        // Formats the title with whichever of artist, album and year are non-empty,
        // comma-separated in parentheses, and appends the uri for remote items. Worked cases:
        // title T, album A, year Y give "T (A, Y)"; title only gives "T"; no title falls back to
        // the uri. The result always passes through listening_to, even when empty.
        String currentTrackText = "";

        if (audioItem != null)
        {
            String text2 = audioItem.title;
            if (text2 != null && text2.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    currentTrackText += text2 + " (";
                    if (hasArtist)
                    {
                        currentTrackText += artist;
                        if (hasAlbum)
                        {
                            currentTrackText += ", " + album;
                        }
                        if (hasYear)
                        {
                            currentTrackText += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        currentTrackText += album;
                        if (hasYear)
                        {
                            currentTrackText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        currentTrackText += year;
                    }
                    currentTrackText += ")";
                }
                else
                {
                    currentTrackText = text2;
                }
                // Remote items get their uri after a space, so the shared text points at the
                // stream or file.
                if (audioItem.isRemote())
                {
                    if (currentTrackText.length() > 0) currentTrackText += " ";
                    currentTrackText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                currentTrackText = audioItem.uri;
            }
        }

        currentTrackText = getString(R.string.listening_to, currentTrackText);

        return currentTrackText;
    }

    /**
     * Play sends the whole list to the service with the current index, or 0 without a list. Prev
     * and next go to the service only while it plays this list; otherwise they only move the local
     * current index and redraw the rows.
     */
    @Override
    public void onClick(View view)
    {
        // The click listener is shared by all player buttons, so the view id picks the action.
        if (view == null) return;
        switch (view.getId())
        {
            case R.id.play:
            {
                if (audioService != null)
                {
                    // tell the audio service to start playing the current item of the queue
                    audioService.setPlaylist(playlist);
                    // Installing the list again before the play intent lets the service play this
                    // screen's list even if it held another one.
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    audioEventName();
                    getString(R.string.Audio41235_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41235");
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // Without this list in the service, previous only moves the highlighted row and
                // starts no playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) ad.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter ad = recyclerView.getAdapter();
                        if (ad != null) ad.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // switch shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // inform user that shuffle is on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // inform user that shuffle is off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
            {
                // switch repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast at each step.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        // inform user that we are repeating this song
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        // inform user that we are repeating all songs
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        // inform user that repeat is off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UIX
    ///////////////////////////////////////////////////////////////////////////

    private void showToast(final String str)
    {
        // Null or empty text is ignored; the Toast is created once with empty text and then reused
        // with new text on each call.
        if (str != null && str.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * Swaps a progress view into the refresh item; if the item does not exist yet, the request is
     * remembered in progressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressOnReady = false;
        }
        else
        {
            progressOnReady = true;
        }
    }

    /**
     * Restores the refresh item's normal view and clears any remembered request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }
        progressOnReady = false;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other value
     * reset the drawable and tint it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    ib.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    ib.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ALL_TRACKS uses the repeat drawable and ONE_TRACK the repeat-one drawable, both tinted
     * primary; OFF and anything else use the repeat drawable tinted secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView ib = (ImageView)findViewById(R.id.indicator_repeat);
        if (ib != null)
        {
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    ib.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    ib.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default:
                {
                    ib.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    ib.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setCurrentTimeText(String time)
    {
        // The view is looked up once and kept; unlike the title and seek bar it is not released in
        // onStop.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time)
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

    /**
     * statusText is updated even when no title view is found, so the text can still be saved and
     * compared later.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void startTitleBlink()
    {
        // Does nothing until the current-time view has been looked up; the blink stops and the
        // view is left visible.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the controls from the service: with this list in the service it enables the bar,
     * sets its maximum to the duration, shows position and total, and starts the one-second poller
     * when playing; otherwise it resets everything to 0:00 and the no_track title. Returns early
     * when the layout has no seek bar.
     */
    private void refreshPlaybackUi()
    {
        // get seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // if playing this playlist, show state
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                // if controls are new and no statusText, show the title
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int audioPosition = audioService.getPosition();
                if (audioPosition != -1)
                {
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // -1 is treated as an unknown duration and shown as 0:00.
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                // start updating if playing
                if (audioService.isPlaying())
                {
                    // Starts the progressRunnable chain, which keeps going while the service
                    // reports playing.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A drag seeks the service only while it plays this list, but the time label follows
            // the thumb either way; programmatic progress changes are ignored because fromUser is
            // false for them.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override public final void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public final void onStopTrackingTouch(SeekBar seekBar) { }
            });
            updatePlayButtons(audioService.isPlaying());
            return;
        }

        // The service is absent or on another playlist: reset the controls, show "no track" and
        // stop blinking.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startTitleBlink();
        // Rows are redrawn so their per-track play state clears as well.
        RecyclerView.Adapter ad = recyclerView.getAdapter();
        if (ad != null) ad.notifyDataSetChanged();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Play Buttons
    ///////////////////////////////////////////////////////////////////////////

    private void updatePlayButtons(boolean isPlaying)
    {
        // change pause/play button appearance
        boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        // hide or show play button (always in case it was null the first time)
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // When both buttons exist exactly one is visible: pause only while the service is playing
        // this list, play otherwise.
        if (playButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // hide or show pause button (always in case it was null the first time)
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Background tasks
    ///////////////////////////////////////////////////////////////////////////

    private void loadPlaylistWithMaxAge(long maxAge)
    {
        // Asks the manager to LOAD the json file with the given age limit; it answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.action.LOAD",
                null, this, Audio41235_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41235_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        // The manager saves its static current playlist, so the local list is published there
        // before the SAVE intent is started.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.action.SAVE",
                null, this, Audio41235_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41235_playlist.json");
        Audio41235_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Takes the activity as a parameter and is called from CacheSyncTask; it returns true only
     * when the cache service is bound, the name is non-empty and a file exists at the path the
     * service gives for it.
     */
    private static boolean hasCachedFile(Audio41235 activity, String fileName)
    {
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    // hands a newly loaded playlist to the audio service, keeping its current track if possible
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service list does not match the field playlist: if it also fails to
                // match newPlaylist the service is left untouched; otherwise the current index is
                // carried over. In every other case the new list takes the service's playback
                // state and is installed with start position 0.
                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept when it still points at the item playing;
                    // otherwise the playing item is searched for in the new list by item, then by
                    // uri. Worked case: index 3 holds item X while Y plays, and Y sits at 5 in the
                    // new list, so the new list's current index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A search that finds nothing leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static boolean traceRefresh()
    {
        return true;
    }

    private static boolean traceSeekBar()
    {
        return false;
    }

    private static boolean traceNowPlaying()
    {
        return true;
    }

    /**
     * Returns false; onServiceConnected passes the result to setAutoPlay, which keeps auto-play
     * off.
     */
    private static boolean traceCache()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reconciles the cache service's per-uri records with files on disk and with playback: clears
     * the cached flag when caching is off or the file is gone, promotes DOWNLOADED records to
     * cached, starts queued downloads when auto-download is on, and marks the current track
     * PLAYING, STREAMING or PAUSED. It returns whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since every step dereferences it.
         */
        Audio41235 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // get settings
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isAudioPlayingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another list a placeholder item is compared instead
                    // of the service's current item.
                    AudioItem audioItemPlaying = isAudioPlayingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            boolean thisTrackPlaying = audioItem.isSameAs(audioItemPlaying);
                            if (activity.audioCacheService.isReady(fileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                // Worked cases: cached with the file present and caching on stays
                                // unchanged; cached with the file missing loses its flag;
                                // DOWNLOADED but not flagged becomes cached if the file exists,
                                // else returns to NONE.
                                if (cacheItem.cached)
                                {
                                    // marked as downloaded, make sure the file exists
                                    if (!(cacheEnabled && hasCachedFile(activity, cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setFlag(fileUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(fileUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // check download progress
                                CacheItem.CacheState presence = cacheItem.state;
                                // A QUEUED record starts downloading only when auto-download is on
                                // and the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING record for any track other than the one playing from
                                // this list becomes STOPPED.
                                if (autoDownload && presence == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((presence == CacheItem.CacheState.PLAYING
                                        || presence == CacheItem.CacheState.STREAMING)
                                        && (!isAudioPlayingPlaylist || !thisTrackPlaying))
                                {
                                    // not the current track, set to stopped
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // mark the current track with the playback state
                            if (isAudioPlayingPlaylist && thisTrackPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused gets no
                                    // status and does not count as a change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file-presence checks run; no playback
                    // state is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fileUri = audioItem.uri;
                            if (activity.audioCacheService.isReady(fileUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileUri);
                                if (cacheItem.cached)
                                {
                                    // marked as downloaded, make sure the file exists
                                    if (cacheEnabled && hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(fileUri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && hasCachedFile(activity, cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setFlag(fileUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result is read back by onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the task was not cancelled, something changed and the
         * RecyclerView still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null)
                {
                    ra.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            traceCache();
        }
    }

    /**
     * Acts on service broadcasts only while the service plays this list. STATE_CHANGED updates
     * buttons, title, blink and rows per state; POSITION_CHANGED moves the bar and time;
     * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get extras and broadcast type
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action))
            {
                // service changed state
                String strState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                switch (state)
                {
                    case Preparing:
                    {
                        // The title switches to the new track's text while it is still preparing.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        startTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        // Preparing shows the pause button, resets the bar and time, and stops
                        // the blink.
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // reset current time view
                        if (seekBar == null)
                        {
                            // The bar is looked up again if onStop released it, so the reset
                            // reaches the view.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // start updating seek bar
                        traceRefresh();
                        // refreshPlaybackUi restarts the one-second poller, since the previous
                        // chain ended when playback stopped.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        // Pausing shows the play button and starts the blink.
                        updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the current row's indicator follows
                // the service.
                RecyclerView.Adapter ad = recyclerView.getAdapter();
                if (ad != null)
                {
                    ad.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action))
            {
                // seek position changed
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra gives 0.
                    int seekPosition = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                traceSeekBar();
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                traceNowPlaying();
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; non-empty text is blanked while the
                // service is Stopped and the title shows something other than no_track, matching
                // the empty title the Stopped case sets.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null
                            && !statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // Only ERROR acts here, and a non-null ERROR_MESSAGE replaces the title.
            if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED swap in the manager's static playlist while keeping the stored repeat
     * and shuffle modes; NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the swap: the service counts as on this list when it holds no
                // list or its list matches the old local one.
                boolean isAudioPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // save repeat and shuffle modes
                Playlist.RepeatMode conservedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode conservedShuffleMode = getShuffleMode();

                // use the playlist from the file manager
                Playlist loadedPlaylist = Audio41235_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // set the new playlist
                    playlist = loadedPlaylist;

                    // reapply the repeat and shuffle modes
                    playlist.repeatMode = conservedRepeatMode;
                    playlist.shuffleMode = conservedShuffleMode;
                    // The service may get the new list here and again below when it was on the old
                    // one.
                    syncServicePlaylist(playlist);

                    // update the ui
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is written back to the json file through the manager.
                    savePlaylistToFile();

                    // if playing this playlist, set as new playlist
                    if (isAudioPlayingPlaylist)
                    {
                        // A service that held no list or the old one is handed the new list with
                        // start position 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // refresh buttons
                    traceRefresh();
                    refreshPlaybackUi();
                    traceSeekBar();

                    // if audio service is paused, start title blink
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        // A service paused on this list restarts the title blink, as
                        // onServiceConnected does.
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                    traceCache();
                }
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A load that yields no list leads to expansion, whose SAVE_AFTER_EXPANDING flag
                // writes the file that later loads read.
                startPlaylistExpansion();
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case except that the list is not saved here, since the
                // expansion was started with SAVE_AFTER_EXPANDING.
                boolean isAudioPlayingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // save repeat and shuffle modes
                Playlist.RepeatMode conservedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode conservedShuffleMode = getShuffleMode();

                // use the playlist from the file manager
                Playlist expandedPlaylist = Audio41235_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    // set the new playlist
                    playlist = expandedPlaylist;

                    // reapply the repeat and shuffle modes
                    playlist.repeatMode = conservedRepeatMode;
                    playlist.shuffleMode = conservedShuffleMode;
                    syncServicePlaylist(playlist);

                    // update the ui
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // if playing this playlist, set as new playlist
                    if (isAudioPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceCache();
                }

                // stop the animation if it is still running
                stopRefreshAnimation();
                return;
            }
            if (!"com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio41235.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a STATUS extra naming a PlaylistStatus constant; valueOf throws
                // for any other name. Saving and loading errors return with no change, an
                // expansion error stops the animation.
                String status = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
