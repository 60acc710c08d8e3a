/*
 * Drives an audio playlist screen: it lists tracks in a RecyclerView, mirrors the state of a bound
 * AudioService in a control panel, and sends user commands to that service as intents. The
 * playlist is either built straight from resource arrays or, when Playlist.isExpandable says so,
 * obtained from Audio337436_PlaylistManager through LOAD, EXPAND and SAVE intents. The manager's
 * answers arrive as local broadcasts that swap in a new playlist and hand it to the service. The
 * playlist and audioService fields are the state nearly every method reads. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds the services and
 * unregisters the receivers. Context-menu actions cover track info lookups run in background
 * tasks, cache downloads, and a ringtone flow that passes a write-settings step and a storage
 * permission step before SetRingtoneService is started.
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

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.AdvanceReason;
import com.dalvitix.dev22.hindiaudiobible.Playlist.LoadPolicy;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;


/**
 * Activity that is at once the click listener for the control buttons and the item-click and
 * context-menu listener for its PlaylistAdapter, so every user command enters through onClick,
 * onItemClick or onContextItemSelected and ends up as an intent to AudioService,
 * AudioCacheService, SetRingtoneService or the playlist manager.
 */
public class Audio337436

    extends AndromoActivity

    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener

{
    private static boolean logEnabled = true;
    /**
     * Static, so one helper is shared by every instance of the activity; isHelperEnabled queries
     * it with the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86400000). onCreate and onRestart pass it as
     * the maximum age of a saved playlist.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    // configuration values
    private int controlsBackgroundColor;



    @Override

    protected final boolean isHelperEnabled()
    {
        return activityHelper.isEnabled(this, "none");
    }



    @Override

    public final String[] getActivityClasses()
    {
        // The activity class list comes from the activity_000_classes string array, so changes to
        // it belong in resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }



    @Override

    protected final String getActivityTitle()
    {
        return getString(R.string.Audio337436_activity_title);
    }



    @Override

    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }



    /** Current status text. */

    private String statusText;

    /** Reference to the service that controls audio playback. */

    private AudioService audioService;

    /** Receives status change notifications from the audio service. */

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True from the cache connection callback until onStop or a disconnect; onStart binds the
     * cache service again only while this is false.
     */
    private boolean audioCacheBound;

    /** Reference to the service that downloads, stores and caches audio. */

    private AudioCacheService audioCacheService;

    /** Receives broadcasts notifying when ringtones are set. */

    private SetRingtoneReceiver setRingtoneReceiver;

    /** Receives broadcasts about playlist loading, saving and expanding. */

    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Used to register the receivers for local broadcasts. */

    private LocalBroadcastManager localBroadcastManager;

    // variables related to caching downloaded audio
    private CacheSyncTask cacheSyncTask;

    // variables related to displaying track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState captures it and
     * onCreate restores it. onPrepareDialog reapplies it through a posted scrollTo, and
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are filled by showTrackInfo and carried across recreation in the
     * saved Bundle. onPrepareDialog reads them, and a null or empty value hides that section of
     * the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before DIALOG_PROGRESS is shown and cleared when
     * the result arrives, the fetch fails or the dialog is cancelled. If it is in the saved
     * Bundle, onCreate asks for the playlist with a maximum age of 0 instead of one day.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Uri compared by isNewMetadata. A live stream whose uri equals it skips the network fetch and
     * shows empty metadata. It is volatile, so a write made on any thread is visible to the reads
     * on the UI thread.
     */
    volatile String lastBadUrl;

    // variables related to the explicit playlist UI
    private boolean playlistExpandable;
    /**
     * When true, the next point that has both a playlist and a connected service starts track 0.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance just before the activity is recreated, and
     * reset in onPause.
     */
    private boolean configurationChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item. startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so that onCreateOptionsMenu
     * can start it once the item is available. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    // variables related to the player controls and audio playback
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListener cacheListener;

    /**
     * onStop sets seekBar and trackTitleView to null, and they are looked up again on demand. The
     * other views are looked up once, lazily, by their setters.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to LabelFormatter.getLabel as the last-resort share label when no other text could be
     * built.
     */
    int currentTrackIndex = -1;

    /** Request code for most recent permission request. */

    private int permissionRequestCode = -1;

    /** The track index for the track last selected by the user. */

    private int permissionTrackIndex = -1;

    /** The type of player used to play audio streams. */

    private PlayerType playerType = PlayerType.STREAM;

    /** Reusable toast to make it easier to display status messages to the user. */

    private Toast statusToast = null;

    /**
     * Tints used by applyColorTheme and the shuffle and repeat icons. They are replaced once
     * applyColorTheme resolves a toolbar theme or receives an explicit color.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound follows the player connection. bindRequested marks a bind already sent, so
     * onStart does not call bindService again before the connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the matching context menu entries and their handlers. With these initial
     * values, only the share entry is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Visibility phase of the current time text, flipped on each titleBlinker tick.
     */
    private boolean blinkState = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. showTrackInfo and the metadata error paths use it to run dialog
     * work there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Filled in onCreate from the default display when one is available.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. The first of
     * onServiceConnected or refreshPlaylistAdapter to see both a playlist and the service consumes
     * it and sets it back to -1.
     */
    private int autoPlayTrack = -1;



    /**
     * Lower-cases the literal, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }



    /**
     * Handles lifecycle of AudioService. Keeps the service reference while
     * bound and syncs the playlist with the service when connected.
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when binding completes. It refreshes the controls, restarts blinking for a paused
        // service, reconciles the service playlist with this one and then honours any pending
        // auto-play request.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service. get() can yield null, which is why
            // every later use in this callback checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isPlaylistPlaying())
            {
                // A paused service playing this playlist makes the time blink.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // A service with no tracks gets this playlist without starting playback. A service
            // that already holds a matching playlist is not overwritten; this activity adopts the
            // service's object instead, so both share one current index and the adapter shows what
            // the service is playing.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // The requested track is started only under the same stopped-or-paused-elsewhere
                // rule used in refreshPlaylistAdapter, and the request is consumed either way so
                // it fires at most once.
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike refreshPlaylistAdapter, this path starts track 0 without checking
                    // whether the service is stopped or paused.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons read the persisted modes and are refreshed after the service playlist may
            // have been replaced above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects the shared audio_cache.dat file and then
     * merges in this activity's own Audio337436_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337436_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioCacheBound = false;
            // cacheListener is dropped together with the connection.
            cacheListener = null;
        }
    };



    /**
     * Handles activity lifecycle event for {@link #onCreate(Bundle)}.
     */

    @Override

    public void onCreate(Bundle savedInstanceState)
    {
        // Inflates the controls, wires their listeners, restores saved state, reads the intent and
        // then creates the playlist, either directly or through the playlist manager. Binding to
        // the services waits for onStart.
        super.onCreate(savedInstanceState);

        // Becomes true when a track info fetch was in progress before recreation, which lowers the
        // playlist age bound to 0 further down.
        boolean gettingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio337436_activity_title);

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerControlsStub != null)
        {
            // The controls layout is inflated into the stub. With NO_ID as the inflated id, the
            // inflated root keeps its own id. The stub is hidden if inflation produced no view.
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(android.view.View.NO_ID);

            View playerControlsView = playerControlsStub.inflate();

            if (playerControlsView == null)
            {
                playerControlsStub.setVisibility(android.view.View.GONE);
            }
        }

        // Null checks here match the lazy lookup in updatePlayButtons, so both places share the
        // same button references.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // create a recycler view
        //
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it can skip a
        // full relayout when items change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        playlistView.setLayoutManager(layoutManager);

        // The keys read here must match those written in onSaveInstanceState, including the
        // LastBad7Html spelling.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
            {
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

            // Restores the title text before any service connects; updatePlayerControls may
            // replace it later.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restoring these three values lets the refresh action and its spinner reappear
            // without asking the manager again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read any information from the intent that was passed
        Intent intent = getIntent();

        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // create or expand the current playlist
        //
        if (!Audio337436_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Decided from the track types and track files arrays. Expandable playlists go through
            // the manager and get a refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337436_track_types, R.array.Audio337436_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Keep the expanded version of the playlist cached and check
                // for updates once per day.
                //
                long minimumAge = MILLISECS_PER_DAY;

                // While track info was showing or being fetched, the age bound becomes 0 instead
                // of 86400000.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    minimumAge = 0;
                }

                // Replies are handled by PlaylistManagerReceiver, which onStart registers.
                requestPlaylistLoad(minimumAge);
            }
            else
            {
                // Builds the whole playlist synchronously from the four resource arrays. Path and
                // id match those used by requestPlaylistExpand, and the modes come from the
                // persisted preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio337436/playlist_351960_214224_337436";

                builder = builder.addTracks(this,
                    R.array.Audio337436_track_files,
                    R.array.Audio337436_track_titles,
                    R.array.Audio337436_track_descriptions,
                    R.array.Audio337436_track_types);

                builder.loadPolicy = LoadPolicy.AUTOMATIC;

                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                builder.id = getClass().getName();

                playlist = builder.build();

                // Attaches the new playlist to the list and applies any auto-play request if the
                // service is already bound.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // must set the property before checking whether the menu should
            // display a refresh action
            //
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337436_track_types, R.array.Audio337436_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet in onCreate, so startRefreshAnimation only sets
            // startProgressWhenReady, and onCreateOptionsMenu replays it.
            if (Audio337436_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Set the hardware buttons to control the app's music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // make sure the ad banner is created
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // try to determine the display rotation type
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Passing -1 makes applyColorTheme derive the colors from the toolbar theme.
        applyColorTheme(-1);
    }



    /**
     * Applies the given color to the player controls; -1 uses the toolbar theme color.
     */

    private void applyColorTheme(int selectedColor)
    {
        // default color to use for text and UI elements
        if (selectedColor == -1)
        {
            // A themeId of 0 means the attribute did not resolve; accentColor then keeps its
            // previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else
        {
            accentColor = selectedColor;
        }

        // default color to use for secondary UI elements, such as shuffle or
        // repeat icons that may not be active
        secondaryColor = accentColor;

        // secondaryColor starts equal to the accent and becomes a derived inactive shade only when
        // the toolbar theme resolves.
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // set matching theme stuff
        //
        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            // SRC_IN paints every opaque pixel of the icon with the color, so the icon keeps its
            // shape but takes the tint.
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null)
        {
            // Shuffle and repeat start in the inactive tint. updateShuffleIcon and
            // updateRepeatIcon switch them to the accent when a mode is on.
            indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null)
        {
            totalTime.setTextColor(accentColor);
        }
    }



    @Override
    protected final void applyToolbarColors(int pageColor, int accentColor)
    {
        // A pageColor of -1 leaves the controls background alone. accentColor is passed on to
        // applyColorTheme, where -1 again means use the theme.
        if (pageColor != -1)
        {
            controlsBackgroundColor = pageColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyColorTheme(accentColor);
    }



    /**
     * Handles activity lifecycle event for {@link #onStart()}
     */

    @Override

    protected void onStart()
    {
        // Binds both services and registers the three local receivers. Each step is guarded so
        // that a repeated start does not duplicate it.
        super.onStart();

        // Read from preferences on each start, although the bind and play intents in this class
        // send player type 0.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the current service
        //
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the service if needed. Binding alone does not deliver the
            // START action to the service's onStartCommand.
            Intent playAudio = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            playAudio.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

            bindService(playAudio, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start while unbound; the connection callback then loads the cache files.
        if (!audioCacheBound)
        {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register a receiver for player status changes and messages
        //
        if (audioServiceReceiver == null)
        {
            // Receivers are created only while their field is null, and onStop unregisters and
            // nulls each one, so each start registers exactly one instance of each.
            IntentFilter playerFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
        }

        // register a receiver for ringtone results
        //
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // register a receiver for updates from the playlist manager
        //
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        // Runs before either connection completes, so it usually shows the stopped state.
        // onServiceConnected calls it again once the service is known.
        updatePlayerControls();
    }



    /**
     * Handles activity lifecycle event for {@link #onRestart()}
     */

    @Override

    protected void onRestart()
    {
        // Runs only when the activity comes back from being stopped. For an expandable playlist it
        // refreshes ads and resumes the manager work that matches the last status.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio337436_PlaylistManager.getStatus(this);

            // EXPANDED triggers a fresh expansion and SAVED triggers a load bounded to one day;
            // any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(MILLISECS_PER_DAY);
            }
        }
    }



    /**
     * Handles activity lifecycle event for {@link #onResume()}
     */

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
     * Handles activity lifecycle event for {@link #onPause()}.
     */

    @Override

    protected void onPause()
    {
        super.onPause();

        // Saves the list position and player state on every pause, so refreshPlaylistAdapter can
        // restore the scroll position later.
        savePlaylistPosition();
        configurationChanging = false;
    }



    @Override
    public final void refreshAds()
    {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }



    /**
     * Handles activity lifecycle event for {@link #onStop()}.
     */

    @Override

    protected void onStop()
    {
        super.onStop();

        // The playlist is handed to the manager for saving unless a save or an expansion is
        // already under way.
        if (playlistExpandable)
        {
            boolean savingOrExpanding = Audio337436_PlaylistManager.isSavingOrExpanding(this);

            if (!savingOrExpanding)
            {
                requestPlaylistSave();
            }
        }

        // cancel(true) makes the per-track loop in doInBackground stop at its next isCancelled
        // check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both services are unbound here and bound again in onStart. audioCacheService is cleared
        // at once, but audioService is kept until onDestroy.
        if (audioCacheBound)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheService = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        // Unregister the receiver for player status changes and messages
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the receiver for ringtone results
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the receiver for playlist manager updates
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With trackTitleView cleared, the next updatePlayerControls fetches the now-playing text
        // from the service again, and both views are looked up afresh after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the action view and any deferred start request.
        stopRefreshAnimation();
    }



    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch and drops the item and service references before
        // stopping the blinker.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        titleBlinker.stop();
        super.onDestroy();
    }



    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // the activity is about to be recreated
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }



    /**
     * Handles activity lifecycle event for {@link #onSaveInstanceState(Bundle)}.
     */

    @Override

    public void onSaveInstanceState(Bundle outState)
    {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch is in progress; its absence tells onCreate that
        // no fetch was pending.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is omitted and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }



    @Override
    protected void onUserLeaveHint()
    {
    }



    /**
     * Ask the playlist manager to expand the playlist.
     */

    private void requestPlaylistExpand()
    {
        // The manager receives a template playlist through setCurrentPlaylist, which is set before
        // the EXPAND intent is sent. The intent carries the resource ids of the track arrays and
        // the JSON file name, and SAVE_AFTER_EXPANDING asks the manager to save the result.
        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio337436_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337436/playlist_351960_214224_337436";
        builder.loadPolicy = LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();

        builder.id = getClass().getName();

        // The template carries only path, policy, modes and id; the tracks come from the resource
        // arrays passed below.
        Audio337436_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337436_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337436_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337436_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337436_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337436_playlist.json");

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
        // ERROR_EXPANDING status.
        startRefreshAnimation();
    }



    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved list position and, if the service is already bound, applies a pending
     * auto-play request.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null)
        {
            // The activity serves as both the item click listener and the context menu listener of
            // the adapter.
            PlaylistAdapter.ContextMenuListener contextListener = this;

            int layoutId = R.layout.audio_list_row_audio337436;

            playlistView.setAdapter(new PlaylistAdapter(this,
                this, contextListener, playlist, layoutId));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // listIndex is written by savePlaylistPosition; the default of 0 applies when nothing
            // has been saved yet.
            int listPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // The && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !samePlaylist). A stopped service always starts the requested track. A
                // service paused on another playlist also switches. A service paused on this same
                // playlist keeps its position, and the request is only cleared.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                // A pending start of the first track follows the same stopped-or-paused-elsewhere
                // rule as the explicit track above.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }



    /**
     * Handle item selection events fired by the playlist view.
     *
     * @param index the index of the item selected
     */

    @Override

    public final void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) return;

        playTrackAt(index);

        getEventName();
        getString(R.string.Audio337436_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337436");
    }



    /**
     * Request playback of the specified track.
     *
     * @param trackIndex the index of the track to be played
     */

    private void playTrackAt(int trackIndex)
    {
        // The local current index moves even when no track or service is available to play it.
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;

        // A null track or a missing service skips the play request entirely.
        if (track != null && audioService != null)
        {
            // The service gets this playlist starting from position 0 with auto-play off, and then
            // the play intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playTrack.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);

            startService(playTrack);
            // Makes updatePlayerControls reload the title from the service.
            trackTitleView = null;

            // When the service is not bound, the same intent is used to bind it, and
            // onServiceConnected refreshes the controls instead of this method.
            if (!serviceBound)
            {
                bindRequested = true;

                bindService(playTrack, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }



    /**
     * A named preferences file, separate from the activity's own getPreferences file; it holds the
     * REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }



    /**
     * Applies the mode to the service and to the local playlist, updates the icon and persists the
     * enum name, so getRepeatMode returns it from then on. A null or empty message skips the
     * toast, which is how the menu path stays silent.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String statusMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showStatusToast(statusMessage);
        }
    }



    /**
     * The local playlist is reshuffled each time SHUFFLE is applied; SEQUENTIAL only sets the mode
     * field here.
     */
    private void applyShuffleMode(ShuffleMode shuffleMode, String statusMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service copy is shuffled only when hasSameOrder reports that its order
                // differs from the local one. This avoids a second shuffle when both fields hold
                // the same playlist object, as after onServiceConnected.
                boolean tracksMatch = playlist != null ? servicePlaylist.hasSameOrder(playlist) : false;

                if (!tracksMatch)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0)
        {
            showStatusToast(statusMessage);
        }
    }



    /**
     * Preferences take precedence, and a missing key defaults to OFF. Enum.valueOf returns a
     * constant or throws, so the playlist and service fallbacks apply only when
     * getAudioPreferences returns null.
     */
    private RepeatMode getRepeatMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        RepeatMode repeatMode = preferences != null
            ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()))
            : null;

        if (repeatMode == null)
        {
            repeatMode = playlist != null ? playlist.repeatMode : audioService != null
                ? audioService.getRepeatMode() : RepeatMode.OFF;
        }

        return repeatMode;
    }



    /**
     * Same lookup as getRepeatMode, using the PLAYLIST_MODE key and a SEQUENTIAL default.
     */
    private ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences = getAudioPreferences();
        ShuffleMode shuffleMode = preferences != null
            ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()))
            : null;

        if (shuffleMode == null)
        {
            shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null
                ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }



    /**
     * Save the most recent playlist position.
     */

    private void savePlaylistPosition()
    {
        // Stores the first fully visible row, or 0 when there is none (for example, an empty
        // list). When a playlist exists, it also stores the playlist's player state name and its
        // current index.
        if (layoutManager != null)
        {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) listPosition = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listPosition);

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



    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if they are present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, the share item is forced onto the action bar with its share icon.
        if (shareActionVisible)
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

        // The refresh item is kept only for expandable playlists. An animation requested earlier
        // through startProgressWhenReady starts now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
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



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu is shown, checks the submenu entries that match the persisted shuffle
        // and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();

                // OFF, and any value without its own case below, checks the off entry.
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Decides whether the item also goes to the superclass; the shuffle entries leave it
        // false.
        boolean performedAction = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows a notice.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                performedAction = true;
                break;
            }

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                boolean shuffle = item.getItemId() == R.id.shuffle_mode_on;

                applyShuffleMode(shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL, null);

                performedAction = false;
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                RepeatMode repeatMode = RepeatMode.OFF;

                switch (item.getItemId())
                {
                    case R.id.repeat_mode_single: repeatMode = RepeatMode.ONE_TRACK; break;
                    case R.id.repeat_mode_all: repeatMode = RepeatMode.ALL_TRACKS; break;
                }

                // Repeat changes from the menu apply only while a playlist exists; otherwise the
                // item passes to the superclass.
                if (playlist != null)
                {
                    applyRepeatMode(repeatMode, null);
                    performedAction = true;
                }

                break;
            }

            case R.id.share:
            {
                // initialize the info text to a default value
                String messageText = "";

                // The label prefers the service's now-playing text, skipping the no_track
                // placeholder, and appends the uri of a remote item. For example, the text "Song"
                // and a remote item give listening_to filled with "Song", then a space and the
                // uri. Without a service track, buildTrackLabel labels the playlist's current
                // item.
                if (audioService != null && audioService.hasTrack())
                {
                    // use what's playing if it is available
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        messageText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote())
                    {
                        if (messageText.length() > 0)
                        {
                            messageText += " ";
                        }

                        messageText += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    messageText = buildTrackLabel(playlist.getCurrentItem());
                }

                // if all else failed, try using the default status message
                if (messageText.length() == 0)
                {
                    // Last resort when both sources produced an empty string.
                    messageText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                // Set the default text to share
                shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                startActivity(shareIntent);

                performedAction = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // The stop request is sent to the service as an intent, and it is skipped when
                    // no service is bound.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                performedAction = true;
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved first because the expanded playlist replaces the
                // adapter's data.
                savePlaylistPosition();
                requestPlaylistExpand();

                getEventName();
                getString(R.string.Audio337436_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337436");

                Analytics.trackEvent("Audio", "Refresh", null);

                performedAction = true;
                break;
            }
        }

        if (!performedAction) return super.onOptionsItemSelected(item);
        return true;
    }



    /**
     * Check whether the app is playing the current playlist.
     */

    private boolean isPlaylistPlaying()
    {
        // False when either side is missing; otherwise it reports whether this playlist matches
        // the service's. Receivers and control updates use this test to decide whether service
        // events concern this screen.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        return (audioService != null && playlist != null) && playlist.matches(servicePlaylist);
    }



    /**
     * Handle context menu creation events fired by the playlist view.
     */

    @Override

    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's group id selects the action in onContextItemSelected, and its item id
        // carries the track index: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound and 4 share.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, as judged by hasPhoneService.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }



    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem)
    {
        // The item id is the track index placed there by onCreateItemContextMenu.
        final int trackIndex = contextMenuItem.getItemId();

        if (trackIndex == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(contextMenuItem);
        }

        switch (contextMenuItem.getGroupId())
        {
            // track info
            case 6:
            {
                // Stores the item and shows the progress dialog; onPrepareDialog for
                // DIALOG_PROGRESS starts the actual fetch.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        item.type.isLiveStream();
                        pendingItem = item;

                        showDialog(DIALOG_PROGRESS);
                    }
                }

                break;
            }

            // ringtone
            case 1:
            {
                // Write-settings access is checked first and storage second. The group id doubles
                // as the ringtone type code and as the permission request code, so 1, 2 and 3 stay
                // aligned across all three handlers.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(1, trackIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(1, trackIndex);
                    }
                }

                break;
            }

            // notification sound
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(2, trackIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(2, trackIndex);
                    }
                }

                break;
            }

            // alarm sound
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        handleStoragePermission(3, trackIndex);
                    }
                    else
                    {
                        handleWriteSettingsPermission(3, trackIndex);
                    }
                }

                break;
            }

            // share
            case 4:
            {
                if (shareEnabled)
                {
                    // initialize the info text to a default value
                    String messageText = "";

                    // Labels the chosen track, not the playing one, and falls back to
                    // LabelFormatter when the label is empty. A missing item or playlist shows an
                    // error toast and shares nothing.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null)
                        {
                            messageText = buildTrackLabel(item);

                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");

                            // Set the default text to share
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }

                break;
            }

            // download, then play when the download is done
            case 11:
            {
                // Queues a download whose completion fires a PendingIntent that plays the track
                // through AudioService. The play intent carries the track index, player type 0,
                // the playlist id, the manager action prefix, the title when it is non-empty, and
                // a nested PendingIntent that reloads Audio337436_playlist.json.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Separate IdGenerator request codes keep the two PendingIntents distinct,
                        // since PendingIntents with the same request code and equal intents
                        // resolve to the same token.
                        int autoPlayRequestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String trackTitle = item.title;

                        Intent playWhenDownloaded = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                            null, this, AudioService.class);

                        playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                        playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                        {
                            playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio337436_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                        }

                        Intent loadPlaylistIntent = Audio337436_PlaylistManager.createLoadIntent(this, "Audio337436_playlist.json");

                        PendingIntent loadPlaylist = PendingIntent.getService(this,
                            IdGenerator.next(), loadPlaylistIntent, 0);

                        playWhenDownloaded.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);

                        PendingIntent startPausedIntent = PendingIntent.getService(this,
                            autoPlayRequestCode, playWhenDownloaded, 0);

                        if (startPausedIntent != null)
                        {
                            // Calls the bound cache service directly when there is one; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
                            // starts the service.
                            if (audioCacheService != null)
                            {
                                audioCacheService.enqueueDownload(item.uri, false, true, startPausedIntent);
                            }
                            else
                            {
                                Intent download = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", startPausedIntent);
                                startService(download);
                            }

                            getEventName();
                            getString(R.string.Audio337436_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337436");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            }

            // download
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A plain download with no playback, through the bound service or a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(item.uri);
                        }
                        else
                        {
                            Intent download = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            download.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);

                            startService(download);
                        }
                    }
                }

                break;
            }

            // cancel download
            case 13:
            {
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;
            }

            // play
            case 14:
            // Both play groups start the chosen track.
            case 15:
            {
                playTrackAt(trackIndex);

                getEventName();
                getString(R.string.Audio337436_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337436");

                break;
            }

            // pause
            case 16:
            {
                // Pause, and stop below, act only when the service holds this playlist and the
                // chosen index is its current track.
                if (audioService != null && playlist != null)
                {
                    boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isSameTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }

            // stop
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isSameTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // reset the playback position
            case 18:
            {
                // For the playing track, the service also seeks to 0. For any other track, only
                // the stored cache progress is reset, which needs the cache service. The list is
                // redrawn whenever a reset happened.
                if (audioService != null && playlist != null)
                {
                    boolean positionReset = false;

                    boolean isSameTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);

                    if (isSameTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // delete the cached file
            case 19:
            {
                // Deletes the cached file directly, or through a DELETE intent when the cache
                // service is not bound.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            Intent deleteFile = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteFile.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item.uri);
                            startService(deleteFile);
                        }
                    }
                }

                break;
            }

            default:
            {
                // Unknown groups go to the superclass.
                return super.onContextItemSelected(contextMenuItem);
            }
        }

        return true;
    }



    /**
     * Request the storage permission required to create or set ringtones.
     */

    private void handleStoragePermission(int ringtoneType, int trackIndexToUse)
    {
        // The pending type and track are stored first because the permission answer arrives later
        // in onRequestPermissionsResult, which reads them back.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndexToUse;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request is made only after the
            // user confirms the dialog. Declining or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // request the permission
                                ActivityCompat.requestPermissions(Audio337436.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: default:
                            {
                                // user declined to grant the permission, cancel the ringtone request
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        // user declined to grant the permission, cancel the ringtone request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            }
            else
            {
                // request the permission
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // the permission has already been granted, handle the request
            switch (ringtoneType)
            {
                // Type codes map 1 to ringtone, 2 to notification and 3 to alarm, the same mapping
                // used in onRequestPermissionsResult.
                case 1: setAsRingtone(trackIndexToUse, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsRingtone(trackIndexToUse, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsRingtone(trackIndexToUse, RingtoneManager.TYPE_ALARM); break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }



    /**
     * Display a message explaining the permission to the user and let them request
     * the permission again if they wish.
     */

    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, and its which argument tells positive from negative.
        new AlertDialog.Builder(this)
            .setMessage(text)

            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)

            .create()
            .show();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionStrings, int[] grantResults)
    {
        // Request codes 1 to 3 are the ringtone type codes used in handleStoragePermission. The
        // track comes from permissionTrackIndex, which the state clearing below then resets.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the media file as a ringtone
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the media file as a notification sound
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission was granted, set the media file as an alarm sound
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissionStrings, grantResults);
                break;
            }
        }

        // clear any saved values regardless of the permission result
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }



    /**
     * Request the write settings permission required to create or set ringtones.
     */

    private void handleWriteSettingsPermission(int ringtoneType, int trackIndexToUse)
    {
        // Always shows the explanation first. Confirming opens the system write-settings screen
        // for this package with request code 50, which onActivityResult handles.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = trackIndexToUse;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
        {
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent requestPermission = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestPermission.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        Audio337436.this.startActivityForResult(requestPermission, 50);  // follows up with call to onActivityResult
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: default:
                    {
                        // user declined to grant the permission, cancel the ringtone request
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            public final void onCancel(DialogInterface dialog)
            {
                // user declined to grant the permission, cancel the ringtone request
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }



    /**
     * Check whether the write settings permission has been granted, and return the result.
     */

    private boolean canWriteSettings()
    {
        // The WRITE_SETTINGS permission check is only needed from API 23.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }



    /**
     * Continues the ringtone request after the user returns from the write settings screen.
     */

    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The grant is read back from canWriteSettings rather than from resultCode. If access was
        // granted and a request is still pending, the storage step continues; otherwise the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // finish the set ringtone procedure
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                {
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                // cancel set ringtone procedure
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }



    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;



    @Override

    protected final String getActivityType()
    {
        return "Audio";
    }



    /**
     * Clears the fetch references at once, then posts the dialog work to uiHandler so that it runs
     * on that handler's thread, whichever thread calls this method.
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        metadataTask = null;             // release reference
        pendingItem = null;             // release reference
        if (uiHandler == null) return;

        uiHandler.post(new Runnable()
        {
            public void run()
            {
                removeDialog(DIALOG_PROGRESS);

                // Metadata counts as present when it is non-null and not the shared empty
                // instance. A song title is appended after a blank line: "Radio" and "Song" give
                // "Radio", two line separators, then "Song".
                if (metadata != null && metadata != StreamMetadata.empty())
                {
                    // build the description
                    String eol = System.getProperty("line.separator");

                    if (metadata.getSongTitle().length() > 0)
                    {
                        trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Builds five lines: online or offline from status (non-zero means online),
                    // current and unique listeners, peak listeners, the maximum and the bitrate.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
                        + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                        + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                        + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                        + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }

                // Artist, album and year are blank on this path, so their dialog sections stay
                // hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                // The analytics label depends on whether the item's uri differs from lastBadUrl.
                if (isNewMetadata(item.uri))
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



    /**
     * A null url counts as not new, and a null lastBadUrl makes every non-null url new.
     */
    private boolean isNewMetadata(String url)
    {
        return (url != null && !url.equals(lastBadUrl));
    }



    /**
     * Creates each managed dialog; the content is filled in onPrepareDialog every time the dialog
     * is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)

                    .setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })

                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })

                    .create();

                break;
            }

            case DIALOG_PROGRESS:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling while a fetch runs cancels the task and removes the dialog, so
                    // the next showDialog builds a fresh one.
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }



    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Each section's heading, line and text are shown together when its value is
                // non-empty and hidden together otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // title
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                    // shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // Posted so that the scroll runs after the dialog has laid out the
                                // new text.
                                scrollView.post(new Runnable()
                                {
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

            case DIALOG_PROGRESS:
            {
                // Each preparation of the progress dialog starts a fetch for pendingItem, and the
                // kind of task depends on the item.
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream fetches stream metadata unless its uri equals lastBadUrl;
                        // in that case empty metadata is shown at once.
                        if (isNewMetadata(item.uri))
                        {
                            pendingItem = item;
                            MetadataFetchTask streamerFetch = new MetadataFetchTask(new Audio337436MetadataTaskCallback(this, item));

                            metadataTask = streamerFetch;
                            streamerFetch.execute(new String[]{item.uri});  // starts a new thread
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }

                    else
                    {
                        pendingItem = item;
                        Audio337436MetadataListener listener = new Audio337436MetadataListener(this, item);

                        // Assets are opened under the playlist folder: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3". A null or empty folder leaves the uri as it
                        // is.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try
                            {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) assetPath = folder + "/" + assetPath;

                                assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(assetPath) });  // starts a new thread
                            }
                            catch (IOException ioe)
                            {
                                // A failed open clears the fetch state and posts an error
                                // runnable, which still runs on the handler's thread.
                                ioe.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;

                                if (uiHandler != null) uiHandler.post(new Audio337436AssetErrorRunnable(this, item));
                            }
                        }
                        else
                        {
                            // Any other item is fetched from its uri by a remote task.
                            RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});  // starts a new thread
                        }
                    }
                }
                else
                {
                    // Without a pending item, an error runnable is posted and the failure is
                    // recorded.
                    if (uiHandler != null) uiHandler.post(new Audio337436InfoErrorRunnable(this));

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
            }
        }
    }



    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }



    /**
     * Ask the ringtone service to set the given track as a ringtone,
     * notification or alarm sound.
     */

    private void setAsRingtone(final int trackIndex, final int ringtoneType)
    {
        // Check to make sure we can write to the storage location.
        boolean sdCardWritable = "mounted".equals(Environment.getExternalStorageState());
        if (!sdCardWritable)
        {
            String typeName = getMediaTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams are refused. A ringtone also needs phone service, while notification and
        // alarm sounds do not.
        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null)
            {
                boolean isStream = item.type.isLiveStream();

                if (!isStream)
                {
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives the item, the playlist folder and the type.
                    // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    String typeName = getMediaTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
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



    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int ringtoneType)
    {
        int resId = 0;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }



    /**
     * Return a label describing the given track.
     */

    private String buildTrackLabel(AudioItem track)
    {
        // Adds album, artist and year in parentheses after the title: title "T", album "A" and
        // artist "R" give "T (A, R)", and a year alone gives "T (Y)". A remote track adds a space
        // and its uri. Without a title the uri alone is used, and a null track yields an empty
        // label. The result is always wrapped in the listening_to string.
        String trackLabel = "";

        if (track != null)
        {
            String trackTitle = track.title;

            // if the track has a title, add some summary information about
            // the track
            if (trackTitle != null && trackTitle.length() > 0)
            {
                trackLabel = trackTitle;

                String trackAlbum = track.album;
                String trackArtist = track.artist;
                String trackYear = track.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    trackLabel += " (";

                    if (hasAlbum)
                    {
                        trackLabel += trackAlbum;

                        if (hasArtist) trackLabel += ", " + trackArtist;
                        if (hasYear) trackLabel += ", " + trackYear;
                    }
                    else if (hasArtist)
                    {
                        trackLabel += trackArtist;

                        if (hasYear) trackLabel += ", " + trackYear;
                    }
                    else if (hasYear)
                    {
                        trackLabel += trackYear;
                    }

                    trackLabel += ")";
                }

                // includes a link with the description
                if (track.isRemote())
                {
                    if (trackLabel.length() > 0) trackLabel += " ";
                    trackLabel += track.uri;
                }
            }
            else if (track.uri != null && track.uri.length() > 0)
            {
                trackLabel = track.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }



    /**
     * Handle click events fired by the player controls.
     */

    @Override
    public void onClick(View view)
    {
        // Dispatches on the view id. Prev and next go to the service only when it plays this
        // playlist; otherwise they move the local index.
        if (view == null) return;
        int itemId = view.getId();

        if (itemId == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this playlist and plays its current index, or index 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent playTrack = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playTrack.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playTrack.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(playTrack);

                getEventName();
                getString(R.string.Audio337436_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337436");
            }
        }

        else if (itemId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (itemId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (itemId == R.id.prev)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Moves only the local index and redraws the list; nothing starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (itemId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (itemId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and confirms the change with a toast.
            final ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (itemId == R.id.indicator_repeat)
        {
            final RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode)
            {
                case OFF:
                {
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }



    /**
     * Without the menu item, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }



    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }



    /**
     * Perform updates to the control panel at the top of the screen,
     * switching between play and stop buttons and updating the text,
     * position and duration.
     */

    private void updatePlayerControls()
    {
        // Everything depends on finding the seek bar; without it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The controls are live only when the service plays this playlist; otherwise the panel
            // is reset in the else branch.
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The service's duration is the bar's maximum, so progress and seek positions
                    // are in the service's units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is fetched from the service when the view was dropped, no title
                    // was recorded, or the title is the no_track placeholder.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();

                    // A position of -1 from the service means there is none; the bar and the time
                    // then show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        String timeValue = TimeFormatter.format(position);
                        setCurrentTime(timeValue);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        String timeValue = TimeFormatter.format(duration);
                        setTotalTime(timeValue);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // give the user the ability to manually control the seek bar position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }


                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only when this playlist is the one playing;
                        // otherwise only the time label follows the thumb.
                        if (fromUser && audioService != null)
                        {
                            boolean playlistPlaying = isPlaylistPlaying();

                            if (playlistPlaying)
                            {
                                audioService.seekTo(progress);
                            }

                            String timeValue = TimeFormatter.format(progress);
                            setCurrentTime(timeValue);
                        }
                    }


                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // configure the main button appropriately
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            else
            {
                // playback is probably stopped or initializing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The list is redrawn to match the reset state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }



    /**
     * Updates the bar and the time from the service, then reposts itself one second later while
     * the service is playing. The loop ends when the service or the seek bar is gone, or when
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService == null) return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();

                if (position != -1)
                {
                    seekBar.setProgress(position);

                    String timeValue = TimeFormatter.format(position);
                    setCurrentTime(timeValue);
                }
                else
                {
                    // setProgress receives -1 here, which ProgressBar clamps to 0.
                    seekBar.setProgress(position);

                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };



    /**
     * Sends a LOAD request that names Audio337436_playlist.json and an age bound in milliseconds:
     * 86400000 for one day, or 0 from onCreate when track info state was present.
     */
    private void requestPlaylistLoad(long minimumAge)
    {
        Intent startIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.action.LOAD", null, this, Audio337436_PlaylistManager.class);

        startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337436_playlist.json");
        startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumAge);

        startService(startIntent);
    }



    /**
     * The playlist to save is handed over through setCurrentPlaylist before the SAVE intent is
     * sent.
     */
    private void requestPlaylistSave()
    {
        Intent startIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.action.SAVE", null, this, Audio337436_PlaylistManager.class);

        startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337436_playlist.json");
        Audio337436_PlaylistManager.setCurrentPlaylist(playlist);

        startService(startIntent);
    }



    /**
     * Hands the given playlist to the audio service, keeping the current track
     * selected when the service is playing the same playlist.
     */

    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Leaves the service untouched when its playlist matches neither the current playlist nor
        // the new one. When it matches only the new one, the current index is carried over. If the
        // service's item at its own index is the one playing, that index is kept. Otherwise the
        // playing item is looked up in the new list, first by item and then by uri. For example, a
        // service at index 4 whose item there differs, playing an item found at 6, gives index 6.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1)
                            {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Whenever the service already had a playlist, the new one takes over the
                // service's playback state before being set.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }



    /**
     * Control the state of the play and pause buttons in the control panel,
     * switching between them.
     *
     * @param playing whether or not the media is currently playing
     */

    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only while playing and only when this playlist is the service's. Afterwards
        // exactly one of the two buttons is visible, provided both exist.
        boolean displayPause = playing && isPlaylistPlaying();

        // When a stream is playing display the pause control.
        // When a stream is paused, buffering or stopped, display the play control.

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (displayPause)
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
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (displayPause)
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
     * SHUFFLE keeps the current drawable and only switches it to the accent tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }



    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS uses the plain drawable with
            // the accent tint, since the second setColorFilter call replaces the first.
            switch (repeatMode)
            {
                case OFF:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }



    /**
     * One Toast is reused, so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private void showStatusToast(String text)
    {
        if (text == null || text.length() <= 0) return;
        if (statusToast == null) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (statusToast != null)
        {
            statusToast.setText(text);
            statusToast.show();
        }
    }



    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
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
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }



    /**
     * statusText is recorded even when the view is missing, because it is saved in the Bundle and
     * compared against no_track elsewhere.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }



    private void stopTitleBlink()
    {
        // Blinking stops, and the time is left visible, only once currentTimeView has been looked
        // up.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Toggles the visibility of the current time text to make it blink.
     */

    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text between visible and invisible. It is started when the
        // service pauses this playlist and stopped by stopTitleBlink.
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });



    /**
     * Handles broadcast updates from an {@link AudioService} and updates the app control panel.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Every broadcast is dropped unless the service is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if (!isPlaylistPlaying())
            {
                return; // playlist has switched
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(actionName))
            {
                // check the current playback state
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // The state name must match a PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The seek bar is looked up again because onStop may have cleared it. The
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // A full refresh, which also restarts the one-second progress loop.
                        updatePlayerControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                }

                // update the playlist view display to indicate which tracks are playing or paused
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(actionName))
            {
                // SEEK_POSITION defaults to 0, and nothing happens while the seek bar is unset.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionName))
            {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. A text that arrives while the
                // service is stopped and a real title is showing becomes an empty string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // use the service status attribute because the same audio item can be paused or stopped
                    if (audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(actionName))
            {
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(actionName))
            {
                // extract the error message from the intent
                String failedItem = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");

                // The error message replaces the title; a null message leaves the title as it is.
                if (failedItem != null)
                {
                    setTrackTitle(failedItem);
                }

                return;
            }
        }
    }



    /**
     * Receives broadcasts from an {@link AudioCacheService}; currently ignores them.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }



    /**
     * Handles broadcast updates from {@link SetRingtoneService}.
     */

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both ringtone actions are recognised and return without changing the UI.
            String actionName = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(actionName))
            {
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(actionName))
            {
                return;
            }
        }
    }



    /**
     * Applies answers from the playlist manager. A loaded or expanded playlist replaces the
     * current one and is synced to the service, a playlist that could not be loaded triggers an
     * expansion, and errors affect only the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionName = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionName))
            {
                // Computed before the playlist is replaced, so it tests whether the service was
                // following the old playlist or had none.
                boolean keepServiceInSync = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                // The persisted modes override whatever the loaded playlist carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio337436_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved back straight away; the expanded branch relies on
                    // SAVE_AFTER_EXPANDING instead.
                    requestPlaylistSave();

                    if (keepServiceInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }

                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionName))
            {
                // A failed load falls back to expanding the playlist from the resource arrays.
                requestPlaylistExpand();
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionName))
            {
                boolean keepServiceInSync = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().matches(playlist));

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist freshPlaylist = Audio337436_PlaylistManager.getCurrentPlaylist();

                if (freshPlaylist != null)
                {
                    playlist = freshPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepServiceInSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no fresh playlist was available.
                stopRefreshAnimation();
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionName))
            {
                return;
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337436.PlaylistManager.broadcast.ERROR".equals(actionName))
            {
                String statusName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // Only ERROR_EXPANDING has a visible effect; loading and saving errors return
                    // quietly.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING: stopRefreshAnimation(); break;
                        case ERROR_LOADING: return;
                        case ERROR_SAVING: return;
                    }
                }

                return;
            }
        }
    }



    /**
     * Updates the cache state for the content of the current playlist in the
     * background.
     */

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view the task reads.
         */
        Audio337436 owner;

        /**
         * Walks the playlist and reconciles each ready cache entry with its file on disk. When the
         * audio service is present, it also starts queued automatic downloads and sets the
         * playing, streaming, paused or stopped state of entries. The loop checks isCancelled
         * before each track.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean taskChangedData = false;

            if (owner.playlist != null && owner.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null)
                {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // For a different playlist the comparison item is the empty item, so no track
                    // counts as the one being played.
                    AudioItem servicePlayingItem = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = owner.playlist.size();
                    AudioItem track = null;
                    String trackUrl = null;
                    boolean sameTrack = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            trackUrl = track.uri;

                            sameTrack = track.isSameAs(servicePlayingItem);

                            if (owner.audioCacheService.isReady(trackUrl))
                            {
                                CacheItem item = owner.audioCacheService.getItem(trackUrl);

                                if (item.cached)
                                {
                                    // With caching disabled, isLoaded is false for every entry, so
                                    // each cached flag is cleared and each DOWNLOADED entry drops
                                    // to NONE.
                                    boolean isLoaded = cacheEnabled && owner.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(owner.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (!isLoaded)
                                    {
                                        taskChangedData = true;
                                        owner.audioCacheService.setFlag(trackUrl, false);
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the cached flag is flagged when
                                    // its file exists and reset to NONE otherwise.
                                    taskChangedData = true;

                                    boolean isLoaded = cacheEnabled && owner.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(owner.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (isLoaded)
                                    {
                                        owner.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(trackUrl, CacheState.NONE);
                                    }
                                }

                                CacheState status = item.state;

                                // Queued entries are downloaded only when auto-download is enabled, and
                                // only for cacheable items that are not live streams.
                                if (autoDownload && status == CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.type.isLiveStream())
                                    {
                                        owner.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
                                {
                                    // An entry marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!samePlaylist || !sameTrack)
                                    {
                                        taskChangedData = true;
                                        owner.audioCacheService.setStatus(trackUrl, CacheState.STOPPED);
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged otherwise.
                            if (samePlaylist && sameTrack)
                            {
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                    {
                                        taskChangedData = true;
                                        owner.audioCacheService.setStatus(trackUrl, CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        taskChangedData = true;
                                        owner.audioCacheService.setStatus(trackUrl, CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    taskChangedData = true;
                                    owner.audioCacheService.setStatus(trackUrl, CacheState.PAUSED);
                                }
                            }
                        }
                    }
                }

                // clear flags and states of entries whose cached files are missing
                else
                {
                    // Without the audio service, only the file reconciliation runs.
                    int trackCount = owner.playlist.size();
                    AudioItem track = null;
                    String trackUrl = null;

                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        track = owner.playlist.getItem(i);

                        if (track != null)
                        {
                            trackUrl = track.uri;

                            if (owner.audioCacheService.isReady(trackUrl))
                            {
                                CacheItem item = owner.audioCacheService.getItem(trackUrl);

                                if (item.cached)
                                {
                                    boolean isLoaded = cacheEnabled && owner.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(owner.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (!isLoaded)
                                    {
                                        taskChangedData = true;
                                        owner.audioCacheService.setFlag(trackUrl, false);
                                    }
                                }
                                else if (item.state == CacheState.DOWNLOADED)
                                {
                                    taskChangedData = true;

                                    boolean isLoaded = cacheEnabled && owner.audioCacheService != null
                                        && item.fileName != null && item.fileName.length() > 0
                                        && new File(owner.audioCacheService.getFilePath(item.fileName)).exists();

                                    if (isLoaded)
                                    {
                                        owner.audioCacheService.setFlag(trackUrl, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setStatus(trackUrl, CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can unbox it; true means at least one entry changed.
            return new Boolean(taskChangedData);
        }


        @Override

        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when the task was not cancelled and changed at least one
            // entry.
            Boolean taskChangedData = (Boolean) result;

            if (!isCancelled())
            {
                if (taskChangedData && owner.playlistView != null)
                {
                    RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }


        @Override

        protected final void onCancelled()
        {

        }
    }
}
