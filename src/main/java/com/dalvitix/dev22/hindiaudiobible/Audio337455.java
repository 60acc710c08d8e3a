/*
 * Playback screen for a playlist of audio tracks that shows the list in a RecyclerView and drives
 * a bound AudioService by sending it action intents. Loading, expanding and saving the playlist go
 * to Audio337455_PlaylistManager through startService, and its results return as local broadcasts
 * that PlaylistManagerReceiver uses to replace currentPlaylist and resync the service.
 * AudioServiceReceiver turns service broadcasts into seek bar, time, title and play/pause updates.
 * Services are bound and receivers registered in onStart and released in onStop, so code must cope
 * with audioService being null before a connection arrives. Shuffle and repeat modes persist in
 * shared preferences and are copied onto both playlists.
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
 * Implements the control-bar click listener and the adapter's item-click and context-menu
 * callbacks, which is why updatePlaylistView passes this instance to PlaylistAdapter more than
 * once.
 */
public class Audio337455 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;

    /**
     * Static, so one helper instance is shared by every instance of this activity, including ones
     * recreated after rotation; isHelperEnabled is the only member here that queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Filled from the dark primary color in applyToolbarColors and used only to paint the music
     * controls bar background.
     */
    private int toolbarBackgroundColor;

    // receives broadcasts from the services
    private LocalBroadcastManager broadcastManager;

    @Override
    protected final boolean isHelperEnabled() {
        // The second argument is passed as the literal "none"; how the helper interprets it is
        // decided inside ActivityHelper.
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337455_activity_title);
    }

    /**
     * Sets the activity's content view.
     */
    @Override
    protected final void setContentLayout() {
        // The layout must provide the ids looked up in onCreate and later: the music_controls
        // stub, recycler, seekbar, time and title views and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-----------------------------------------------------------------------
        // setup LocalBroadcastManager for receiving broadcasts from Service(s)
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //-----------------------------------------------------------------------
        // configure the toolbar

        setActivityTitle(R.string.Audio337455_activity_title);

        //-----------------------------------------------------------------------
        // configure the music control buttons (shuttle, record button stop/play, etc)

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub lookup is null when the layout has no stub with this id, in which case the
        // controls are never inflated and every button lookup below simply finds nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // now obtain references to the individual controls for further
        // configuration

        if (playButton == null) {
            // Play and pause are kept in fields because updatePlayButtons later toggles which of
            // the two is visible; prev, next, shuffle and repeat only need this activity as their
            // click listener, so local variables suffice.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        //-----------------------------------------------------------------------
        // configure the RecyclerView

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never resize the RecyclerView itself, so the frequent
        // notifyDataSetChanged calls in this class only rebind rows instead of remeasuring the
        // list.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager for the audio list
        layoutManager = new LinearLayoutManager(this);
        // The manager is also stored in a field because savePlaylistState reads its first visible
        // row and updatePlaylistView scrolls it back.
        recyclerView.setLayoutManager(layoutManager);

        //-----------------------------------------------------------------------
        // initialize activity state

        boolean showingTrackInfoSaved = false;

        // Restores the keys written in onSaveInstanceState; on a fresh start none of this runs and
        // every field keeps its declared default.
        if (savedInstanceState != null) {
            showingTrackInfoSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoSaved;

            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A saved item means the track-info progress dialog was up when the activity was
            // destroyed; it is treated like a visible info dialog so the playlist load below asks
            // for a zero-age file rather than reusing the day-old cache.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfoSaved = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 when the key is missing, which happens whenever the info dialog was
            // not showing at save time.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",0);

            // setTrackTitle writes statusText back and shows it, so a restored title reappears
            // before the service reconnects and updateUi can refresh it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags control the refresh menu action: whether it exists, whether its
            // spinner must start once the menu is built, and whether the playlist goes through the
            // manager.
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A value of -1 means no track should auto-play; whichever of onServiceConnected or
            // updatePlaylistView first sees both a playlist and a service consumes it and resets
            // it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        //-----------------------------------------------------------------------
        // load the current playlist

        if (!Audio337455_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is not built here but requested from the manager service, and
            // currentPlaylist stays null until its PLAYLIST_LOADED broadcast arrives; on
            // PLAYLIST_NOT_LOADED the receiver starts an expansion instead.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337455_track_types,
                    R.array.Audio337455_track_files);
            if (playlistExpandable) {
                // Keeps the refresh action in the options menu, since only a manager-backed
                // playlist can be re-expanded.
                needRefreshAction = true;
                // a saved playlist up to one day old is used, unless track
                // info is being shown or restored
                long maxAge = (showingTrackInfo || showingTrackInfoSaved) ? 0L : 86400000L;
                // The request is asynchronous; until the reply broadcast is handled, every method
                // that touches currentPlaylist has to tolerate null.
                loadPlaylistFromFile(maxAge);
            } else {
                // the underlying playlist is not expandable, so build it
                // directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Path, load policy, modes and id match the values set in expandPlaylist, so both
                // routes build playlists with the same identity; the id is simply this activity's
                // class name.
                expander.path = "Audio337455/playlist_351960_214224_337455";
                expander = expander.addTracks(this,
                        R.array.Audio337455_track_files,
                        R.array.Audio337455_track_titles,
                        R.array.Audio337455_track_descriptions,
                        R.array.Audio337455_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences, so a rebuilt playlist
                // starts in the modes the user last chose.
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                // The non-expandable playlist exists synchronously, so the adapter can be attached
                // right away instead of waiting for a broadcast.
                currentPlaylist = expander.build();
                updatePlaylistView();
            }
        } else {
            // Playlist is currently loading or expanding.
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these flags were already restored from
                // the bundle and are left alone.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337455_track_types, R.array.Audio337455_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if the playlist is currently expanding, we need to start the progress spinner
            if (Audio337455_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, startRefreshing only sets
                // startProgressWhenActionReady, and onCreateOptionsMenu starts the spinner later.
                startRefreshing();
            }
        }

        //-----------------------------------------------------------------------
        // adjust the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // get the ad container layout and add the ad view to it
        AdManager.loadBanner(this,(LinearLayout) this.findViewById(R.id.contentAdLayout));

        //-----------------------------------------------------------------------
        // initialize screen rotation support
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // The -1 argument asks applyColors to take the primary color from the toolbar theme
        // instead of using a given value.
        applyColors(-1);
    }

    /**
     * Tints the control bar: primaryColor goes to play, pause, prev, next, the title and both time
     * texts, secondaryColor to the shuffle and repeat indicators. A color of -1 means derive
     * primaryColor from the toolbar theme's foreground; when that theme attribute resolves to 0
     * the field keeps its previous value, initially the declared default. updateShuffleIndicator
     * and updateRepeatIndicator later reuse both fields to show on and off states.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // -1 means the color is taken from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            primaryColor = color;
        }

        // Without a toolbar theme the inactive color equals the active one, so shuffle and repeat
        // indicators look the same whether on or off.
        secondaryColor = primaryColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The inactive shade is derived from the just-chosen primary color, so it must be
            // computed after primaryColor is settled.
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this,toolbarThemeId),
                    primaryColor);
        }

        // Views are looked up each time rather than cached, so a control missing from the inflated
        // layout is simply skipped.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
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

    @Override
    protected final void applyToolbarColors(int primaryColorDark, int primaryColor) {
        // A dark color of -1 means none was supplied and leaves the control bar background
        // untouched.
        if (primaryColorDark != -1) {
            toolbarBackgroundColor = primaryColorDark;
            LinearLayout musicControls;
            musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }

        // This passes the parameter, not the field; a -1 here makes applyColors fall back to the
        // toolbar theme color.
        applyColors(primaryColor);
    }

    //-----------------------------------------------------------------------
    // Code required to support Analytics

    @Override
    protected final String getActivityType() {
        // The same "Audio" string is the category used in every Analytics.trackEvent call in this
        // class.
        return "Audio";
    }

    private static String eventName() {
        // Lower-casing "Audio" and appending the suffix yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //-----------------------------------------------------------------------
    // Code required to support AudioService

    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once the AudioService bind completes. It stores the service,
        // refreshes the controls, resumes the paused-time blink, then reconciles playlists: a
        // matching non-empty service playlist is adopted, an empty or missing one is replaced by
        // ours. Finally it plays a pending auto-play track and repaints the shuffle and repeat
        // indicators.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called before the playlists are reconciled, so if the service is on another list the
            // controls first show the idle "no track" state.
            updateUi();
            // A paused service on this playlist shows its elapsed time blinking, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist previous = audioService.getPlaylist();
                // When the service already has a non-empty playlist matching ours, currentPlaylist
                // becomes the service's own object, so track index and order changed by the
                // service are seen here directly; a non-matching service playlist is left alone.
                if (previous != null && previous.size() != 0) {
                    if (currentPlaylist.matches(previous)) {
                        // use the service's current playlist
                        currentPlaylist = previous;
                        // Start position 0 and autoPlay false make handing over or adopting a
                        // playlist prepare it without starting playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(previous);
                        }
                    }
                } else {
                    // there's no playlist on the service - set its
                    // playlist to our current playlist
                    audioService.setPlaylist(currentPlaylist);
                    // Same reset as in the adopt branch: the service now holds our list but must
                    // not start playing on its own.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // The launch track plays only when the service is stopped, or paused on a
                // different list, so a track already playing or paused on this list is not
                // interrupted; for example, launching with AutoPlayTrack 3 while paused on this
                // same list leaves the pause in place, yet autoPlayTrack still becomes -1.
                if (autoPlayTrack >= 0) {
                    // Computed after a possible setPlaylist above, so when the service had no
                    // playlist this comparison is against our own list and is expected to match.
                    boolean sameList = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn last because adopting the service's playlist may have changed
            // which list they describe.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference so later calls still
            // reach the old object until onDestroy clears it.
            serviceBound = false;
        }
    };
    private AudioService audioService;

    private boolean serviceBound = false;

    // Determines of an attempt to bind the service is in progress.
    private boolean bindingRequested = false;

    //--------------------------------------------------------------------
    // Code required for the audio cache (local copies of audio streams)

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to the cache service that stores local copies of audio; its reference is needed
     * by the context-menu download actions and the cache sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The shared cache data file is selected first so that the activity-specific file
            // named below is merged into it rather than into whatever file was active.
            audioCacheService.switchFile("audio_cache.dat");

            // merges any cache files that are named with the prefix of
            // the current activity
            audioCacheService.loadAndMerge("Audio337455_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onStop also clears audioCacheService, so code using the cache service checks it for
            // null and falls back to sending intents.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * True only between onServiceConnected and onStop or a disconnect; onStart binds again
     * whenever it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;

    //--------------------------------------------------------------------
    // Code required to control and synchronize playback view

    private TextView totalTimeView;

    private TextView currentTimeView;

    private boolean titleVisible = false;

    private TextView trackTitleView;

    /**
     * While playback is paused the blinker toggles the current-time text on each tick, making the
     * elapsed time flash; stopBlink halts it and forces the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // titleVisible holds the state the next tick applies; flipping it after every tick
                // makes successive runs alternate between shown and hidden.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created during construction on the main thread, so runnables posted to it run where views
     * and dialogs may be touched; showTrackInfo and the track-info error paths rely on this.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service for the playback position once per second and mirrors it on the seek bar
     * and time text. It reschedules itself only while the service reports playing, so a pause or
     * stop ends the chain; onStop nulls seekBar, which makes the next run return at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 means the service has none; the seek bar clamps the negative
            // progress to 0 and the text shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            // Rescheduled through the seek bar view, so the callback runs on the main thread.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Null until built in onCreate or delivered by the playlist manager. It is replaced wholesale
     * on PLAYLIST_LOADED and PLAYLIST_EXPANDED, and after onServiceConnected it may be the very
     * object the service plays from.
     */
    private Playlist currentPlaylist;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while the options menu exists and keeps it; startRefreshing and
     * stopRefreshing swap its action view between the progress layout and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for playlists
     * that go through the manager.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;

    private boolean playFirstPending;
    /**
     * Passed to LabelFormatter to build the fallback share text when no other description of the
     * current track is available.
     */
    int playingIndex = -1;

    //--------------------------------------------------------------------
    // Code required to respond to UI Events like button clicks
    private int pendingGroup = -1;
    /**
     * pendingGroup holds the sound type and pendingItemId the playlist index waiting on a
     * permission or settings result; -1 in either means nothing is pending, and every path that
     * finishes or abandons the request resets both.
     */
    private int pendingItemId = -1;

    //--------------------------------------------------------------------
    // configure main playlist

    // Index of the playlist entry that should be played automatically
    // after the AudioService connects (See playTrack method).
    private int autoPlayTrack = -1;

    // Broadcast Receivers that will be used to react to actions from the
    // AudioService, the SetRingtoneService and the PlaylistManager
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop so a background sync never outlives the screen's bound cache
     * service.
     */
    private PlaylistCacheSyncTask syncTask;

    //--------------------------------------------------------------------
    // This is where the Broadcast receivers are defined.

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the control bar from AudioService broadcasts. STATE_CHANGED drives buttons,
         * blinking, seek bar and title per playback state, POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing a playlist matching
            // currentPlaylist, so playback started from another screen never changes this screen's
            // controls.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                        0);
                // valueOf throws when the state extra is missing or names no PlaybackState, so the
                // service must always send a valid state name with this action.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button at once and
                        // resets the position to zero before any audio plays.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateUi();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Paused is the only state that starts blinking; Preparing, Playing and
                        // Stopped all stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(
                                    R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // Clears the title after a stop unless it already shows the "no track"
                        // text; for example "Track A" becomes blank while "no track" stays as it
                        // is.
                        if (statusText != null &&
                                statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so the list can show which row is
                // playing or paused.
                RecyclerView.Adapter audioListAdapter = recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position is in the same units as getPosition, so TimeFormatter
                    // can format it directly.
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String title = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; non-empty text is blanked while the
                // service is stopped, unless the title already shows "no track".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    // This mirrors the Stopped case above, so a late text change after a stop does
                    // not bring the old title back.
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track))
                                    == false) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)){
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                String s = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Reacts to the playlist manager. A loaded or expanded playlist replaces currentPlaylist,
         * keeps the stored modes, is synced to the service and redrawn; a missing saved playlist
         * triggers expansion; an expansion error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceIsUsingPlaylist;
                // Evaluated before currentPlaylist is replaced, so it compares the service with
                // the old list: true when the service has no playlist or was playing the previous
                // version of this one.
                serviceIsUsingPlaylist =
                        (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(currentPlaylist));
                // Modes are read first and forced onto the new playlist, so a freshly loaded or
                // expanded list follows the user's stored shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio337455_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // Lets the service take the new list while keeping its current track selected,
                    // found by item or by URI in the new list.
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED branch saves here; the expand request already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    // Sets the list again with start position 0 even after syncServicePlaylist
                    // did, for a service that was on the old version or had no playlist.
                    if (serviceIsUsingPlaylist) {
                        // switch service to the new playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateUi();
                    if (audioService != null  && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist exists, for example none was saved or it is older than
                // the requested maximum age, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIsUsingPlaylist;
                serviceIsUsingPlaylist =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(currentPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio337455_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same handover as in the LOADED branch; the freshly expanded list is not
                    // saved here because the manager was told to save after expanding.
                    if (serviceIsUsingPlaylist) {
                        // switch service to the new playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so a finished expansion never leaves
                // the spinner running.
                stopRefreshing();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string names no PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure affects the UI, by stopping the spinner
                            // that expandPlaylist started; save and load failures are not shown.
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Feature switches for menu entries; with these values the item context menu offers track
     * info, when the row has an item, and share, while the ringtone, notification and alarm
     * entries are left out.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * These codes do double duty: as context-menu group ids for the sound entries, as permission
     * request codes, and as the pendingGroup value that onActivityResult replays.
     */
    private static final int SET_RING_PERMISSION_REQUEST = 1;
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to
     * continue a pending sound assignment.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Mirrors the text last passed to setTrackTitle; several checks compare it with the "no track"
     * string to decide whether the title may be overwritten.
     */
    private String statusText;
    private int rotation = -1;

    // keep track of last known bad 7.html metadata URL so we don't
    // try to redownload metadata if it hasn't changed
    volatile String lastBad7Html;
    /**
     * A single reused Toast lets repeated shuffle or repeat taps replace the visible message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * This block holds the track-info dialog state; onSaveInstanceState and onCreate carry it
     * across recreation so the dialog can be shown again with the same content.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while track info is being fetched; it is cleared when the fetch ends, is cancelled,
     * or the activity is destroyed.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The inflated content of dialog 2, kept for onPrepareDialog to fill and for
     * onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Binds the audio and cache services when not already bound, registers the three local
     * receivers once each, and then shows the idle or playing state; onStop undoes all of this, so
     * the pair must stay balanced.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a player type changed in preferences while stopped takes
        // effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to our service
        if (!serviceBound && !bindingRequested) {
            // Set before binding so another onStart before the connection arrives does not bind a
            // second time.
            bindingRequested = true;
            Intent startIntent = new Intent(
                    "com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",0);
            // BIND_AUTO_CREATE creates the service if it is not running, so the connection
            // callback arrives even when nothing is playing.
            bindService(startIntent,serviceConnection,Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound independently of the audio service, so either connection can
        // complete first.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // setup broadcast receivers for AudioService messages

        if (audioServiceReceiver == null) {
            // Each filter lists exactly the actions its receiver checks; an action added to the
            // service must also be added here to be received.
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connection arrives, so the controls start in the idle state and
        // are updated again in onServiceConnected.
        updateUi();
    }

    /**
     * Called if the activity was in the background and needs to resume.
     */
    @Override
    protected void onRestart() {
        // For manager-backed playlists, a return from the background re-expands the playlist if
        // the manager last reports EXPANDED, or reloads the saved file, accepting up to a day old,
        // if it reports SAVED; other statuses leave the playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337455_PlaylistManager.getStatus(this);
            // EXPANDED means the manager holds an expanded list but may not have saved it yet, so
            // the list is expanded again rather than read from the file.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 hours maximum cache lifetime
                long maxAge = 86400000L;
                loadPlaylistFromFile(maxAge);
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
        // Saves list scroll position and playback state each time the screen leaves the
        // foreground, so updatePlaylistView can scroll back later.
        savePlaylistState();
        retainingInstance = false;
    }


    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this,
                (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only manager-backed playlists are saved; while the manager is saving or expanding, a
        // save here could overwrite the file with a list that is not up to date.
        if (playlistExpandable) {
            // Don't save the playlist if the PlaylistManager is expanding
            // or saving a playlist.
            if (!Audio337455_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The cache service is unbound first and its reference dropped, so context-menu actions
        // fall back to intents while it is gone.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Resetting bindingRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            // audioService itself is not cleared here; only onDestroy clears it.
            bindingRequested = false;
        }

        // Each receiver is unregistered and nulled, so the next onStart registers a fresh one
        // instead of skipping registration.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views forces fresh lookups later, and a null seekBar ends any
        // pending progressUpdater chain at its next run.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any deferred spinner request so the refresh action comes back
        // idle.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops its item, so a result arriving later has
        // no item to report and the progress dialog is not restored.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back; the track-info item is stored only while a
        // fetch is running, which is how onCreate recognises an interrupted fetch.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", this.lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read live only while the info dialog is showing; otherwise
        // the last stored offset is saved.
        if (showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle",trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction",needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",playlistExpandable);
        savedInstanceState.putString("StatusText",statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * playlist with the shared path, policy, modes and id is handed over first, the resource ids
     * and target file go in the intent, and the spinner starts; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio337455_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337455/playlist_351960_214224_337455";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // Unlike the direct path in onCreate, no tracks are added here; the resource array ids
        // travel in the intent instead.
        Audio337455_PlaylistManager.setCurrentPlaylist(expander.build());

        // resource ids of the arrays that describe the tracks
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",R.array.Audio337455_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",R.array.Audio337455_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",R.array.Audio337455_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337455_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337455_playlist.json");
        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // branch of the receiver does not save.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        // The manager runs as a service, so expansion continues even if this activity stops before
        // it finishes.
        startService(intent);
        // Spinner stops when the receiver handles PLAYLIST_EXPANDED or an expansion ERROR, or when
        // onStop runs.
        startRefreshing();
    }

    /**
     * Attaches a PlaylistAdapter the first time, otherwise hands the existing one the new
     * playlist, then scrolls to the saved first visible row. With both playlist and service
     * present, it also consumes any pending auto-play request under the same rule as
     * onServiceConnected.
     */
    @SuppressWarnings("unchecked")
    private void updatePlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created only once; afterwards the same instance is reused so the
        // RecyclerView keeps its state across playlist swaps.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, this.currentPlaylist,
                    R.layout.audio_list_row_audio337455));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Reads the activity-private preferences written by savePlaylistState, defaulting to row
        // 0.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex",0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Without a service this part is skipped and the pending auto-play waits for
        // onServiceConnected.
        if (currentPlaylist != null && audioService != null) {
            boolean sameList;

            if (autoPlayTrack >= 0) {
                sameList = this.currentPlaylist.matches(
                        this.audioService.getPlaylist());
                // A stopped service always takes the track; a paused one only if it is on another
                // list, so a paused track on this list is not replaced.
                if (audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                sameList = this.currentPlaylist.matches(
                        this.audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    //--------------------------------------------------------------------
    // Code required to respond to UI Events like button clicks
    @Override
    public final void onItemClick(int index) {
        // A negative index, such as the -1 RecyclerView reports for a row without a position, is
        // ignored.
        if (index < 0) {
            return;
        }

        // Playback starts first; the analytics event is recorded afterwards whether or not a
        // service was available.
        this.playTrack(index);

        //--------------------------------------------------------------------
        // Analytics
        eventName();
        this.getString(R.string.Audio337455_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337455");
    }

    /**
     * Selects index in currentPlaylist, then, when the adapter has an item there and a service
     * exists, gives the service this playlist and starts its play action for that index. A null
     * service leaves only the changed selection, and a service that has disconnected is bound
     * again with the same intent.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter supplies the item, so the track check uses whatever playlist the adapter
        // currently shows.
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null) {
            if(this.audioService != null) {
                // The service always receives this screen's playlist, so tapping a row here moves
                // playback over from any other list.
                this.audioService.setPlaylist(this.currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent i = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",index);
                startService(i);
                // Forces the next setTrackTitle to look the title view up again.
                trackTitleView = null;
                // serviceBound is false here only after a disconnect, since audioService is
                // non-null; the play intent doubles as the bind intent to reconnect.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(i, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateUi();
                }
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the activity-private
     * getPreferences file that stores list position and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.AudioActivity",
                MODE_PRIVATE);
    }

    //----------------------------------------------------------------
    // Methods to control shuffle and repeat

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        // Applies the mode to the service, the playlist and the indicator, stores it, and shows
        // the optional toast; a null or empty toast text shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on currentPlaylist, shuffling it when SHUFFLE, and on the service's playlist,
     * then redraws the indicator, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (this.audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list is shuffled only when there is no currentPlaylist or hasSameOrder
        // reports an order different from it.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.currentPlaylist == null ||
                        !serviceList.hasSameOrder(currentPlaylist)) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf either returns a constant or throws
     * on an unknown stored name, so the fallbacks below are reached only when getPrefs yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        // Fallback order is currentPlaylist, then the service, then OFF.
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity-private preferences; nothing is written when the layout manager does not
     * exist.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list, and is stored as 0
            // so scrollToPosition gets a valid start.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",firstVisibleItem);
                    if (this.currentPlaylist != null) {
                        editor.putString("playerState",this.currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",this.currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is shown as an action or removed, and refresh is kept only
     * for manager-backed playlists and remembered in refreshMenuItem so the spinner can be
     * attached.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A spinner requested before the menu existed is started now that the refresh item can
        // hold it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                this.startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The parent class finishes the menu with the same inflater; its return value becomes this
        // method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before each display, checks the shuffle and repeat sub-menu entries that match the stored
     * modes, so the menu always reflects preferences rather than the service.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu sub = shuffleMenu.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int id = R.id.shuffle_mode_on;
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu sub = repeatMenu.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }

                MenuItem mi = sub.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu actions; result stays false for anything not handled here, which passes the
     * item to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // Always shows the "no current track" message, whatever is playing.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // force refresh
                this.savePlaylistState();
                this.expandPlaylist();

                //--------------------------------------------------------------------
                // Analytics

                eventName();
                this.getString(R.string.Audio337455_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337455");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            }

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries do nothing until a playlist exists.
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (this.currentPlaylist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Builds share text in priority order: the service's now-playing text plus the item's
            // URI when it is remote; else a description of the playlist's current item; else a
            // label for playingIndex. Example: now-playing "Track A" with a local file gives the
            // listening_to string filled with "Track A".
            case R.id.share: {
                String message = "";
                if (this.audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // Only remote items get their URI appended, so a shared message never contains
                    // a local file reference.
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (this.currentPlaylist != null &&
                        this.currentPlaylist.getCurrentIndex() != -1) {
                    // Used only when the service has no track; describeItem already wraps its text
                    // in the listening_to string.
                    message = describeItem(currentPlaylist.getCurrentItem());
                }

                // The label fallback applies only when neither the service nor the playlist
                // produced any text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, playingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            }

            // Sends the stop action only when a service reference exists, but reports the item
            // handled either way.
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent i = new Intent(this.audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                    startService(i);
                }
                result = true;
                break;
            }
        }

        // Delegates to the parent class only when no case above marked the item handled.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist matches ours;
     * most UI updates and the prev and next buttons use this to decide whether they act on live
     * playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService  == null || this.currentPlaylist == null) {
            return false;
        }
        // Matching is decided by Playlist.matches, so a separately built list can count as current
        // without being the same object.
        return this.currentPlaylist.matches(this.audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id carries the playlist position;
     * onContextItemSelected switches on the same groups: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null) {
            return;
        }
        // Positions outside the playlist get no menu entries, not even a header.
        if (currentPlaylist.isValidIndex(position)) {
            AudioItem track = currentPlaylist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6,position,0,R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the feature switch; isCellular
            // returns false on devices that report no phone type.
            if (ringtoneEnabled && isCellular()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,position,0,R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,position,0,R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,position,0,R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the playlist position, and the group id chooses the action. Handled groups
     * return true; any other group falls through to the parent class, and so does an item whose id
     * is -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // A position of -1 cannot name a track, so such items go straight to the parent class.
        if (id != -1) {
            AudioItem audioItem;
            boolean doEverything = true;
            switch(item.getGroupId()) {
                // Download-then-play: a PLAY intent for this index is wrapped in a PendingIntent
                // and handed over with the download, directly to the bound cache service or inside
                // a DOWNLOAD intent with AUTOPLAY true. Live streams and non-downloadable items
                // are skipped.
                case 11: {
                    if(this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code for each PendingIntent matters because two
                            // PendingIntents with equal intents and the same code are treated as
                            // the same one, and with flags 0 the earlier extras, such as the track
                            // index, would be kept.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.currentPlaylist;
                            String altTitle = audioItem.title;

                            Intent i = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",id);
                            i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",0);
                            if (playlist != null) {
                                i.putExtra(
                                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            i.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio337455_PlaylistManager.getActionPrefix());
                            if (altTitle != null && altTitle.isEmpty() ==
                                    false) {
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE",altTitle);
                            }

                            // A second PendingIntent carrying a LOAD request for the saved
                            // playlist file goes along with the play request.
                            Intent load = Audio337455_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio337455_playlist.json");
                            // This one also gets its own generated request code, for the same
                            // reason as the outer PendingIntent.
                            i.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            load,
                                            0));

                            PendingIntent pending = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    i,
                                    0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as an intent, which starts the service if
                                // needed.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(
                                            audioItem.uri,
                                            false,
                                            true,
                                            pending);
                                } else {
                                    Intent downloadService = new Intent(
                                            "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadService.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadService.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                            true);
                                    downloadService.putExtra(
                                            "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                            pending);
                                    this.startService(downloadService);
                                }
                                eventName();
                                this.getString(R.string.Audio337455_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio337455");
                            } else {
                                Toast toast = Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }

                        }
                    }
                    break;
                }
                // Download only, with AUTOPLAY false on the intent path; same live-stream and
                // downloadable checks as the group above.
                case 12: {
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadService = new Intent(
                                        "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadService.putExtra(
                                        "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                downloadService.putExtra(
                                        "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                        false);
                                this.startService(downloadService);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it this does nothing.
                case 13: {
                    if (this.currentPlaylist != null && this.audioCacheService != null)
                    {
                        audioItem = this.currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Both play groups behave exactly like tapping the row.
                case 14: {
                    this.playTrack(id);

                    //--------------------------------------------------------------------
                    // Analytics

                    eventName();
                    this.getString(R.string.Audio337455_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337455");
                    break;
                }
                case 15: {
                    this.playTrack(id);

                    //--------------------------------------------------------------------
                    // Analytics

                    eventName();
                    this.getString(R.string.Audio337455_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337455");
                    break;
                }
                // Pauses only when the service is on this playlist and the chosen position is its
                // current track; otherwise nothing happens.
                case 16: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean playCurrentList = false;
                        if (this.currentPlaylist.matches(audioService.getPlaylist())) {
                            if (this.currentPlaylist.isCurrentIndex(id)) {
                                playCurrentList = true;
                            }
                        }
                        if (playCurrentList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(
                                    this.audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Same guard as pause: only the track the service is currently on can be stopped
                // from its row.
                case 17: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean playCurrentList = false;
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())) {
                            if (this.currentPlaylist.isCurrentIndex(id)) {
                                playCurrentList = true;
                            }
                        }

                        if (playCurrentList) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                }
                // Resets listening progress: for the service's current track it seeks to 0 and
                // clears cached progress; for any other track only the cached progress is cleared,
                // which needs the cache service. Rows are rebound only when something changed.
                case 18: {
                    if (this.audioService != null && this.currentPlaylist != null) {
                        boolean stopPlaying = false;
                        if (this.currentPlaylist.matches(this.audioService.getPlaylist())) {
                            if (this.currentPlaylist.isCurrentIndex(id)) {
                                stopPlaying = true;
                            }
                        }
                        boolean changed = false;
                        if (stopPlaying) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(
                                        this.currentPlaylist.getUri(id),0);
                            }
                            changed = true;
                        } else {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(
                                        this.currentPlaylist.getUri(id),0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Starts the permission chain for setting a ringtone: with write-settings access
                // the storage permission is requested next, otherwise the settings screen is
                // offered first and onActivityResult resumes the chain.
                case SET_RING_PERMISSION_REQUEST: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_RING_PERMISSION_REQUEST,id);
                        } else {
                            requestWriteSettings(SET_RING_PERMISSION_REQUEST,id);
                        }
                    }
                    break;
                }
                // Deletes the item's cached copy, directly or via a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if(this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteService = new Intent(
                                        "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteService.putExtra(
                                        "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(deleteService);
                            }
                        }
                    }
                    break;
                }
                // Same chain as the ringtone group, for the notification sound.
                case SET_NOTIFICATION_PERMISSION_REQUEST: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_NOTIFICATION_PERMISSION_REQUEST,id);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION_PERMISSION_REQUEST,id);
                        }
                    }
                    break;
                }
                case SET_ALARM_PERMISSION_REQUEST: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStorage(SET_ALARM_PERMISSION_REQUEST,id);
                        } else {
                            requestWriteSettings(SET_ALARM_PERMISSION_REQUEST,id);
                        }
                    }
                    break;
                }
                // Shares one row's item, using describeItem for the text; a missing item or
                // playlist shows an error toast instead.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.currentPlaylist != null) {
                            audioItem = this.currentPlaylist.getItem(id);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                // describeItem wraps its result in listening_to, so this label
                                // fallback covers only an empty formatted string.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(
                                                    this,
                                                    this.playingIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // reads trackInfoItem and starts the fetch.
                case 6: {
                    if (this.currentPlaylist != null) {
                        audioItem = this.currentPlaylist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Returning false lets the parent class handle groups this screen does not define.
                default: {
                    doEverything = false;
                    break;
                }
            }
            if (doEverything) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending sound type and item, then either asks for storage permission, after a
     * rationale dialog when the system recommends one, or, when already granted, sets the sound at
     * once and clears the pending state. The type doubles as the request code, so
     * onRequestPermissionsResult knows which sound to set.
     */
    private void requestWriteStorage(int type, int itemId) {
        pendingGroup = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier denial; the dialog's OK requests
            // the permission and any other answer or a cancel abandons the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showRationale(
                        getString(R.string.file_save_permission_request), new
                                DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // pendingGroup still equals type here unless another
                                                // request replaced it while the dialog was open.
                                                ActivityCompat.requestPermissions(
                                                        Audio337455.this,
                                                        new String[]
                                                                {
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                },
                                                        pendingGroup);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                // Clearing both fields marks the request abandoned,
                                                // so no later result can set a sound.
                                                pendingGroup = -1;
                                                pendingItemId = -1;
                                                break;
                                        }
                                    }
                                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the sound is set immediately without waiting for
            // any callback.
            switch (type) {
                case SET_RING_PERMISSION_REQUEST:
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(itemId,RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setAsSound(itemId,RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    /**
     * One listener serves both buttons and distinguishes them by the which argument; cancelling
     * the dialog by back or outside touch goes to the cancel listener instead.
     */
    private void showRationale(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
               .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the pending sound when the matching request was granted. grantResults is empty when the
     * request was interrupted, which counts as denied. The pending fields are cleared afterwards
     * in every case, including request codes handled by the parent class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RING_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId,RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId,RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId,RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
                break;
            }
        }
        // Clearing here means each permission result can trigger at most one sound assignment.
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Records the pending request and offers the system write-settings screen; on return,
     * onActivityResult checks canWriteSettings and continues to requestWriteStorage with the
     * stored values.
     */
    private void requestWriteSettings(int type, int which) {
        pendingGroup = type;
        pendingItemId = which;
        showRationale(
                getString(R.string.write_settings_permission_request), new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent
                                                (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        // The package URI opens the write-settings page for this
                                        // app directly instead of the full list of apps.
                                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                        // Started for a result so that onActivityResult, keyed by
                                        // WRITE_SETTINGS_PERMISSION_REQUEST, can continue the
                                        // chain when the user returns.
                                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    }
                                }
                            }
                        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }
                }
        );
    }

    /**
     * Write-settings access is a runtime grant only from API 23; on older versions it is treated
     * as always granted.
     */
    private boolean canWriteSettings() {
        boolean retVal;
        if (Build.VERSION.SDK_INT >= 23)
            retVal = Settings.System.canWrite(this);
        else
            retVal = true;

        return retVal;
    }

    /**
     * Turns fetched metadata, or its absence, into the track-info fields and shows the info
     * dialog. The work is posted to handler, so the dialogs are always touched on the thread that
     * created the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first means a recreation after this point does not restart
        // the fetch.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) creates a fresh one.
                    Audio337455.this.removeDialog(3);
                    if(metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String br = System.getProperty("line.separator");
                        if(metadata.getSongTitle().length() > 0) {
                            // The song title goes below the item title after a blank line; for
                            // example item "A" and song "B" give "A", an empty line, then "B".
                            trackInfoTitle = item.title + br + br + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 counts as offline and anything else as online; the listener
                        // counts and bitrate are appended on separate lines.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners,
                                                metadata.uniqueListeners) + br +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + br +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + br +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    }
                    // Empty strings make onPrepareDialog hide the artist, album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Shown only after all fields are set, because onPrepareDialog reads them when
                    // the dialog is prepared.
                    showDialog(2);
                    // Only the analytics label depends on this check; the dialog is shown either
                    // way.
                    if (isNewHtml(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBad7Html; while lastBad7Html is null,
     * every non-null URL counts as new.
     */
    private boolean isNewHtml(String metadataUrl) {
        boolean result =
                metadataUrl != null && metadataUrl.equals(
                        this.lastBad7Html) == false;
        return result;
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress
     * dialog shown while fetching. Both are filled or started in onPrepareDialog, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated with a null parent because the AlertDialog supplies the container; the
                // view is kept for onPrepareDialog and onSaveInstanceState.
                this.trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Both OK and cancel clear showingTrackInfo, so the dialog is not
                            // shown again after recreation.
                            Audio337455.this.showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Audio337455.this.showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Cancelling the progress dialog stops the running fetch and removes the dialog.
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling only dismisses the dialog;
                        // trackInfoItem then remains set.
                        if (Audio337455.this.trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Runs before each display of a managed dialog. For dialog 2 it copies the stored fields into
     * the views, hiding a section whose text is empty; for dialog 3 it starts fetching metadata
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView =
                        (TextView) trackInfoView.findViewById(
                                R.id.title_text);
                if (trackInfoTitleView != null) {
                    // An empty or missing title shows the "no title" string instead of a blank
                    // line.
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                View line;
                TextView text;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Heading, divider and text of a section are always shown or hidden together, so a
                // section never appears without its heading.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(
                        R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling immediately could be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // trackInfoScrollY is read when the runnable runs, so it uses the
                            // offset restored from the bundle.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,trackInfoScrollY);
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: a live stream loads stream metadata when its URL is
            // new, otherwise shows the dialog with empty metadata; an asset is read through a file
            // descriptor; anything else is fetched remotely.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use the stream-metadata callback; the other kinds share the
                // metadata listener.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        Audio337455MetadataTaskCallback callback =
                                new Audio337455MetadataTaskCallback(this, item);
                        MetadataFetchTask task =
                                new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // trackInfoItem stays set while the fetch runs, so a recreation during it is
                    // recognised in onCreate and onSaveInstanceState.
                    this.trackInfoItem = item;
                    Audio337455MetadataListener callback =
                            new Audio337455MetadataListener(this, item);

                    // Assets are opened here on the calling thread and only the descriptor is
                    // passed to the task.
                    if (item.isAsset()) {
                        AssetInfoTask task =
                                new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String file = item.uri;
                            String dir = this.currentPlaylist != null ? this.currentPlaylist.folder : null;
                            // A playlist folder is prefixed to the asset path; for example folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3", while a null or empty
                            // folder leaves the uri unchanged.
                            if (dir != null && !"".equals(dir)) {
                                file = dir + "/" + file;
                            }
                            // openFd throws IOException when the asset is missing or stored
                            // compressed; the catch below then clears the fetch state and posts an
                            // error runnable.
                            AssetFileDescriptor descriptor = getAssets().openFd(file);
                            AssetFileDescriptor[] descriptors = new AssetFileDescriptor[1];
                            descriptors[0] = descriptor;
                            task.execute(descriptors);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Clearing both fields keeps a failed asset fetch from being treated
                            // as still running.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio337455AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote items are fetched by URI on the task's background thread.
                        RemoteFetchTask task = new RemoteFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Reached when dialog 3 is prepared without an item; an error runnable is posted
                // and the failure is logged to analytics.
                if(handler != null) {
                    handler.post(new Audio337455InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Returning from the write-settings screen continues a pending sound assignment when access
     * was granted, by moving on to the storage permission; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                // Both values must still be set, since a dialog cancel or an earlier result may
                // already have cleared them.
                if (pendingGroup != -1 && pendingItemId != -1) {
                    requestWriteStorage(pendingGroup, pendingItemId);
                }
            } else {
                pendingGroup = -1;
                pendingItemId = -1;
            }
        }
        // Passed on for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns false only when telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as cellular.
     */
    private boolean isCellular() {
        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        // PHONE_TYPE_NONE means the device has no phone radio, so a ringtone would never ring.
        if (telMan != null &&
                telMan.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone is requested only on a phone. Then it
     * starts SetRingtoneService with the item, the playlist folder and the sound type; each failed
     * check shows its own toast.
     */
    private void setAsSound(int itemId, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if(this.currentPlaylist != null) {
                AudioItem audioItem = null;
                if (this.currentPlaylist.isValidIndex(itemId)) {
                    audioItem = this.currentPlaylist.getItem(itemId);
                }
                if (audioItem != null) {
                    // A live stream has no file to copy, so it cannot become a sound.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (isCellular() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }else {
                        // The folder is passed with the item because asset paths are relative to
                        // the playlist folder, as in the asset branch of onPrepareDialog.
                        Intent intent = new Intent(
                                this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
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
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the user-visible name of a RingtoneManager sound type for error toasts.
     */
    private String soundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Any other type throws; the callers in this file pass only the three
                // RingtoneManager types above.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds share text for one item. Without a title it uses the URI or nothing; with a title it
     * appends artist, album and year in parentheses, keeping only non-empty ones, then the URI for
     * remote items. Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". The
     * result is always wrapped in the listening_to string, even when empty.
     */
    private String describeItem(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // With no title, even a remote item's URI is used on its own, with no parentheses.
            if (title == null || title.length() == 0) {
                if (audioItem.uri == null ||
                        audioItem.uri.length() == 0) {
                    message = "";
                } else {
                    message = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                message = title;
                // The parentheses appear only when at least one of the three fields is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                // Only remote URIs are appended, matching the share action, so local paths never
                // appear in shared text.
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
        }
        // The wrapping happens for every input, including a null item, which gives the format
        // string filled with an empty text.
        message = getString(R.string.listening_to, message);
        return message;
    }

    //----------------------------------------------------------------
    // Methods for the playback control bar views

    @Override
    public void onClick(View v) {
        // Dispatches control-bar clicks by view id. Play, pause and stop go to the service and
        // need it connected; prev and next go to the service only when it plays this playlist,
        // otherwise they just move this list's selection; the indicators toggle or cycle the
        // stored modes.
        if(v == null) {
            return;
        }
        int id = v.getId();

        // A click before the service connects is ignored.
        if(id == R.id.play){
            if(audioService == null) return;

            // Play always hands the service this screen's playlist first, so it resumes from this
            // list's current index, or index 0 without a playlist.
            this.audioService.setPlaylist(this.currentPlaylist);
            audioService.startPosition = 0;

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            // The index sent is this list's current one, so playing from here starts the track
            // selected here rather than the service's own.
            playIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
            playIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                0);
            startService(playIntent);

            eventName();
            this.getString(R.string.Audio337455_activity_title);
            Analytics.trackEvent("Audio", "Play", "Audio337455");
        }
        else if(id == R.id.pause){
            if(audioService == null) return;

            Intent pauseIntent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(pauseIntent);
        }
        else if(id == R.id.stop){
            if(audioService == null) return;

            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null,
                    this,
                    audioService.getClass());
            startService(stopIntent);
        }
        else if(id == R.id.prev){
            // Prev goes to the service only while it plays this list; otherwise only this list's
            // selection moves and the rows are rebound, with no playback started.
            if(isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else if (this.currentPlaylist != null) {
                // Next does the same with a MANUAL advance reason, which the playlist may treat
                // differently from an automatic advance.
                this.currentPlaylist.previous();
                RecyclerView.Adapter audioListAdapter = this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next){
            if(isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else if(this.currentPlaylist != null) {
                this.currentPlaylist.next(
                    Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter audioListAdapter = this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle){
            // Shuffle toggles between its two modes and shows the new state as a toast.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat){
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
            // mode.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Shows the spinner in the refresh item, or, when the menu has not been created yet, sets
     * startProgressWhenActionReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a spinner asked for before the menu existed is not
     * started after the work is already done.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Brings the controls in line with the service. With no service, or one playing another list,
     * everything is reset to the idle "no track" state. Otherwise the seek bar range, position,
     * times, title and buttons are taken from the service, progress polling starts while playing,
     * and user drags on the seek bar seek the service.
     */
    private void updateUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }
        // The idle reset also rebinds the rows, so no row keeps showing a playing state.
        if(audioService == null || isPlayingCurrentPlaylist() == false){
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(getString(R.string.no_track));
            this.stopBlink();

            RecyclerView.Adapter audioListAdapter = this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.notifyDataSetChanged();
            }
            return;
        } else {
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is the track duration, putting seek bar progress in the same units
                // as getPosition and seekTo.
                seekBar.setMax(audioService.getDuration());
                // The title is only replaced when nothing has been shown yet or it reads "no
                // track", so an error or metadata title set by a broadcast survives this refresh.
                if (this.trackTitleView == null || this.statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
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
                // Polling starts only while playing; a Playing broadcast calls updateUi again,
                // which restarts it after a pause.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is attached on every call; each one checks isPlayingCurrentPlaylist
            // itself before seeking.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            // Seeking also needs the service to be on this list; otherwise only
                            // the time text follows the drag.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The buttons reflect the service's current playing flag at the end of each refresh.
            this.updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is at most
     * maxCacheAge milliseconds old; the reply is PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an ERROR
     * broadcast.
     */
    private void loadPlaylistFromFile(long maxCacheAge) {
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.action.LOAD",
                null,
                this,
                Audio337455_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337455_playlist.json");
        // With a maximum age of 0, as onCreate passes while track info is showing, a saved file is
        // not accepted unless it is no older than zero milliseconds.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxCacheAge);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the shared file name; the reply is
     * PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        // save the current playlist
        Intent intent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337455.PlaylistManager.action.SAVE",
                null,
                this,
                Audio337455_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337455_playlist.json");
        // The intent carries only the file name; the playlist itself is handed over through
        // setCurrentPlaylist, which is done before the service is started.
        Audio337455_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; the buttons are looked up on demand because a missing
     * control bar leaves the fields null.
     */
    private void updatePlayButtons(boolean playing) {
        // A playing service on another list still shows the play button here, since this screen's
        // list is not the one playing.
        playing = playing && this.isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * SHUFFLE only retints the current icon with the active color; SEQUENTIAL, or any other value,
     * also restores the base shuffle icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    // The icon is set from resources on each call, so whatever drawable was shown
                    // before is replaced.
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks the repeat icon and tint per mode: ALL_TRACKS and OFF share the plain repeat icon,
     * told apart by active or inactive color, while ONE_TRACK uses the repeat-one icon in the
     * active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // The single-track icon is the only visual difference between ONE_TRACK and
                    // ALL_TRACKS besides nothing else, since both use the active color.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor,PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor,PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored, which is how setShuffleMode and setRepeatMode skip the
     * toast when given null.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total-time view is cached after its first successful lookup; if it does not exist the
     * call does nothing.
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
        if (this.currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks against "no
     * track" still see the latest text.
     */
    private void setTrackTitle(String trackTitle) {
        // Recorded first, before the view lookup, so checks in other methods stay correct even
        // without a control bar.
        statusText = trackTitle;
        if (this.trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Nothing happens until the current-time view has been found, so a blink started before then
     * keeps running.
     */
    private void stopBlink() {
        if (blinker != null) {
            if (this.currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE); // keep the time visible once blinking stops
            }
        }
    }

    // true if a local copy of the given cached file exists
    private boolean localCopyExists(String localUri) {
        // The cache service resolves the file path, so without a bound cache service, or with a
        // null or empty name, no local copy is reported.
        return audioCacheService != null && localUri != null && localUri.length() > 0
                && new File(audioCacheService.getFilePath(localUri)).exists();
    }

    // makes the service use the given playlist, keeping its current track selected
    private void syncServicePlaylist(Playlist playlist) {
        // Makes the service use the given playlist. If the service's playlist matches neither
        // currentPlaylist nor the given one, nothing changes. If it matches only the given one,
        // the given list's selection is moved to the service's current track, found by item or by
        // URI. The service's playback state is copied, and the list is handed over with start
        // position 0.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already plays a list matching currentPlaylist, the selection is
                // left as it is and only the state is copied.
                if (!servicePlaylist.matches((Object) currentPlaylist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        // A service on an unrelated list keeps it, so loading this screen's
                        // playlist never takes over foreign playback.
                        return;
                    }
                    // The service's own current index is reused only while it still points at the
                    // item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 4 but its item 4 is no longer the current
                    // item; the current item is searched in the new list, say found at 2, so index
                    // 2 is selected, and a failed search leaves the selection unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playlist takes on the service's playback state so its rows can show playing
                // or paused correctly.
                playlist.playerState = audioService.getState();
            }
            // Reached only when the service had a playlist or none at all; with no playlist there
            // is nothing to copy and the list is simply handed over.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with files on disk and with playback in the background, then
     * rebinds the list rows if anything changed. It reads the activity's playlist and services
     * directly, so it depends on them staying set while it runs.
     */
    final class PlaylistCacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, since doInBackground and onPostExecute dereference it
         * without checks.
         */
        Audio337455 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is done unless the activity has a playlist and a bound cache service.
            Playlist playlist = this.activity.currentPlaylist;
            boolean changed;
            changed = false;
            if (playlist != null &&
                    this.activity.audioCacheService != null) {
                // this activity has an active playlist and the cache
                // service is running

                // get cache policies
                boolean useLocalCopiesIfPresent = CacheSettings.isCacheEnabled();
                // Queued downloads are started only when automatic downloading is enabled in the
                // cache settings.
                boolean downloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // With a service present, each item's cache state is also aligned with the
                    // playback state; AudioItem.empty() is used so that items of a list the
                    // service is not playing never count as playing.
                    boolean isCurrentList = this.activity.currentPlaylist.matches(
                            this.activity.audioService.getPlaylist());
                    // get the currently playing item, or one that won't match
                    AudioItem currentAudioItem = isCurrentList
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // update each audio item
                    int count = this.activity.currentPlaylist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        String audioUri = audioItem.uri;
                        // Marks the one item the service is currently on, which gets its cache
                        // state set from the playback state below.
                        boolean playing = audioItem.isSameAs(currentAudioItem);
                        // Cache entries that are not ready are skipped for the flag and state
                        // checks, but the playing item still gets its state synced below.
                        if (this.activity.audioCacheService.isReady(audioUri)) {
                            CacheItem cacheItem =
                                    this.activity.audioCacheService.getItem(audioUri);
                            // A cached (flagged) item loses that flag unless local copies are enabled
                            // and its file still exists. A DOWNLOADED item becomes flagged
                            // when its file exists, and is reset to NONE otherwise.
                            if (cacheItem.cached) {
                                if (!(useLocalCopiesIfPresent
                                        && this.activity.localCopyExists(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setFlag(audioUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // does the local copy actually exist?
                                if (useLocalCopiesIfPresent
                                        && this.activity.localCopyExists(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setFlag(audioUri, true);
                                } else {
                                    this.activity.audioCacheService.setStatus(
                                            audioUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A queued item is downloaded only when it is downloadable and not a
                            // live stream; a PLAYING or STREAMING entry that the service is no
                            // longer on is marked STOPPED.
                            if (downloadQueuedFiles && cacheState ==
                                    CacheItem.CacheState.QUEUED) {
                                // start cache download for the item
                                if (audioItem.isDownloadable() &&
                                        !audioItem.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (isCurrentList == false || playing == false)) {
                                // ensure the cache item is marked as stopped
                                this.activity.audioCacheService.setStatus(
                                        audioUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state is set to STREAMING, PLAYING or PAUSED to match
                        // the service; when the service is neither playing nor paused, the item is
                        // skipped and changed is not set.
                        if (isCurrentList && playing) {
                            // this item is playing, so make sure the
                            // cache item state is consistent with
                            // the current playback state
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(
                                            audioUri,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setStatus(
                                            audioUri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // Stopped or preparing playback leaves the entry as it is and
                                // moves on to the next item.
                                if (!this.activity.audioService.isPaused()) {
                                    continue;
                                }
                                this.activity.audioCacheService.setStatus(
                                        audioUri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                } else {
                    // the audio service is not running, only check the local copies
                    int count = this.activity.currentPlaylist.size();
                    // Without a service only the flag and DOWNLOADED checks run, with the same
                    // rules as the loop above, and no playback states are touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = this.activity.currentPlaylist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        String audioUri = audioItem.uri;
                        if (!this.activity.audioCacheService.isReady(audioUri)) {
                            continue;
                        }
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(audioUri);
                        // A flagged entry keeps its flag only while local copies are enabled and
                        // the file exists; otherwise the flag is cleared and the change counted.
                        if (cacheItem.cached) {
                            if (useLocalCopiesIfPresent
                                    && this.activity.localCopyExists(cacheItem.fileName)) {
                                continue;
                            }
                            this.activity.audioCacheService.setFlag(audioUri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (useLocalCopiesIfPresent
                                    && this.activity.localCopyExists(cacheItem.fileName)) {
                                this.activity.audioCacheService.setFlag(audioUri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after a flag or state was actually written, since every
                        // unchanged case continues earlier.
                        changed = true;
                    }
                }
            }
            // The boxed result tells onPostExecute whether the rows need rebinding.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged cache skips the rebind.
            if (isCancelled() == false) {
                if (changed) {
                    if (this.activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                                this.activity.recyclerView.getAdapter();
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
