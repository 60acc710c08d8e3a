/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService for downloads and cached files. The playlist
 * is built directly from resource arrays, or, when those arrays describe expandable entries, it is
 * loaded, expanded and saved by Audio41236_PlaylistManager, whose replies come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so code that touches
 * audioService or audioCacheService checks them for null. When the player service connects, its
 * playlist and currentPlaylist are reconciled and a track requested through the AutoPlayTrack
 * extra is started. Track info, ringtone setting and sharing run from the row context menu, with
 * permission round trips held in pendingType and pendingPosition.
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
 * Simple activity to display a playlist of MP3 files and use a service to play them one-by-one in order.
 */
public class Audio41236 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Passed as the label of the play and refresh analytics events.
     */
    private static final String ACTIVITY_ID = "Audio41236";

    /**
     * Category of every Analytics.trackEvent call in this activity and the value getActivityType
     * returns; getEventName lowercases it and appends "_event".
     */
    private static final String ANALYTICS_EVENT_LABEL_ID = "Audio";
    private static final String ANALYTICS_SHOW_TRACK_INFO_EVENT_ACTION = "Show Track Info";
    /**
     * Labels for the Show Track Info event: the first when the item's uri differs from
     * lastCheckedUrl, the second when it does not, and the third when the progress dialog is
     * prepared without a pending item.
     */
    private static final String ANALYTICS_SHOW_TRACK_INFO_NEW = "Valid 7.html";
    private static final String ANALYTICS_SHOW_TRACK_INFO_MISSING = "Invalid 7.html";
    private static final String ANALYTICS_SHOW_TRACK_INFO_ERROR = "Error (AudioItem null)";
    private static final String ANALYTICS_PLAY_EVENT_ACTION = "Play";
    private static final String ANALYTICS_REFRESH_EVENT_ACTION = "Refresh";

    /**
     * File name handed to the playlist manager for the LOAD, SAVE and EXPAND actions and for the
     * pending load intent built in the download-and-play menu path.
     */
    private static final String PLAYLIST_MANAGER_FILENAME = "Audio41236_playlist.json";
    /**
     * Shared preferences file holding the shuffle and repeat modes under the two keys below,
     * separate from the activity's getPreferences file that stores list position and player state.
     */
    private static final String PLAYER_PREFERENCES_NAME = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle key under which playlistExpandable survives recreation, so onCreate can skip
     * recomputing it while the manager is still busy.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids 1 to 3 also serve as the permission request codes passed by requestSetSound and
     * switched on in onRequestPermissionsResult, so they map a permission result back to the sound
     * type that asked for it.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected by group id, with the item id
     * carrying the row position.
     */
    private static final int MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_DELETE_ENTRY = 13;
    private static final int MENU_GROUP_PLAY_CURRENT_TRACK = 14;
    private static final int MENU_GROUP_PLAY_NEW_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids: onCreateDialog builds each view once, and onPrepareDialog fills the info
     * view or starts the metadata fetch every time the dialog is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared by every instance; isHelperEnabled asks it with the "none" key.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean showAds = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its own icon; when
     * false it removes the item from the menu.
     */
    private boolean shareAsAction = true;

    /**
     * Passed to LabelFormatter.getLabel when no share message could be built from the playing or
     * selected track.
     */
    int selectedIndex = -1;
    /**
     * Sound type (one of the ringtone, notification or alarm group ids) and row held across a
     * permission prompt or a trip to the write-settings screen; -1 means nothing is pending, and
     * onActivityResult continues only when both are set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private int toolbarColor;

    /**
     * Replaced in applyAccentColor by the toolbar theme's foreground color or by the accent passed
     * in; it tints play, pause, previous, next, the title and both time labels, and marks active
     * shuffle and repeat indicators.
     */
    private int accentColor = -536870913; // 0xDFFFFFFF
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyAccentColor sets it
     * to the theme's inactive variant of accentColor, or to accentColor itself when no toolbar
     * theme resolves.
     */
    private int secondaryColor = -536870913;

    /**
     * serviceBinding is set before bindService so a second onStart does not bind again while the
     * first connection is pending; serviceBound is set on connection, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the ringtone, notification, alarm and share entries of the row context menu;
     * the same flags are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    protected LinearLayoutManager layoutManager;

    // Playback variables
    protected RecyclerView recyclerView;

    /**
     * Playlist shown by the adapter; it is replaced by the service's own instance when the two
     * match on connection, and by the manager's playlist after a load or expansion broadcast.
     */
    private Playlist currentPlaylist;
    /**
     * Cancelled and dropped in onStop so a pass over the cache does not run after the services are
     * unbound.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * True while the track info dialog is open; saved in the bundle so a recreated activity
     * reopens it with the stored text and does not reuse a stale saved playlist.
     */
    boolean showingTrackInfo;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int rotation = -1;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheSession;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Text sections of the track info dialog, filled by setTrackInfo and saved in
     * onSaveInstanceState so a dialog recreated after rotation shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched: set before the progress dialog is shown, read in
     * onPrepareDialog, and cleared when the result arrives, on cancel or in onDestroy; it is saved
     * as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Scroll offset of the info dialog, captured on save and reapplied after the description is
     * laid out.
     */
    int trackInfoScrollY;

    private View trackInfoView;

    /**
     * Held only while needRefresh is true, so the refresh animation can swap in a progress action
     * view.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for expandable playlists; decides whether the refresh menu item stays in the options
     * menu.
     */
    private boolean needRefresh;
    /**
     * Set when startRefreshAnimation runs before the menu exists; onCreateOptionsMenu then starts
     * the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe entries that the playlist manager must expand; it
     * enables saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Player variables
    private AudioService audioService;
    /**
     * Set on cache connection and cleared in onStop and on disconnect; menu actions fall back to
     * startService intents for AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Seek bar, time, and track title views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * The running metadata fetch; cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewTrackUrl against an item's uri and saved under the LastBad7Html key;
     * nothing in this class assigns it after restore.
     */
    volatile String lastCheckedUrl;
    private Toast toast = null;
    /**
     * Text last written by setTrackTitle, kept even when the title view is missing and compared
     * against the no_track placeholder before overwriting.
     */
    private String statusText;
    /**
     * autoPlayTrack holds the index from the AutoPlayTrack extra, or -1 when none; both requests
     * are consumed on service connection or in bindAdapter.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * What the next blink tick shows: true makes the time label visible, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the service with this screen on each connection: updates the controls, resumes
     * the pause blink, shares one playlist object between both sides and starts any requested
     * track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service instance is taken from the binder's serviceRef and may be null; the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // A paused track on this playlist restarts the blinking time label, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // When the service's playlist matches, the activity adopts the service's instance so
            // index changes made by either side are seen by both, and the adapter is pointed at
            // that instance.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Each hand-off sets startPosition back to 0 and turns auto play off so
                        // the service does not start by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no usable playlist, so it receives this one. Auto play is
                    // cleared, as in playTrack.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the AutoPlayTrack extra plays only when the service is
                // stopped, or paused on another playlist; either way the request is consumed.
                // Example: extra 3 while the service plays this playlist leaves playback alone and
                // resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !currentPlaylist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Loads the cache bookkeeping as soon as the cache service connects; onStop unbinds it and
     * drops the reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache data file is selected first, then this activity's own cache file is
            // merged into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Used to blink the current time view while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label's visibility and then the flag, so two ticks make one
            // visible-and-hidden cycle; a missing label skips the tick.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing; it reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop and refreshPlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 is passed to the seek bar as is, but the label shows 0:00
                    // instead of a formatted negative time.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the shared helper whether it is enabled for this activity under the "none" key.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41236_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls and the list, restores dialog and refresh state from the bundle, reads
     * the AutoPlayTrack extra, then picks the playlist source: a manager load for expandable
     * arrays, or a playlist built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41236_activity_title);

        ViewStub stub;
        // The controls are inflated from a ViewStub; an inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id from its own layout, which applyToolbarColors later looks up.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them; all
        // media buttons share onClick, which dispatches by view id.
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
        // Add media button listeners
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // Setup list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes do not resize the list itself, so the RecyclerView can skip relayout
        // when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingMetadata = false;
        // The bundle is null on a fresh start; on recreation it restores the dialog text, status
        // line and refresh flags written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // An open info dialog or an interrupted fetch later turns the saved playlist's maximum
            // age to 0 in loadPlaylist.
            gettingMetadata = showingTrackInfo;

            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingMetadata = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status line is written straight back to the title view so the text
            // survives rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Did we start because we were told to play a specific song?
        Intent intent = getIntent();
        // -1 means no specific track was requested; the value is acted on once the service and
        // playlist are both ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager service is already loading or expanding (for example mid-load during
        // recreation), no new load is started. Its result still arrives through the receiver
        // registered in onStart.
        if (!Audio41236_PlaylistManager.isLoadingOrExpanding(this)) {
            // First, check to see if the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41236_track_types, R.array.Audio41236_track_files);

            // For expandable arrays the saved playlist is requested; the manager replies
            // PLAYLIST_LOADED, handled by adopting that playlist, or PLAYLIST_NOT_LOADED, which
            // starts expandPlaylist.
            if (playlistExpandable) {
                needRefresh = true;
                // Only accept a saved playlist younger than 24 hours unless track info is being shown
                loadPlaylist(!showingTrackInfo && !gettingMetadata ? 86400000L : 0L);
            } else {
                // Create an audio playlist from the arrays defined in the XML resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same path, load policy, modes and id as expandPlaylist sets, so both sources
                // produce playlists of the same shape.
                expander.path = "Audio41236/playlist_351960_214224_41236";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio41236_track_files,
                        R.array.Audio41236_track_titles,
                        R.array.Audio41236_track_descriptions,
                        R.array.Audio41236_track_types);
                // Shuffle and repeat come from the player preferences, so a rebuilt playlist
                // starts with the user's last choice.
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();
                bindAdapter();
            }
        } else {
            // With a saved bundle both flags were already restored; on a fresh start they are
            // recomputed so the refresh item appears while the manager works.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41236_track_types, R.array.Audio41236_track_files);
                needRefresh = playlistExpandable;
            }

            // A manager already expanding shows the refresh animation, which the PLAYLIST_EXPANDED
            // or ERROR broadcast stops.
            if (Audio41236_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is stored once at creation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyAccentColor to derive the accent from the toolbar theme.
        applyAccentColor(-1);
    }

    /**
     * An accent of -1 means the toolbar theme's foreground color; if that theme attribute resolves
     * to 0, the previous accentColor stays. Each view is tinted only if found, so partial layouts
     * are allowed.
     */
    private void applyAccentColor(int color) {
        if (color == -1) {
            int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tt != 0) {
                Context bg = ThemeUtils.getThemedContext(this, tt);
                accentColor = ThemeUtils.getForegroundColor(bg);
            }
        } else {
            accentColor = color;
        }
        // secondaryColor starts equal to the accent and is replaced by the theme's inactive
        // variant only when a toolbar theme resolves.
        secondaryColor = accentColor;
        int tt = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tt != 0) {
            Context bg = ThemeUtils.getThemedContext(this, tt);
            secondaryColor = ThemeUtils.getInactiveColor(bg, accentColor);
        }

        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * A primary of -1 leaves the control bar background unchanged; the accent is applied either
     * way.
     */
    @Override
    protected final void applyToolbarColors(int primary, int accent) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout mc = (LinearLayout) findViewById(R.id.music_controls);
            if (mc != null) {
                mc.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(accent);
    }

    @Override
    protected final String getActivityType() {
        return ANALYTICS_EVENT_LABEL_ID;
    }

    /**
     * Produces "audio_event" from the category constant.
     */
    private static String getEventName() {
        return ANALYTICS_EVENT_LABEL_ID.toLowerCase() + "_event";
    }

    /**
     * Binds the player and cache services and registers the three local receivers; onStop undoes
     * each step, so the pair can repeat across visibility changes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The binding flag stops a second bind while a connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
                    this, AudioService.class);
            // Player type 0 is sent with the bind intent; the play button and download-and-play
            // path send the same value.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service has no pending flag, so it is bound on each start until its connection
        // arrives.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each start and stop pair registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Updates the controls right away from whatever service reference is still held; the
        // connection callback refreshes again once bound.
        refreshPlayerUi();
    }

    /**
     * Returning from the stopped state: for expandable playlists an EXPANDED manager status runs
     * the expansion again, and a SAVED status reloads the saved file if it is under 24 hours old;
     * other statuses leave the playlist alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41236_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 60 * 60 * 24 * 1000L; // 24 hours
                loadPlaylist(maxAgeMillis);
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
     * Persists list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlayerState();

        // Cleared here after being set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playlist, stops the cache pass, unbinds both services, unregisters the receivers
     * and drops cached views, in that order, before the activity is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The manager receives currentPlaylist through its static setter. No save is started while
        // one is already running or an expansion is about to save.
        if (playlistExpandable && !Audio41236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running cache pass reads audioCacheService, so it is cancelled before the cache
        // service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart can register a fresh one.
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

        // Nulling these forces setTrackTitle and refreshPlayerUi to look the views up again on the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Any progress action view on the refresh item is removed and the pending-start flag
        // cleared.
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and stops the blink timer before the base class tears down, so no
     * callback posts work for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        blinkHandler.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the status flags that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a fetch in progress is saved; onCreate treats its presence as a sign that metadata
        // was being fetched.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastCheckedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the key is absent
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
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

        // Restores the refresh animation state and the refresh item when the activity is
        // recreated.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a playlist built with the shared path, policy, modes and id through the manager's
     * static setter, then starts the EXPAND action with the resource array ids and file name; the
     * reply arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand the playlist
        Intent expanderIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio41236_PlaylistManager.class);

        // The manager reads this playlist through its static getter when it handles the intent, so
        // it is set before startService.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41236/playlist_351960_214224_41236";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41236_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids rather than contents are sent; the manager reads the arrays itself.
        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41236_track_files);
        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41236_track_titles);
        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41236_track_descriptions);
        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41236_track_types);

        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        // Asks the manager to save the expanded playlist under PLAYLIST_MANAGER_FILENAME once
        // expansion finishes.
        expanderIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);

        // Shown until the PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * saved list position, and then serves any pending auto play request when the service is
     * already connected.
     */
    private void bindAdapter() {
        if (recyclerView == null) {
            return;
        }

        // This activity is passed as the context, the context-menu listener and the click
        // listener.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio41236);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // listIndex is written by savePlayerState; 0 scrolls to the top when nothing was saved.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same rule as on service connection: a requested track plays only if the service is
        // stopped, or paused on another playlist.
        if (currentPlaylist != null && audioService != null) {
            // Determine if we should play a specific track (because the user selected one)
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrent = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean isPlayingCurrent = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Without a pending request there is nothing to consume, so the flags are left
                    // as they are.
                    return;
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handler for clicking on a row in the list.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a click on a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio41236_activity_title);
        Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_PLAY_EVENT_ACTION, ACTIVITY_ID);
    }

    /**
     * Plays the specified track and updates the adapter.
     */
    private void playTrack(int position) {
        // The index is moved on the activity's playlist even when no service is bound, so the list
        // still marks the chosen row.
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        // The item comes from the adapter; when it or the service is missing, no play command is
        // sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The whole playlist is handed to the service before the play command, which carries
            // only the track index.
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService delivers the play command; when not yet bound, binding with the same
            // intent connects the service and playerConnection then refreshes the controls.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view lets refreshPlayerUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Separate from getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PLAYER_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the preferences; commit writes
     * synchronously. A toast shows only for a non-empty message, and the options menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // The icon follows the requested mode even when neither service nor playlist exists yet.
        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String value = repeatMode.name();
                editor.putString(PREF_REPEAT_MODE, value);
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Turning shuffle on reorders the activity's playlist, and the service's playlist only when
     * hasSameOrder reports a different order from the activity's; turning it off changes the mode
     * field alone.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // A service playlist is updated even when there is no activity playlist, and then it is
        // shuffled unconditionally.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (!servicePlaylist.hasSameOrder(currentPlaylist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String value = shuffleMode.name();
                editor.putString(PREF_PLAYLIST_MODE, value);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode, defaulting to OFF when the key is absent. Enum valueOf returns a
     * constant or throws IllegalArgumentException, so the fallbacks below run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.RepeatMode result = null;
        if (preferences != null) {
            String value = preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }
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
     * Same scheme as getRepeatMode, defaulting to SEQUENTIAL; a stored name that is no ShuffleMode
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getPlayerPreferences();
        Playlist.ShuffleMode result = null;
        if (preferences != null) {
            String value = preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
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
     * Stores the first fully visible row, the player state name and the current track index in the
     * activity's own preferences; bindAdapter reads listIndex back.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share is pinned or removed, and the refresh item is kept only for
     * expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh started before the menu existed set startProgressWhenReady, so the animation
        // starts now that the item is known.
        if (needRefresh) {
            // Save the refresh menu item for later
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's createOptionsMenu receives the same inflater and menu.
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int shuffleId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(shuffleId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(repeatId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for the shuffle entries and for repeat entries chosen with no playlist,
     * so those are passed to the base class as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before rebuilding so bindAdapter can scroll back to
                // it.
                savePlayerState();
                // Regenerate the playlist from scratch
                expandPlaylist();

                getEventName();
                getString(R.string.Audio41236_activity_title);
                Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_REFRESH_EVENT_ACTION, ACTIVITY_ID);
                Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_REFRESH_EVENT_ACTION, null);
                handled = true;
                break;
            // Reports that there is no current track and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The share text prefers the service's now-playing text plus the uri of a remote item;
            // otherwise the playlist's current item as built by buildShareText; otherwise a label
            // from selectedIndex. Example: title "Song A" on a remote item with uri "u" gives the
            // listening_to text for "Song A" followed by " u".
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    // Only remote items add their uri, with a space separating it from any title
                    // text.
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    message = buildShareText(currentPlaylist.getCurrentItem());
                }
                // Reached when neither source produced text, so the share still has content.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            // Sends the stop command through startService when a service reference exists.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both objects exist and the service's playlist matches this screen's; media
     * controls and broadcasts are routed by it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null && currentPlaylist
                .matches(audioService.getPlaylist()));
    }

    /**
     * Builds the row menu; each entry's item id is the row index, which onContextItemSelected
     * reads back as the position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry exists only for a row with an item; a row without one gets
                // a generic header.
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs the flag and a phone radio; a device reporting
            // PHONE_TYPE_NONE does not get it.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches row menu choices by group id; an item id of -1 carries no row and goes to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The progress dialog's onPrepareDialog starts the fetch for pendingItem, so the item must
        // be set before showDialog.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (currentPlaylist != null) {
                AudioItem audioItem = currentPlaylist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            // Each sound entry first needs the system write-settings permission; without it the
            // user is sent to the settings screen and onActivityResult resumes with the pending
            // values. With it, requestSetSound checks storage permission next.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(MENU_GROUP_RINGTONE, position);
                        break;
                    }
                    requestWriteSettings(MENU_GROUP_RINGTONE, position);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(MENU_GROUP_NOTIFICATION, position);
                        break;
                    }
                    requestWriteSettings(MENU_GROUP_NOTIFICATION, position);
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetSound(MENU_GROUP_ALARM, position);
                        break;
                    }
                    requestWriteSettings(MENU_GROUP_ALARM, position);
                }
                break;
            // The share text for a row comes from buildShareText; missing playlist or item shows
            // an error toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem item1 = currentPlaylist.getItem(position);
                        if (item1 != null) {
                            String message = buildShareText(item1);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
                            }
                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads a track and plays it when done: a PLAY intent carrying the index, playlist
            // id, manager prefix, title and a nested pending LOAD intent is wrapped in a
            // PendingIntent, which the cache service fires after the download.
            case MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, a matching earlier PendingIntent with the same code would be
                        // returned with its old extras.
                        int requestId = IdGenerator.next();

                        Playlist playlist = currentPlaylist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio41236_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                        }
                        // The nested load intent lets the service reload this playlist from
                        // PLAYLIST_MANAGER_FILENAME when it is not in memory.
                        Intent loadPlaylistIntent = Audio41236_PlaylistManager.createLoadIntent(this, PLAYLIST_MANAGER_FILENAME);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // getService can return null, which shows the unable-to-start toast
                        // instead.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestId, playIntent,
                                0);
                        if (autoPlayIntent != null) {
                            // With the cache service bound the request is queued directly;
                            // otherwise a DOWNLOAD intent with the AUTOPLAY flag and the same
                            // pending intent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio41236_activity_title);
                            Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_PLAY_EVENT_ACTION, ACTIVITY_ID);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no play afterwards; live streams and non-downloadable items are
            // skipped.
            case MENU_GROUP_CACHE_DOWNLOAD:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case MENU_GROUP_CACHE_DELETE_ENTRY:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY_CURRENT_TRACK:
                playTrack(position);
                getEventName();
                getString(R.string.Audio41236_activity_title);
                Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_PLAY_EVENT_ACTION, ACTIVITY_ID);
                break;
            case MENU_GROUP_PLAY_NEW_TRACK:
                playTrack(position);
                getEventName();
                getString(R.string.Audio41236_activity_title);
                Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_PLAY_EVENT_ACTION, ACTIVITY_ID);
                break;
            // Pause and stop act only when this row is the current track of the playlist the
            // service is playing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewinds the row's track: when it is the service's current track the player seeks to
            // 0 and the saved progress is cleared; for other rows only the cache's saved progress
            // is cleared.
            case MENU_GROUP_RESET:
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    // changed stays false when the cache service is missing and the row is not
                    // playing, and then the list is not redrawn.
                    if (currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        changed = true;
                    }

                    // Update the list
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // With the cache service bound the file is deleted directly; otherwise a DELETE intent
            // for the same uri starts the service.
            case MENU_GROUP_DELETE_TRACK:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets the sound once WRITE_EXTERNAL_STORAGE is granted; otherwise it asks, using soundType as
     * the request code so onRequestPermissionsResult knows which sound to set. The pending values
     * are kept until the result arrives.
     */
    private void requestSetSound(int soundType, int position) {
        pendingType = soundType;
        pendingPosition = position;

        // When a rationale is due, an explanation dialog runs first and only its OK button issues
        // the request; cancel and back clear the pending values.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio41236.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Permission request denied. Don't save file.
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Permission request denied. Don't save file.
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            return;
        }
        // Only the three sound group ids map to a RingtoneManager type; any other value sets
        // nothing.
        switch (soundType) {
            case MENU_GROUP_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so the pending values are cleared.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a storage permission request: an empty result array means the request was
     * cancelled, and the pending values are cleared after every code, including ones passed to the
     * base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50, which onActivityResult matches; dismissing the dialog clears the pending values.
     */
    private void requestWriteSettings(final int soundType, final int position) {
        this.pendingType = soundType;
        this.pendingPosition = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the settings activity for the user to explicitly grant permission to write to
                                // the settings database.
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri lands the user on this app's own entry in the
                                // settings screen.
                                writeSettingsIntent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                Audio41236.this.startActivityForResult(
                                        writeSettingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending operation
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending operation
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * From API 23 (M) writing system settings needs an explicit grant, checked here with
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // Is the user running Marshmallow or later?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Pre-marshmallow devices don't explicitly request permission
            return true;
        }
    }

    /**
     * Handles the return from the write-settings screen: with the grant in place the pending sound
     * request resumes, which may still ask for storage permission; without it the pending values
     * are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Returned from the write settings screen; continue the pending operation if allowed
            if (canWriteSettings()) {
                // Both values must still be set; a cancelled dialog or finished request leaves -1
                // here.
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetSound(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called by the fetch callbacks with the result; the dialog work is posted to the handler so
     * it runs on the activity's thread, after clearing the task and pending item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;

        // The progress dialog is removed rather than dismissed so a later fetch builds a fresh one
        // through onCreateDialog.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hide the progress dialog since we're done
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The analytics label depends on whether the item's uri differs from
                    // lastCheckedUrl; a null uri counts as not new.
                    if (isNewTrackUrl(audioItem.uri)) {
                        Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_SHOW_TRACK_INFO_EVENT_ACTION,
                                ANALYTICS_SHOW_TRACK_INFO_NEW);
                        return;
                    }
                    Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_SHOW_TRACK_INFO_EVENT_ACTION,
                            ANALYTICS_SHOW_TRACK_INFO_MISSING);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional stream metadata; artist, album and year
     * are cleared so those sections are hidden.
     */
    private void setTrackInfo(AudioItem audioItem, StreamMetadata metadata) {
        // Metadata that is the same object as StreamMetadata.empty() counts as no data, leaving
        // only the item's title and an empty statistics section.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, it goes two line separators below the item title. Example: title
            // "Track A" and song "Song B" give "Track A", a blank line, then "Song B".
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(metadata.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * A null uri is never new; otherwise any uri other than lastCheckedUrl counts as new.
     */
    private boolean isNewTrackUrl(String url) {
        return (url != null && !url.equals(lastCheckedUrl));
    }

    /**
     * Builds each managed dialog once per id until removeDialog; onPrepareDialog fills or starts
     * it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            // The inflated view is kept for onPrepareDialog and for saving its scroll position.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag so a
                                // recreated activity does not reopen it.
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // An indeterminate progress dialog shown while the fetch runs.
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog cancels the fetch and removes the dialog so the
                        // next request starts clean; with no task running, the cancel does nothing
                        // more.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * Runs every time a managed dialog is shown: it refreshes the info view from the stored
     * fields, or starts the metadata fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is filled only while the info flag is set, so a stale prepare call
                // after close does nothing.
                if (showingTrackInfo && trackInfoView != null) {
                    // Hide fields that don't have values
                    TextView tv;
                    // A missing or empty title falls back to the track_has_no_title text.
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistLine;
                    View artistHeading;
                    View albumLine;
                    View albumHeading;
                    View yearLine;
                    View yearHeading;
                    View shoutcastLine;
                    View shoutcastHeading;
                    View descriptionLine;
                    View descriptionHeading;
                    TextView artistText;
                    TextView albumText;
                    TextView yearText;
                    TextView shoutcastText;
                    TextView descriptionText;
                    // Each optional section shows its heading, divider and text only when its
                    // value is non-empty; otherwise all three are hidden.
                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the fetch by item kind: live streams get stream metadata when their uri is
            // new, assets are read through a file descriptor, and everything else through
            // RemoteFetchTask; each task's callback ends in showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // If the track is a live stream, attempt to get its metadata
                    if (audioItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastCheckedUrl skips the network and
                        // shows the dialog at once with empty metadata.
                        if (isNewTrackUrl(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio41236MetadataTaskCallback callbacks =
                                    new Audio41236MetadataTaskCallback(this, audioItem);
                            MetadataFetchTask task = new MetadataFetchTask(callbacks);
                            metadataTask = task;

                            task.execute(audioItem.uri);
                        } else {
                            // The return skips the asset and remote branches below.
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                        return;
                    }

                    pendingItem = audioItem;
                    Audio41236MetadataListener innerCallbacks = new Audio41236MetadataListener(this, audioItem);
                    // Asset items are opened from the APK's assets, with the playlist folder
                    // prefixed when set.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(innerCallbacks);
                        metadataTask = task;

                        try {
                            String tryAsset = audioItem.uri;

                            // Example: folder "audio" and uri "track1.mp3" open
                            // "audio/track1.mp3"; a null or empty folder leaves the uri unchanged.
                            String dir = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (dir != null && !"".equals(dir)) {
                                tryAsset = dir + "/" + tryAsset;
                            }
                            // AssetManager.openFd throws an IOException for assets stored
                            // compressed in the APK. Those tracks take the fallback below, which
                            // shows the title and description alone.
                            AssetFileDescriptor afd = getAssets().openFd(tryAsset);
                            task.execute(afd);
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared before the error
                            // runnable is posted, so the progress dialog is not left waiting.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio41236AssetErrorRunnable(this, audioItem));
                            }
                        }
                        return;
                    }
                    // Start the track info task
                    RemoteFetchTask task = new RemoteFetchTask(innerCallbacks);
                    metadataTask = task;
                    task.execute(audioItem.uri);
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed with a toast and the attempt is logged as an error.
                if (handler != null) {
                    handler.post(new Audio41236InfoErrorRunnable(this));
                }

                Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_SHOW_TRACK_INFO_EVENT_ACTION,
                        ANALYTICS_SHOW_TRACK_INFO_ERROR);
                break;
            }
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available; only PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Validates before handing off: external storage mounted, a playlist, a valid row, not a live
     * stream, and telephony for the ringtone type; then SetRingtoneService receives the item,
     * playlist folder and type. Each failure shows a toast.
     */
    private void setRingtone(int position, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only, is treated as no storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    // If the device has no telephony, don't allow ringtones to be set
                    else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneService.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                        setRingtoneService.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toast messages.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            // Callers in this class pass only the three RingtoneManager types listed above.
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Builds "title (artist, album, year)" leaving out empty parts, appends the uri for remote
     * items, falls back to the uri alone when there is no title, and wraps the result in the
     * listening_to text.
     */
    private String buildShareText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                // Title (artist, album, year), leaving out missing parts
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: title "T", no artist, album "L", year "Y" gives "T (L, Y)"; with none
                // of the three the parentheses are omitted.
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // Only remote items add their uri, separated from the title part by a space.
                if (audioItem.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // Without a title a non-empty uri stands alone; an item with neither leaves the
                // text empty before wrapping.
                result = audioItem.uri;
            }
        }
        // The result is always wrapped, including when empty.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Handler which will handle click events for each button.
     */
    @Override
    public void onClick(View v) {
        // A null view does nothing; play, pause and stop return right away, and the remaining
        // buttons fall through to the chain below.
        if (v != null) {
            int id = v.getId();
            // Play hands the service this playlist and starts from the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getString(R.string.Audio41236_activity_title);
                    Analytics.trackEvent(ANALYTICS_EVENT_LABEL_ID, ANALYTICS_PLAY_EVENT_ACTION, ACTIVITY_ID);
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return;
            }

            // When the service is playing another playlist, previous and next only move this
            // playlist's index and redraw the list without starting playback.
            if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a
                // toast with the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Shows the progress view on the refresh item if the menu exists; otherwise records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and the pending-start flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, then either mirrors the service's track, position
     * and duration when it is playing this playlist, or resets every control to its empty state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only when the service is on this playlist; otherwise seeking
            // would move a track from another playlist.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is read from the service only when the view was reset or shows no
                    // real track, so a status or error message stays in place.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    // -1 from the service means no position and is shown as 0:00.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String text = TimeFormatter.format(currentPosition);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the total-time label; -1 shows 0:00.
                    max = audioService.getDuration();
                    if (max != -1) {
                        String text = TimeFormatter.format(max);
                        setTotalTime(text);
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second position loop only while playing; progressUpdater
                    // stops reposting itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh; it reacts only to user drags, seeks
                // only when this playlist is playing, and updates the time label as the thumb
                // moves.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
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
            } else {
                // No service or another playlist: the controls are reset, the title shows
                // no_track, and the list is redrawn so row states clear.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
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
    }

    /**
     * Asks the manager to load the saved playlist with the given age limit in milliseconds; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maximumAge) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.action.LOAD",
                null, this, Audio41236_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
        startService(intent);
    }

    /**
     * Publishes currentPlaylist through the manager's static setter before starting the SAVE
     * action, so the manager saves this instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.action.SAVE",
                null, this, Audio41236_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                PLAYLIST_MANAGER_FILENAME);

        Audio41236_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Only one of play and pause is visible: pause while this playlist is playing, play otherwise.
     * A true argument for another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingCurrent = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                isPlayingCurrent = true;
            }
        }

        // Update the play button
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
        // Update the pause button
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
     * SHUFFLE only tints the current drawable with the accent; SEQUENTIAL resets the drawable and
     * uses the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat drawable,
     * tinted with the accent when on and with the inactive color when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the icons from the stored preferences, falling back to playlist or service modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Reuses one Toast so rapid toggles replace the text instead of queueing several toasts; empty
     * text shows nothing.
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
     * The label is looked up on first use and cached; a missing view makes the call do nothing.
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
     * statusText is recorded even when the view is missing, so onSaveInstanceState still saves it.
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
     * Stops the timer and leaves the label visible so a blink cannot end with the time hidden;
     * without a known label the timer keeps running.
     */
    private void stopBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when playback pauses on this playlist and stopped on play, prepare, stop or reset.
     */
    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Used when playback stops: the bar goes to 0 and the label to 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * service reports.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Lines the service up with a newly loaded playlist: copies the service's current track and
     * playback state into it, then makes it the service's playlist with startPosition 0.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        // Get the current playlist on the media service (if any)
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service without a playlist simply receives the new one below.
        if (servicePlaylist != null) {
            Playlist.prepare();

            // If it's different from the one shown in the list...
            if (!servicePlaylist.matches((Object) currentPlaylist)) {
                // ...but has the same tracks, select the track the service is on
                if (!servicePlaylist.matches(playlist)) {
                    return;
                }
                // The service's own index is kept only when its item is the track the service is
                // playing; otherwise the track is looked up in the new playlist by item, then by
                // uri, and -1 leaves the index unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            // Fall back to matching by URI
                            index = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied so savePlayerState stores it with this
            // playlist.
            playlist.playerState = audioService.getState();
        }

        // Sync the audio service with the list
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    /**
     * Updates the controls from the player service's broadcasts; anything arriving while the
     * service is not on this playlist is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioAction = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(audioAction)) {
                String playbackStateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send one
                // of the PlaybackState constants.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);

                switch (playbackState) {
                    // Preparing shows the new title and the pause button and clears the position
                    // while the track loads.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets the bar and clears the title, unless it shows the no_track
                    // placeholder.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows play and starts blinking the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after each state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(audioAction)) {
                // Position updates are applied only while the seek bar is known, that is, after
                // refreshPlayerUi found it.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction)) {
                // Empty text becomes the no_track placeholder; real text is blanked when playback
                // is stopped and a status message is already shown.
                String text = intent
                        .getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // If playback is stopped and a status message is shown, clear the title
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(audioAction)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ringtoneAction = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(ringtoneAction)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(ringtoneAction);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: adopts a loaded or expanded playlist, starts
     * expansion when nothing could be loaded, and stops the refresh animation on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Re-bind the service only if it is running with no playlist or with the current one
                boolean playlistIsBound = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(currentPlaylist)));

                // playlistIsBound, computed just above against the old currentPlaylist, is true
                // when the service exists and has no playlist or one that matches; it must be read
                // before currentPlaylist is replaced. The stored modes override those in the
                // loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null playlist from the manager leaves the screen unchanged.
                Playlist playlist = Audio41236_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Syncing copies the service's current track into the new playlist before the
                    // adapter shows it.
                    syncPlaylist(currentPlaylist);

                    bindAdapter();

                    // Show the correct shuffle mode and repeat mode icons
                    updateModeIcons();

                    // The loaded playlist is saved again with the modes just applied.
                    savePlaylist();

                    // Re-bind the media service to the current playlist
                    if (playlistIsBound) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed and the pause blink resumed, as on service
                    // connection.
                    refreshPlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Ensure the service is expanding a playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving again, since the expand request
                // already asked the manager to save.
                boolean playlistIsBound = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(currentPlaylist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio41236_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    bindAdapter();

                    updateModeIcons();

                    // Re-bind the media service to the current playlist
                    if (playlistIsBound) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio41236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; for ERROR the status extra is parsed, and only
                // ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation in case we auto-expanded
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
     * Receives nothing in this class; onStart registers no filter for it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the playing track, off the main thread; a true result makes onPostExecute redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Every read goes through this field, so it must be set before execute.
         */
        Audio41236 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            // Without a playlist or a bound cache service the pass does nothing and reports no
            // change.
            boolean result = false;
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean queueToCache = CacheSettings.isAutoDownloadEnabled();

                // If the current playlist is loaded in the audio service, keep the playing track's state in sync
                if (activity.audioService != null) {
                    // The now-playing item is taken from the service only when it is playing this
                    // playlist; otherwise AudioItem.empty() is used so no row counts as now
                    // playing.
                    boolean isPlaylistLoaded = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem nowPlaying;
                    if (isPlaylistLoaded) {
                        nowPlaying = activity.audioService.getCurrentItem();
                    } else {
                        nowPlaying = AudioItem.empty();
                    }

                    // The loop checks for cancellation before each item so onStop can end it
                    // early.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(nowPlaying);
                            // A cached entry loses its flag when caching is off or its file is
                            // gone; a DOWNLOADED entry gains the flag when the file exists, or
                            // falls back to NONE.
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, queued downloadable items that are not
                                // live streams are sent for download.
                                if (queueToCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistLoaded || !isNowPlaying)) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The playing row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (isPlaylistLoaded && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                result = true;
                            }
                        }
                    }
                } else {
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isReady(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            // True when at least one cache record was changed.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // onPostExecute runs on the main thread; the list is redrawn only for a finished,
            // uncancelled pass that changed something.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
