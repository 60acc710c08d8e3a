/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, drives playback through a
 * bound AudioService and tracks download and cache state through a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio41213_PlaylistManager, which hands back its result through a static current playlist and a
 * local broadcast. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so the service fields are only live in between. Track info goes through
 * dialog 3 while fetching and dialog 2 for results. Ringtone-style actions chain write-settings
 * and storage permission steps through two pending fields.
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
 * Implements the click, context-menu and item-click listener interfaces so that the player buttons
 * and the PlaylistAdapter rows (given this activity three times in refreshPlaylistView) all call
 * back into this one object.
 */
public class Audio41213 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isHelperEnabled asks it
     * with the key "none".
     */
    private static AndromoActivity.ActivityHelper sActionHelper = new AndromoActivity.ActivityHelper();

    /**
     * Only written by applyToolbarColors when it receives a background other than -1, and then
     * applied to the music controls bar.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", and comparing it with the no_track string decides whether
     * updatePlaybackUi and the Stopped broadcast overwrite the title.
     */
    private String statusText;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy;
     * onServiceDisconnected leaves it in place, so nearly every use checks it for null rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the bind in onStart and the unbind in onStop so the cache connection is bound at most
     * once per start/stop cycle.
     */
    private boolean cacheServiceBound;
    /**
     * Set when the cache connection comes up and cleared in onStop; while null, the download,
     * queue and delete actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Becomes true when the framework retains a non-configuration instance (a configuration
     * change) and is reset at the next onPause.
     */
    private boolean retainingInstance;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so its background loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated once in onCreateDialog(2); onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Restored from the bundle (default 0), reset to 0 for each new result, and applied in a
     * posted scrollTo once the description has been laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; it is set before showDialog(3), saved under
     * "GettingTrackInfo", and cleared when the result arrives, on a load failure, on cancel and in
     * onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running fetch task; the progress dialog's cancel listener aborts it only while this is
     * non-null.
     */
    TrackInfoTask infoTask;
    private CacheListener cacheListener;
    /**
     * Volatile so reads see the latest write from any thread; saved under "LastBad7Html" and
     * compared by hasNewTrackInfo to skip a fresh stream lookup for that URL.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * Decides whether the playlist comes from Audio41213_PlaylistManager; when true, onRestart
     * reloads or re-expands it and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Reset to false in onCreate; when true, refreshPlaylistView and onServiceConnected start
     * track 0 and clear it.
     */
    private boolean autoPlayPending;

    // the RecyclerView
    protected RecyclerView recyclerView;

    // the layout manager for the RecyclerView
    protected LinearLayoutManager layoutManager;

    // the refresh menu item (for starting the refresh progress bar if necessary)
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu exists, so onCreateOptionsMenu
     * can start the spinner later; it is also saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog(2) fills nothing
     * when it is false.
     */
    boolean showingTrackInfo;

    // player UI elements
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Used only as the index given to LabelFormatter when the share text would otherwise be empty.
     */
    int currentTrackIndex = -1;

    // state for when we need to request a permission
    private int pendingPermissionType = -1;
    /**
     * Together with pendingPermissionType, -1 means no request is pending; both carry the chosen
     * track across the permission dialog, the system settings screen and the permission result.
     */
    private int pendingTrackIndex = -1;

    /**
     * Shared with the adapter and, after onServiceConnected, possibly the same object the service
     * plays, so index and mode changes here show in both.
     */
    private Playlist playlist;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the visible one instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Replaced in applyThemeColors by the given color or the toolbar theme's foreground; the
     * initial value survives only when color is -1 and the theme attribute does not resolve.
     */
    private int themeColor = -536870913;
    private int secondaryThemeColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested so onStart does not issue a second bindService while the first
     * is still pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBinding = false;

    // track options
    private boolean ringtoneEnabled = false;
    /**
     * The ringtone, notification, alarm and share flags decide which context-menu entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track share entry, while shareOptionEnabled keeps the toolbar
     * share action.
     */
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    // blinking timer
    private boolean titleBlinkOn = false;

    // handler to process UI tasks from the main thread
    private final Handler handler = new Handler();

    // to detect rotation
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service uses it
     * once and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the shared static helper; the key "none" is passed as it stands.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return sActionHelper.isEnabled(this, "none");
    }

    /**
     * The class list comes from the string array resource activity_000_classes.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41213_activity_title);
    }

    /**
     * Called by the superclass to set the layout; audio_main must provide the music_controls stub,
     * recycler and contentAdLayout views that onCreate looks up.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen in a fixed order: inflate the controls and wire the buttons, set up the
     * list, restore saved state, read the auto-play extra, then obtain a playlist by one of two
     * paths and apply the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41213_activity_title);

        // The controls layout is inflated into its stub; setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while the fields are null, the same lazy pattern
        // updatePlayButtons uses, so a later lookup failure cannot wipe a reference already held.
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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // get a reference to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // set to true, since each row has the same size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager for the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoActive = false;
        // The keys read here are those written by onSaveInstanceState; trackInfoActive becomes
        // true when the info dialog was open or a lookup was still pending, and that later sets
        // the playlist load age to 0.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status is shown at once so the title does not flash back to an empty
            // state before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The intent's "AutoPlayTrack" extra becomes autoPlayTrack (-1 when absent); the
        // fromNotification value is read but not kept.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // There are two start-up paths. If the manager is neither loading nor expanding, a playlist
        // is either loaded (for expandable resources) or built directly from the resource arrays.
        // If it is busy, its result comes by broadcast and only the menu and spinner state are restored.
        if (!Audio41213_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle here, so this screen decides how to get tracks: expandable
            // resources are loaded asynchronously and arrive later through
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41213_track_types, R.array.Audio41213_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                final long maxAgeMillis;
                // The maximum age is 86400000 ms, which is 24 hours, in the normal case, and 0
                // when the track info dialog was showing or pending at restore.
                if (!showingTrackInfo && !trackInfoActive) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Resources that are not expandable are turned into a playlist synchronously: the
                // tracks come from the four resource arrays, the shuffle and repeat modes from
                // saved preferences, and the id is this class's name.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41213/playlist_351960_214224_41213";
                Playlist.PlaylistExpander withResources = expander.addTracks(this,
                        R.array.Audio41213_track_files,
                        R.array.Audio41213_track_titles,
                        R.array.Audio41213_track_descriptions,
                        R.array.Audio41213_track_types);
                withResources.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is busy loading or expanding, so its broadcast will deliver the
            // playlist; on a fresh start only the expandable flag and refresh action are worked
            // out, since after a restore the bundle already supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio41213_track_types, R.array.Audio41213_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is started only while the manager expands; during a plain load it stays
            // off.
            if (Audio41213_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time; the value is kept in the rotation field.
        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the main color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A color of -1 means the color is taken from the toolbar theme. Play, pause, the title and
     * the times use the main color. Shuffle and repeat use the secondary color, derived from the
     * theme with the main color as fallback.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            themeColor = color;
        }
        // The secondary color falls back to the main color, so shuffle and repeat stay visible
        // when the theme attribute does not resolve.
        secondaryThemeColor = themeColor;
        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryThemeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        // Each view is looked up by id and skipped when absent, so a controls layout lacking any
        // of these views still works.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
    }

    /**
     * Called by the superclass with toolbar colors; a background of -1 leaves the controls
     * background untouched, and a themeColor of -1 makes applyThemeColors derive the color from
     * the theme.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Always returns "audio_event", the lower-cased "Audio" plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services and registers three local receivers, then draws the controls once; since
     * audioService is usually still null here, that first pass shows the idle state and
     * onServiceConnected redraws it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and a PLAYER_TYPE of 0 go in the binding intent; BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start where it is not bound already; its connection
        // callback records the reference and the bound flag.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so each start/stop cycle registers it exactly once.
        if (audioServiceReceiver == null) {
            // The five actions cover player state, now-playing text, position, track changes and
            // errors, all handled by AudioServiceReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The five manager actions cover loaded, not loaded, saved, expanded and error;
            // PlaylistManagerReceiver has no branch for the saved action.
            final IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the service connects, so it usually resets the seek bar, times and title to
        // the idle state until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Only expandable playlists are refreshed on return: status EXPANDED triggers a new expansion,
     * SAVED a reload with a 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ads are refreshed on restart only for expandable playlists.
            AdManager.refresh();
            PlaylistStatus status = Audio41213_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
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
     * Writes the list position and player state on every pause, so they survive if the process is
     * killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in this order: save the playlist, cancel the cache task, unbind both services,
     * unregister the receivers, drop cached views and stop the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding; an expansion
        // started by expandPlaylist saves by itself because of SAVE_AFTER_EXPANDING.
        if (playlistExpandable && !Audio41213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // serviceBinding is cleared only here, so a bind still pending when the screen stops keeps
        // the flag set and onStart will not request another bind.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes setTrackTitle and updatePlaybackUi look them up again, and a
        // null trackTitleView lets updatePlaybackUi refresh the title from the service; a null
        // seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running info fetch and stops the blinker before the superclass destroys the
     * activity; the service reference is dropped because unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingAudioItem = null;
        titleBlinker.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks a configuration change in progress and returns whatever the superclass retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back, so the track info dialog and its pending lookup
     * survive rotation and process death.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows and its view exists; otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio41213_PlaylistManager to rebuild the playlist in the background, and the result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio41213_PlaylistManager.class);

        // Unlike onCreate, no tracks are added here: the expander only carries path, policy, modes
        // and id to the manager, while the four resource ids travel in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41213/playlist_351960_214224_41213";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41213_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio41213_track_files);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio41213_track_titles);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio41213_track_descriptions);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio41213_track_types);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41213_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded playlist is written to
        // Audio41213_playlist.json without a separate save request.
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // Starts the spinner at once, or defers it through startProgressWhenReady until the menu
        // exists.
        startRefreshAnimation();
    }

    /**
     * Refreshes the playlist view (the RecyclerView).
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has found the RecyclerView.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and updated with setPlaylist afterwards, so
        // scroll state and item views are reused when the playlist object is replaced.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio41213));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore the list position from shared preferences
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a service; for example, with autoPlayTrack 3 and a
        // stopped service, playTrack(3) runs and autoPlayTrack drops to -1 so later refreshes do
        // not restart it.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                // The requested track is started only when the service is stopped, or when it is
                // paused on a different playlist. A service paused on this same playlist is left
                // paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSame = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; negative indexes, such as RecyclerView's -1
     * for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);
        getEventName();
        getString(R.string.Audio41213_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41213");
    }

    /**
     * Moves the current index first so the list highlights the chosen row, then hands this
     * playlist to the service and starts the play action for that index; without an adapter item
     * or a service, only the index changes.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        boolean trackExists = false;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Position 0 and auto-play off are set before the start request, so the service
                // begins the new track from its start.
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Nulling the title view makes the next updatePlaybackUi take the title from the
                // service instead of keeping the old one.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind; the UI refresh then
                // waits for onServiceConnected, which calls updatePlaybackUi.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                    trackExists = false;
                } else {
                    trackExists = true;
                }
            } else {
                trackExists = false;
            }
        }

        if (trackExists) {
            updatePlaybackUi();
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the per-activity
     * getPreferences file used for the list position and player state.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the playlist, updates the icon, stores the name under
     * "REPEAT_MODE" and shows the message when it is non-empty; commit writes synchronously, so
     * getRepeatMode sees the value at once.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Shuffles the activity playlist when SHUFFLE is chosen, then syncs the service playlist,
     * updates the icon, stores the name under "PLAYLIST_MODE" and shows the message when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when hasSameOrder reports that it
                // differs from the activity playlist, or when the activity has none.
                boolean differentShuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Reads "REPEAT_MODE" with OFF as the default; Enum.valueOf never returns null and throws on
     * an unknown name, so the fallback chain below runs only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in the
     * per-activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            if (i == -1) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEdit = prefs.edit();
                if (prefEdit != null) {
                    prefEdit.putInt("listIndex", i);
                    if (playlist != null) {
                        prefEdit.putString("playerState", playlist.playerState.name());
                        prefEdit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEdit.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu and keeps the share and refresh items only when their flags allow; a
     * spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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
        // refreshMenuItem is kept only for expandable playlists, so startRefreshAnimation has an
        // item to animate only in that case.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
     * stored preferences; for example, ONE_TRACK checks repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; the shuffle cases leave handled false, so the item also goes to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved before expansion replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio41213_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41213");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";

                // A loaded service track supplies the share text from its now-playing text
                // (ignored when it equals no_track), with the URI appended for remote items;
                // otherwise the playlist's current item is described.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }

                // Falls back to a label for currentTrackIndex when no text was built.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the activity playlist matches the one the service holds; most
     * controls and receivers act on the service only when this holds.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.matches(audioService.getPlaylist());
    }

    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 info) and the item id carries the track position, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        boolean validTrack = playlist != null && playlist.isValidIndex(position);
        if (!validTrack) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices that report telephony; setAsSound checks this again.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the position from the item id and dispatches on the group id; each handled group
     * returns true, and unknown groups or an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackId = item.getItemId();
        if (trackId != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    // ringtone
                    if (ringtoneEnabled) {
                        // Setting a sound first needs write-settings access and then storage
                        // access; the group numbers 1 to 3 also serve as the permission request
                        // codes read in onRequestPermissionsResult.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackId);
                        } else {
                            requestWriteSettingsPermission(1, trackId);
                        }
                    }
                    break;
                case 2:
                    // notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackId);
                        } else {
                            requestWriteSettingsPermission(2, trackId);
                        }
                    }
                    break;
                case 3:
                    // alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackId);
                        } else {
                            requestWriteSettingsPermission(3, trackId);
                        }
                    }
                    break;
                case 4:
                    // share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(trackId);
                            if (item1 != null) {
                                // Builds the share text from title, album, artist, year and, for
                                // remote items, the URI.
                                String text = describeTrack(item1);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The item is parked in pendingAudioItem because showDialog(3) leads
                            // to onPrepareDialog, which reads it to start the lookup.
                            pendingAudioItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // play / download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackId);
                        // Only downloadable items that are not live streams can be fetched for
                        // playback.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // A fresh request code from IdGenerator makes each PendingIntent
                            // distinct; with flags 0 a PendingIntent that matches an existing one
                            // by request code and intent reuses it and keeps its old extras.
                            int requestCode = IdGenerator.next();
                            Playlist thePlaylist = playlist;
                            String title = item1.title;
                            Intent targetIntent =
                                    new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this,
                                            AudioService.class);
                            targetIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackId);
                            targetIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (thePlaylist != null) {
                                targetIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                        thePlaylist.id);
                            }
                            targetIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio41213_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                targetIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }
                            // A second PendingIntent, for loading the playlist file, travels
                            // inside the play intent under PLAYLIST_LOAD_INTENT.
                            Intent manageIntent = Audio41213_PlaylistManager.createLoadIntent(this, "Audio41213_playlist.json");
                            targetIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                                             IdGenerator.next(),
                                                             manageIntent,
                                                             0));
                            PendingIntent playbackIntent =
                                    PendingIntent.getService(this, requestCode, targetIntent, 0);
                            if (playbackIntent != null) {
                                // Uses the bound cache service directly when available, and
                                // otherwise starts AudioCacheService with a DOWNLOAD intent
                                // carrying the same URI, auto-play flag and PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item1.uri, false, true, playbackIntent);
                                } else {
                                    intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                            playbackIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio41213_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio41213");
                            } else {
                                Toast.makeText(this,
                                               R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // queue for download
                    if (playlist != null) {
                        // Queues a download without auto-play, under the same downloadable and
                        // non-live checks as group 11.
                        AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // cancel download
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it the entry does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(trackId);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    // play
                    playTrack(trackId);
                    getEventName();
                    getString(R.string.Audio41213_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41213");
                    break;
                case 15:
                    // play from context menu
                    playTrack(trackId);
                    getEventName();
                    getString(R.string.Audio41213_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio41213");
                    break;
                case 16:
                    // pause
                    boolean canPause = false;
                    // Pause and stop apply only when the service plays this same playlist and the
                    // track is its current one. Otherwise the item does nothing.
                    if (audioService != null && playlist != null) {
                        // isCurrentIndex ties the entry to the service's current track, so a stale
                        // menu opened on another row cannot pause playback.
                        canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);
                    }
                    if (canPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // stop playback
                    boolean canStop = false;
                    if (audioService != null && playlist != null) {
                        canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);
                    }
                    if (canStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // reset track progress
                    boolean reset = false;
                    // Resetting needs the service even for the cache-only branch; when the service
                    // plays this playlist at this track it also seeks to 0, otherwise only the
                    // stored progress is cleared.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean canReset = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId);
                            if (canReset) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackId), 0);
                                }
                                reset = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(trackId), 0);
                                    reset = true;
                                }
                            }
                            // The list is redrawn only when something was reset, so the row's
                            // progress display updates.
                            if (reset) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    // delete
                    if (playlist != null) {
                        // Deletes the cached copy through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        AudioItem item1 = playlist.getItem(trackId);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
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
        return super.onContextItemSelected(item);
    }

    /**
     * Records the request, then either asks for storage access or, when access is already granted,
     * applies the sound at once and clears the pending values.
     */
    private void requestStoragePermission(int permissionType, int trackIndex) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user accepts the
            // explanation dialog; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE: {
                                // pendingPermissionType doubles as the request code, so
                                // onRequestPermissionsResult can tell the three sound types apart.
                                ActivityCompat.requestPermissions(Audio41213.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String text = getString(R.string.file_save_permission_request);
                showPermissionDialog(text, clickListener, cancelListener);
                return;
            } else {
                // The early returns keep the pending values set until onRequestPermissionsResult
                // uses and clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
                return;
            }
        } else {
            // Types 1, 2 and 3 map to ringtone, notification and alarm sounds.
            switch (permissionType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by the button constant in its
     * switch.
     */
    private void showPermissionDialog(
            String messageText,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Codes 1 to 3 apply the sound to pendingTrackIndex only when the first result is granted; the
     * pending values are cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write access is needed; accepting opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackId) {
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackId;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case Dialog.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        String text = getString(R.string.write_settings_permission_request);
        showPermissionDialog(text, clickListener, cancelListener);
    }

    /**
     * Before API 23 apps need no runtime grant to write settings, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean canDo = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canDo = Settings.System.canWrite(this);
        }
        return canDo;
    }

    /**
     * Called by the metadata callbacks, possibly off the main thread, so the UI work is posted to
     * the handler; it replaces progress dialog 3 with the result dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        infoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            String newline = System.getProperty("line.separator");
                            // StreamMetadata.empty() is compared by identity; for example, song
                            // title "S" on item "T" gives a title of T, a blank line, then S, and
                            // any nonzero status shows as online.
                            if (info != null && info != StreamMetadata.empty()) {
                                if (info.getSongTitle().length() > 0) {
                                    trackInfoTitle =
                                            item.title + newline + newline + info.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                StringBuilder builder = new StringBuilder();
                                builder.append(getString(info.status != 0
                                                         ? R.string.metadata_status_online
                                                         : R.string.metadata_status_offline));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_current_listeners,
                                                         info.currentListeners, info.uniqueListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                                builder.append(newline);
                                builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                                trackInfoShoutcast = builder.toString();
                            } else {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }
                            // Artist, album and year are cleared here, so onPrepareDialog hides
                            // those sections for every result built by this method.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                            // Only the analytics label depends on whether the URL matches the last
                            // invalid one.
                            if (hasNewTrackInfo(item.uri)) {
                                Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                            } else {
                                Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                            }
                        }
                    });
        }
    }

    /**
     * False for a null URL or the last URL recorded as invalid, so a stream lookup is skipped for
     * that URL and the result comes from StreamMetadata.empty().
     */
    private boolean hasNewTrackInfo(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Dialogs are created once per id and reused; onPrepareDialog fills them each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView =
                        LayoutInflater
                                .from(this)
                                .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear showingTrackInfo so a restore does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Removing dialog 3 discards it, so the next showDialog(3) builds a new
                        // one and onPrepareDialog starts a fresh lookup.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, including re-showing after a restore; id 2 fills the result views
     * and id 3 starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to show and its view has been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each of the five sections shows heading, rule line and text only when its string is
            // non-empty, and is hidden otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // The scroll is posted so it runs after the new text has been laid out,
                        // otherwise scrollTo would be limited by the old content height.
                        sv.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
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
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingAudioItem;
            if (item != null) {
                // Live streams use a stream metadata fetch unless their URL is the last invalid
                // one, in which case the empty result is shown at once.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {
                        pendingAudioItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(
                                new Audio41213MetadataTaskCallback(this, item));
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingAudioItem = item;
                    Audio41213MetadataListener listener = new Audio41213MetadataListener(this, item);
                    // Assets are opened from the playlist folder; for example, folder "audio" and
                    // uri "a.mp3" open "audio/a.mp3", while a null or empty folder uses the uri
                    // alone.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingAudioItem = null;
                            // The progress dialog is replaced by posting rather than directly, so
                            // that this runs after showDialog(3) has returned.
                            if (handler != null) {
                                handler.post(new Audio41213AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Other items are fetched remotely through RemoteFetchTask with the item's
                        // URI.
                        RemoteFetchTask task = new RemoteFetchTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means the dialog was restored without a track to look up. The
                // progress dialog is dismissed with a toast and the failure is logged.
                if (handler != null) {
                    handler.post(new Audio41213InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request 50 returns from the write-settings screen: if writing is now allowed and a request
     * is pending, the storage step follows; otherwise the pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a playlist, a valid index, a non-live item and, for
     * ringtones, telephony, showing a toast for the first check that fails; when all pass,
     * SetRingtoneService receives the item, folder and type.
     */
    private void setAsSound(int cursorPosition, int type) {
        boolean error = true;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(cursorPosition)) {
                    item = playlist.getItem(cursorPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        error = true;
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        error = false;
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            error = true;
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (!error) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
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
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than the three RingtoneManager types; the callers here pass only
     * those.
     */
    private String getSoundTypeName(int type) {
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

    /**
     * Formats title plus details in parentheses; for example, title "T", no album, artist "B",
     * year "Y" gives "T (B, Y)", remote items add a space and the URI, and an item without a title
     * uses its URI alone.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String title1 = title;
                if (hasAlbum || hasArtist || hasYear) {
                    title1 += " (";
                    if (hasAlbum) {
                        title1 += album;
                        if (hasArtist) {
                            title1 += ", " + artist;
                        }
                        if (hasYear) {
                            title1 += ", " + year;
                        }
                    } else if (hasArtist) {
                        title1 += artist;
                        if (hasYear) {
                            title1 += ", " + year;
                        }
                    } else if (hasYear) {
                        title1 += year;
                    }
                    title1 += ")";
                }
                description = title1;
                if (item.isRemote()) {
                    String separator = "";
                    if (description.length() > 0) {
                        separator = " ";
                    }
                    description += separator + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Every path, even an empty description, is wrapped in the listening_to string.
        return getString(R.string.listening_to, description);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        // Dispatches the player controls by view id.
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(
                        playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio41213_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41213");
            }
        } else if(id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise the
            // local index moves and the list is redrawn, so the selection changes without starting
            // playback.
            if (isPlayingCurrentPlaylist()) {
                startService(
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if(id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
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
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Without a menu item the spinner cannot start yet, so the flag defers it to
     * onCreateOptionsMenu.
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
     * Always clears the deferred request, so a spinner asked for before the menu existed will not
     * appear later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons from the service; full controls appear only
     * when the service plays this playlist, otherwise everything is reset and the list is redrawn.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's maximum is the track duration, so progress and seekTo use the
                    // same units as getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no view was held, no status exists or the
                    // status is no_track, so error messages and broadcast titles are not
                    // overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows 0:00; the same applies to a duration of -1 below.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progressUpdater loop, which reposts itself every 1000 ms while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set on each refresh that reaches this branch, replacing the
                // previous one.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            /**
                             * Notification that the progress level has changed. Clients can use the fromUser parameter
                             * to distinguish user-initiated changes from those that occurred programmatically.
                             *
                             * @param seekBar  The SeekBar whose progress has changed
                             * @param progress The current progress level. This will be in the range 0..max where max
                             *                 was set by {@link SeekBar#setMax(int)}. (The default value for max is 100.)
                             * @param fromUser True if the progress change was initiated by the user.
                             */
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the time text follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            /**
                             * Notification that the user has started a touch gesture. Clients may want to use this to disable
                             * advancing the seekbar.
                             *
                             * @param seekBar The SeekBar in which the touch gesture began
                             */
                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                                // no-op
                            }

                            /**
                             * Notification that the user has finished a touch gesture. Clients may want to use this to
                             * re-enable advancing the seekbar.
                             *
                             * @param seekBar The SeekBar in which the touch gesture began
                             */
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // no-op
                            }

                        });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTitleBlinker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to read Audio41213_playlist.json if it is no older than maxAge; the outcome
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                   "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Audio41213_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41213_playlist.json");
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                   "com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.action.SAVE",
                   null,
                   this,
                   Audio41213_PlaylistManager.class);
        intent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio41213_playlist.json");
        Audio41213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service plays this playlist,
     * play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isThisPlaylistPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the main color; SEQUENTIAL and any
     * other value restore the shuffle drawable in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable in the main color; OFF and any other value use
     * the plain repeat drawable in the secondary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so ALL_TRACKS ends up
                    // tinted with themeColor.
                    iv.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(secondaryThemeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the toast once and then only swaps its text, so repeated taps do not stack toasts.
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
     * The time views are looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is recorded before the view check, so saved state and comparisons see the text
     * even when the title view is missing.
     */
    private void setTrackTitle(String formattedTitle) {
        statusText = formattedTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(formattedTitle);
        }
    }

    /**
     * Stops the blinking and shows the time, once currentTimeView has been looked up. Before that
     * the call does nothing.
     */
    private void showTitleBlinker() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; it is false without the service or with a null or empty name.
     */
    private boolean isCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Gives the service a new playlist while keeping its place; if the service holds a playlist
     * that matches neither the old nor the new one, nothing is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Only when the service playlist matches the new one and not the current one is
                // the position remapped onto the new object.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the stored index no longer points at the service's current item, that
                    // item is looked up in the new playlist, first as an object and then by URI;
                    // -1 results leave the index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The player state is copied so the new playlist reports what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // fixed flags; callers ignore their results
    private static boolean traceUiUpdate() {
        return true;
    }

    private static boolean traceSeekBar() {
        return false;
    }

    private static boolean traceNowPlaying() {
        return true;
    }

    private static boolean tracePlaylist() {
        return false;
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * An empty override, so the superclass version is not called when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reposts itself every 1000 ms only while the service plays and seekBar is set; a pause, a
     * stop or onStop nulling seekBar ends the loop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                final int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                return;
            }
            traceSeekBar();
        }
    };

    /**
     * Connection with the player service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from its binder's reference, redraws the controls, starts the blinker
        // when paused, reconciles playlists and then runs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            traceSeekBar();

            // need to show the blinker for the new display
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // When connected while paused, the time blinks.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist matching this one is adopted as the shared object,
                // so both sides see the same index and modes; otherwise this screen's playlist is
                // given to the service.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(tracePlaylist());
                        tracePlaylist();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(tracePlaylist());
                }
                tracePlaylist();
                // The explicit auto-play track follows the same stopped-or-paused-elsewhere rule
                // as refreshPlaylistView, while autoPlayPending starts track 0 without checking
                // the service state.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // handle updates after state has changed, etc.
            updateShuffleIcon(getShuffleMode());
            // The icons are redrawn last so they reflect the modes after any playlist adoption
            // above.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection with the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On each connection it records the service, then calls switchFile and loadAndMerge with
        // this screen's file name, in that order.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41213_cache.dat");
            tracePlaylist();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the cache listener; onStop also nulls audioCacheService
            // when it unbinds.
            cacheServiceBound = false;
            cacheListener = null;
            tracePlaylist();
        }
    };

    /**
     * Blinks the current time text.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time view between visible and invisible; titleBlinker.start
        // is called when playback pauses, and showTitleBlinker stops it and leaves the view
        // visible.
        @Override
        public void run() {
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService sends
     * after setAsSound starts it.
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
     * Handles playback status updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is ignored unless the service plays this playlist, so broadcasts about
         * another playlist never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // PlaybackState.valueOf throws when the state extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and resets progress, so the
                    // controls respond before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        showTitleBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the controls and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        showTitleBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        traceUiUpdate();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        showTitleBlinker();
                        break;
                    // Paused starts the blinker so the frozen time flashes.
                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    traceSeekBar();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                traceNowPlaying();
                String titleText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, a real title already
                // showing is replaced with an empty string instead of the new text.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results; a loaded or expanded playlist replaces the current one,
     * keeps the stored modes and is synced to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, so it compares against the old one;
                // it is true when the service has no playlist or its playlist matches the old one.
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) ? true : false;
                // The modes are read before the swap and put on the new playlist, so loading never
                // changes the user's shuffle or repeat choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist pl = Audio41213_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is saved back to the JSON file through the manager.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    traceUiUpdate();
                    updatePlaybackUi();
                    traceSeekBar();

                    // need to show the blinker for the new display
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                    tracePlaylist();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)) ? true : false;
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist pl = Audio41213_PlaylistManager.getCurrentPlaylist();

                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    tracePlaylist();
                }
                // Expansion ends with the spinner stopped even when no playlist came back.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio41213.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws on an unknown status string; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads nothing from the intent and only calls tracePlaylist.
            tracePlaylist();
        }
    }

    /**
     * Reconciles cache flags and states with the files on disk and the player on a worker thread;
     * the activity field must be set before execute, since doInBackground reads through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41213 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread and redraws the list only when not cancelled and something
            // changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                // onWifi holds the cache-enabled setting and dlUncached the auto-download setting;
                // both are read once per run.
                boolean onWifi = CacheSettings.isCacheEnabled();
                boolean dlUncached = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() takes the service item's place when the service plays a
                    // different playlist, and isPlaying false also skips the current-item block
                    // below.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean audioItemIsCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when caching is off or the file is
                                    // gone, and a DOWNLOADED item gets the flag when the file
                                    // exists with caching on, or drops to NONE otherwise.
                                    if (!(onWifi && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are downloaded only when auto-download is on, and
                                // PLAYING or STREAMING items that are not the service's current
                                // track are set to STOPPED.
                                if (dlUncached && status == CacheItem.CacheState.QUEUED) {
                                    // we cannot queue items that aren't downloadable
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) &&
                                           (!isPlaying || !audioItemIsCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged otherwise, in which
                            // case continue skips marking a change.
                            if (isPlaying && audioItemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag is reconciled: items whose file and
                    // setting agree are skipped, and others are unflagged or set to NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Always a non-null Boolean, so the cast and unboxing in onPostExecute are safe for
            // every run that reaches here.
            return new Boolean(changed);
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled run never
         * redraws the list.
         */
        @Override
        protected final void onCancelled() {
        }
    }
}
