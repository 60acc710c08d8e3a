/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and plays them
 * through a bound AudioService while a bound AudioCacheService tracks downloads and saved
 * progress. The playlist is either built at once from resource arrays or, when expandable, loaded
 * or expanded by Audio337432_PlaylistManager, whose results come back as local broadcasts handled
 * by PlaylistManagerReceiver. Service events reach AudioServiceReceiver, and refreshPlaybackState
 * redraws the seek bar, times, title and play/pause buttons from the service. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so every service call is guarded by a null check. Shuffle and repeat modes persist in
 * shared preferences and are pushed to both the activity's playlist and the service's playlist.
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
import android.graphics.drawable.Drawable;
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

import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the control-button click listener plus the adapter's item-click and context-menu
 * callbacks; refreshTrackList passes this activity to the PlaylistAdapter constructor three times,
 * so one object receives all of them.
 */
public class Audio337432 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with a
     * fixed key.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAudioEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Starts at -1 and is passed to LabelFormatter.getLabel when the share text needs a fallback
     * label.
     */
    int currentIndex = -1;

    /**
     * Remembers which context-menu action (one of the ringtone, notification or alarm group ids)
     * is waiting for a permission answer; -1 means none. Set by ensureStoragePermission and
     * ensureSettingsPermission and reset to -1 once the request is answered, cancelled or carried
     * out.
     */
    private int pendingAction = -1;
    /**
     * Track index paired with pendingAction; onRequestPermissionsResult and onActivityResult read
     * it because the system callbacks do not carry the track.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it later; kept across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefresh;

    private Playlist playlist;
    /**
     * Replaced in onStart by the value stored in PodcastPreferences; STREAM only holds until then.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Starting colors used until applyThemeColors replaces them; accentColor paints active
     * controls and tintColor the inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use is null-checked because the
     * binding may not have completed yet.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService and serviceBound once the connection arrives;
     * onStart binds only when both are false, so a second bind is not started while one is in
     * flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337432_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * These flags gate the context-menu entries and their handlers; with the values set here the
     * ringtone, notification and alarm entries are left out and the share entry is shown.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private int toolbarColor;

    /**
     * Created with no Looper argument, so it posts to the thread that constructs the activity, the
     * main thread; metadata callbacks use it to reach the dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    private boolean blinkVisible = false;

    /**
     * The bound cache service, or null before the connection arrives and after onStop; code that
     * needs it either checks for null or falls back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private CacheListener pendingTask;

    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra, -1 meaning none. It is consumed once, by
     * refreshTrackList or by onServiceConnected, whichever first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the views, restores saved dialog and status state, then either builds the playlist at
     * once or asks the playlist manager for it; services and receivers are attached later in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337432_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of having one
            // forced on it.
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsViewStub.inflate();
            if (musicControls == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility on
        // every state change; it repeats this lookup if the field is still null.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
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

        // The recycler view is used without null checks in several places, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info fetch was in flight at save time; it then forces a zero
        // maximum age on the playlist load below.
        boolean resetExpander = false;

        // Restores the values written by onSaveInstanceState under the same keys; missing keys
        // fall back to false, null or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                resetExpander = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved status line so the title survives recreation before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read here and acted on only after both playlist and service are
        // available.
        Intent i = getIntent();
        if (i != null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        playOnReady = false;

        // Only starts new playlist work when the manager is not already loading or expanding;
        // otherwise the in-flight result will arrive through PlaylistManagerReceiver once onStart
        // registers it.
        if (!Audio337432_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337432_track_types, R.array.Audio337432_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Normal starts pass one day, 24 * 60 * 60 * 1000 = 86,400,000 ms; when the
                // track-info dialog was showing or a fetch was pending, 0 is passed instead.
                long maxPlaylistAgeMillis = (!showingTrackInfo && !resetExpander) ? 24 * 60 * 60 * 1000 : 0;
                loadPlaylist(maxPlaylistAgeMillis);
            } else {
                // Non-expandable case: the playlist is built synchronously from the track resource
                // arrays, with the persisted shuffle and repeat modes and the class name as id,
                // and the list is filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337432/playlist_351960_214224_337432";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio337432_track_files,
                        R.array.Audio337432_track_titles, R.array.Audio337432_track_descriptions,
                        R.array.Audio337432_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshTrackList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation the restored
            // flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337432_track_types, R.array.Audio337432_track_files);
                needRefresh = playlistExpandable;
            }

            // startRefreshAnimation defers itself through startProgressWhenReady if the menu does
            // not exist yet.
            if (Audio337432_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout menuAdViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, menuAdViewContainer);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme rather than use a
        // given color.
        int themeAccentColor = -1;
        applyThemeColors(themeAccentColor);
    }

    /**
     * Works out accentColor and tintColor, then applies them: play, pause, previous, next and both
     * time labels get the accent, shuffle and repeat get the tint. With -1 the accent is the
     * toolbar theme's foreground color, or stays unchanged when the theme attribute does not
     * resolve. updateShuffleButton and updateRepeatButton later recolor the two indicators
     * according to their mode.
     */
    private void applyThemeColors(int themeAccentColor) {
        if (themeAccentColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getForegroundColor(toolbarContext);
            }
        } else {
            accentColor = themeAccentColor;
        }
        // Without a toolbar theme the tint stays equal to the accent, so inactive indicators look
        // the same as active controls.
        tintColor = accentColor;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            tintColor = ThemeUtils.getInactiveColor(toolbarContext, accentColor);
        }

        // Each view is optional in the layout, so every lookup is null-checked before the color
        // filter is set.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Called by the base activity with the toolbar colors; -1 as background leaves the control
     * bar's background unchanged, while the theme colors are reapplied in every case.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeAccentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(themeAccentColor);
    }

    /**
     * Binds the audio and cache services, registers the three local receivers, then draws the
     * playback state with whatever audioService currently holds; onServiceConnected redraws once
     * the binding completes.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reread on each start so a change made elsewhere in the app is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type 0 travel with the bind intent; BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is requested only while cacheBound is false; cacheBound turns true in
        // cacheServiceConnection.onServiceConnected.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so a start after a stop registers it again exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // onStop clears the cached seek bar and title views, so this lookup finds them afresh.
        refreshPlaybackState();
    }

    /**
     * For an expandable playlist, returning to the screen refreshes ads and checks the manager:
     * EXPANDED triggers a new expansion, SAVED a reload accepting a file up to one day (86,400,000
     * ms) old; any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337432_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    protected void onUserLeaveHint() {}

    /**
     * Stores the list scroll position and current track each time the screen leaves the
     * foreground, before onStop unbinds anything.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout menuAdViewContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, menuAdViewContainer);
    }

    /**
     * Saves the playlist, cancels background sync, unbinds both services and unregisters all
     * receivers, mirroring what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio337432_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling with true allows an interrupt of the background thread; doInBackground also
        // checks isCancelled between tracks.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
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

        // Dropping these cached views makes the next setTrackTitle and refreshPlaybackState look
        // them up again; a null title view also lets refreshPlaybackState overwrite the title from
        // the service.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch still running, forgets the pending item and the service
     * reference, and stops the blinking time label before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, status and playlist flags that onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch was running; its presence on restore makes
        // onCreate load the playlist with a zero maximum age.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

        savedInstanceState.putString("LastBad7Html", lastBadPageHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is absent and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private boolean playlistExpandable;

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * template playlist with this screen's path, load policy, modes and id is stored in the
     * manager's static slot before the service is started, and the intent also names the file and
     * asks for a save once expansion ends. The result arrives later as a PLAYLIST_EXPANDED
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337432_PlaylistManager.class);

        // The template carries no tracks of its own here; the track arrays travel as resource ids
        // in the intent extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337432/playlist_351960_214224_337432";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337432_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337432_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337432_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337432_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337432_track_types);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337432_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Fills the list from the current playlist, restores the scroll position, and starts a
     * requested track once both the playlist and the service exist. The adapter is created on the
     * first call and only given the new playlist afterwards.
     */
    private void refreshTrackList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            int layout = R.layout.audio_list_row_audio337432;
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, layout);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" lives in the activity's own preferences file, written by savePosition; a
        // first run scrolls to 0.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int lastListIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }

        // The auto-play request is only consumed when both playlist and service exist; otherwise
        // it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean alreadyPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so the track starts when the service is stopped, or
                // when it is paused on a different playlist. Example: paused on this same
                // playlist, nothing starts; playing anything, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingPlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playOnReady) {
                boolean alreadyPlayingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingPlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playOnReady = false;
        }
    }

    /**
     * Tap on a list row: negative indexes such as RecyclerView.NO_POSITION are ignored, otherwise
     * the track plays and an analytics event is sent.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrack(index);

        getAudioEventName();
        getString(R.string.Audio337432_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337432");
    }

    /**
     * Selects the track in the activity's playlist, hands that playlist to the service and sends a
     * play intent carrying the index. Playback goes through startService so the service keeps
     * running on its own beyond the binding.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        int adapterIndex = -1;
        AudioItem adapterItem = null;

        // The adapter row at the same index is checked to exist; when it does not, the method
        // returns after the playlist's current index has already been changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapterIndex = index;
            adapterItem = adapter.getItem(adapterIndex);
        }
        if (adapterItem == null) {
            return;
        }

        // Without a connected service nothing is sent; the selection above remains in the
        // playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The action string and the service class both come from the live service, so the
            // intent reaches the same service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view lets the next refreshPlaybackState replace the title
            // with the service's now-playing text.
            trackTitleText = null;
            // Binding with the play intent reconnects when the activity is not bound; if bound,
            // the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * Shared preferences file holding the persisted REPEAT_MODE and PLAYLIST_MODE names; the list
     * position uses getPreferences, a separate file named after the activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the activity's playlist and the button, then persists
     * it. commit writes synchronously, so a following getRepeatMode reads the new value. Menu
     * callers pass a null message, so only button taps show a toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * button and persists the mode name; turning shuffle on reshuffles the lists.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold a playlist from another screen, so its list is handled apart from
        // the activity's.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when it does not match the activity's
                // playlist, or when the activity has none; a matching list is not shuffled here.
                boolean remix = (playlist != null) ? !servicePlaylist.matches((Object) playlist) : true;
                if (remix) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads the persisted repeat mode, defaulting to OFF. RepeatMode.valueOf throws
     * IllegalArgumentException for a stored name it does not know.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(mode);
        }
        // repeatMode can only be null here when getPrefs returned null; the fallback then tries
        // the playlist, then the service, then OFF.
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
     * Same pattern as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL; an unknown
     * stored name makes ShuffleMode.valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            playlistMode = ShuffleMode.valueOf(mode);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Persists the list scroll position and, when a playlist exists, its player state and current
     * track index. Nothing is written while layoutManager is null.
     */
    private void savePosition() {
        int lastListIndex = 0;
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example on an empty list, and 0 is
            // stored then.
            int topItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topItemPosition != -1) {
                lastListIndex = topItemPosition;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);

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
     * Inflates the options menu, forces the share item onto the action bar with its icon or
     * removes it, and keeps the refresh item only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so startRefreshAnimation can swap its action view; a spinner
        // requested before the menu existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleOption = shuffleMenu.findItem(itemId);
                if (shuffleOption != null) {
                    shuffleOption.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their own entries; every other mode keeps the
                // "off" entry.
                switch (mode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatOption = repeatMenu.findItem(itemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the action-bar items; items not marked handled fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.share: {
                handled = true;

                String shareText = "";

                // Share text prefers the service: "listening to" plus its now-playing title,
                // unless empty or equal to the no-track string, followed by the URI when the
                // current item is remote. Example: a local track titled "Chapter 1" gives just the
                // formatted title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a loaded service track, the activity playlist's selected item is
                    // described instead.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Still empty, a label from LabelFormatter for currentIndex is used so the share
                // never goes out blank.
                if (shareText.length() == 0) {
                    String name = LabelFormatter.getLabel(this, currentIndex);
                    shareText = getString(R.string.listening_to, name);
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                break;
            }

            // Stop goes to the service as an intent; without a connected service nothing happens.
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            // Repeat entries are marked handled only when a playlist exists; otherwise the base
            // class gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            // The shuffle entries leave handled false, so the base class also receives these items
            // after the mode is set.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // The scroll position is saved first, then a fresh expansion is requested.
            case R.id.refresh: {
                handled = true;

                savePosition();
                expandPlaylist();

                getAudioEventName();
                getString(R.string.Audio337432_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337432");
                Analytics.trackEvent("Audio", "Refresh", null);

                break;
            }
        }

        // The base class is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is connected, a playlist is loaded and the service's playlist
     * matches it; transport buttons, seeking and service broadcasts act on the service only in
     * that case.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds a row's context menu; each entry uses the row position as item id and the action as
     * group id, which is how onContextItemSelected recovers both. An invalid position adds
     * nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry appears only when the playlist has an item at this
                // position.
                menu.add(CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; notification and alarm entries need
            // only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_ID_RINGTONE, position, ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_NOTIFICATION, position, ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_ALARM, position, ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ID_SHARE, position, ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Group ids for the context-menu actions; the ringtone, notification and alarm ids also serve
     * as the permission request codes, so onRequestPermissionsResult switches on the same values.
     */
    private static final int CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ID_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    /**
     * Group ids for the download, playback, progress and delete actions handled in
     * onContextItemSelected.
     */
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_FROM_URL = 14;
    private static final int CONTEXT_MENU_GROUP_ID_PLAY_FROM_LOCAL_FILE = 15;
    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_CLEAR_SAVED_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * Dispatches a context-menu choice by group id, using the item id as the track index. Returns
     * true for each group handled here and defers everything else to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stored the row position as the item id; NO_POSITION (-1) goes
        // straight to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        // Showing the pending dialog triggers onPrepareDialog, which starts the metadata fetch for
        // pendingItem.
        if (item.getGroupId() == CONTEXT_MENU_GROUP_ID_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_PENDING_TRACK_INFO_ID);
                }
            }
        } else {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE: {
                    if (ringtoneEnabled) {
                        // Sound actions need write-settings first; when it is missing, the
                        // settings screen is opened and onActivityResult continues with the
                        // storage check.
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
                        } else {
                            ensureSettingsPermission(CONTEXT_MENU_GROUP_ID_RINGTONE, trackIndex);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, trackIndex);
                        } else {
                            ensureSettingsPermission(CONTEXT_MENU_GROUP_ID_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(CONTEXT_MENU_GROUP_ID_ALARM, trackIndex);
                        } else {
                            ensureSettingsPermission(CONTEXT_MENU_GROUP_ID_ALARM, trackIndex);
                        }
                    }
                    break;
                }

                // Builds a plain-text share of the chosen row, or shows a toast when the playlist
                // or the item is missing.
                case CONTEXT_MENU_GROUP_ID_SHARE: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String desc = describeTrack(audioItem);
                                if (desc.length() == 0) {
                                    String title = LabelFormatter.getLabel(this, currentIndex);
                                    desc = getString(R.string.listening_to, title);
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Queues a download that starts playback when done; only downloadable, non-live
                // items qualify.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // the platform would otherwise reuse an existing PendingIntent whose
                            // intent and request code match.
                            int requestCode = IdGenerator.next();

                            Playlist playlist_ = playlist;
                            String playlistName = audioItem.title;

                            Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                            if (playlist_ != null) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                        playlist_.id);
                            }

                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio337432_PlaylistManager.getActionPrefix());
                            if (playlistName != null && !playlistName.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", playlistName);
                            }
                            // The play intent also carries a PendingIntent that asks the playlist
                            // manager to load the saved playlist file, along with the playlist id,
                            // manager prefix and title.
                            Intent load_intent = Audio337432_PlaylistManager.createLoadIntent(this,
                                    "Audio337432_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    load_intent, 0);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // With the cache service bound the download is queued directly;
                            // otherwise AudioCacheService is started with a DOWNLOAD intent
                            // carrying the same autoplay intent.
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getAudioEventName();
                                getString(R.string.Audio337432_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio337432");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download without playback, through the bound service or a DOWNLOAD intent with
                // AUTOPLAY false.
                case CONTEXT_MENU_GROUP_ID_DOWNLOAD_ONLY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling needs the bound cache service; without it nothing is sent.
                case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_PLAY_FROM_URL: {
                    trackIndex = item.getItemId();

                    playTrack(trackIndex);

                    getAudioEventName();
                    getString(R.string.Audio337432_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337432");
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_PLAY_FROM_LOCAL_FILE: {
                    trackIndex = item.getItemId();

                    playTrack(trackIndex);

                    getAudioEventName();
                    getString(R.string.Audio337432_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337432");
                    break;
                }

                // Pause and stop act only when the chosen row is the current track of the
                // service's matching playlist.
                case CONTEXT_MENU_GROUP_ID_PAUSE: {
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_STOP: {
                    if (audioService != null && playlist != null
                            && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }

                // Resets a track's saved position to 0 and redraws the list so the row's progress
                // display updates.
                case CONTEXT_MENU_GROUP_ID_CLEAR_SAVED_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean playing = (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));

                        boolean refresh = false;
                        // For the track now playing, the player also seeks to 0; otherwise only
                        // the cache's stored progress is reset, which needs the bound cache
                        // service.
                        if (playing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when it is not bound.
                case CONTEXT_MENU_GROUP_ID_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }

                // Group ids not listed here are the base class's.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }

        // Every group handled above counts as consumed, even when a guard stopped the action.
        return true;
    }

    /**
     * Second step for setting a sound: makes sure external storage may be written, then calls
     * setSound. The action and track are stored first, because a permission request or rationale
     * dialog finishes in a later callback.
     */
    private void ensureStoragePermission(final int action, final int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        // When granted, the sound is set right away and the pending values are cleared at the end.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK; cancel and dismiss clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingAction doubles as the request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // meant.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio337432.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingAction);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingAction = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the request goes out at once with the action as request
                // code.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        action);
            }
        } else {
            // The three action ids map to the RingtoneManager sound types; other values do
            // nothing.
            switch (action) {
                case CONTEXT_MENU_GROUP_ID_RINGTONE: {
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case CONTEXT_MENU_GROUP_ID_ALARM: {
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Clearing here keeps a later settings result from repeating an action already carried
            // out.
            pendingAction = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows a two-button permission prompt; the same listener serves both buttons and tells them
     * apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Finishes a storage permission request: when granted, setSound runs for the stored track with
     * the type matching the request code. Example: code 2 with a GRANTED result sets a
     * notification sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_ID_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ID_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Reached for every request code, so denied and unknown requests also clear the pending
        // action.
        pendingAction = -1;
        pendingTrackIndex = -1;
    }

    /**
     * First step for setting a sound when the app may not write system settings: stores the action
     * and track and offers to open the system's write-settings screen.
     */
    private void ensureSettingsPermission(final int action, final int trackIndex) {
        pendingAction = action;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The screen is opened for this app's package with
                                // WRITE_SETTINGS_REQUEST_CODE, so the return lands in
                                // onActivityResult.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingAction = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code for the write-settings screen; it differs from the context-menu group ids used
     * as permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Below API 23 the write-settings permission is granted at install time, so only newer
     * releases ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    /**
     * Compared with an item's URI by isNewTrackInfo; volatile, so a write from another thread is
     * visible to the UI thread's next read. Saved and restored with the instance state.
     */
    volatile String lastBadPageHtml;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The running fetch, kept so onDestroy and the progress dialog's cancel can stop it; null when
     * idle.
     */
    TrackInfoTask metadataTask;
    /**
     * The item whose information is being fetched; kept in the saved state so a fetch interrupted
     * by recreation is known on restore.
     */
    AudioItem pendingItem;

    /**
     * Texts shown in the track-info dialog, filled by setTrackInfo and saved in the instance state
     * so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Called by the metadata callbacks with the fetched data. The task and pending item are
     * cleared at once; the dialog work is posted to the main-thread handler because the caller may
     * run on another thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The progress dialog is removed rather than dismissed, so the next showDialog builds
            // a new one.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PENDING_TRACK_INFO_ID);

                    setTrackInfo(item, metadata);

                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    // The analytics label depends on isNewTrackInfo for the item's URI.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Turns an item and its stream metadata into the dialog texts. Artist, album and year are set
     * to empty, so the dialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata is used only when it is not the shared empty instance, compared by reference.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // One line each for online/offline state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate; the status shows online for any non-zero
            // value.
            StringBuilder sb = new StringBuilder();
            sb.append((metadata.status != 0) ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline)).append(newline);
            sb.append(getString(R.string.metadata_current_listeners,
                metadata.currentListeners, metadata.uniqueListeners)).append(newline);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(newline);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // setTrackInfo clears these three every time, so no earlier track's values leak into the
        // dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI; otherwise true unless the URI equals lastBadPageHtml.
     */
    private boolean isNewTrackInfo(String fromUri) {
        return (fromUri != null && !fromUri.equals(lastBadPageHtml));
    }

    /**
     * Ids for the two managed dialogs: the finished info dialog and the progress dialog shown
     * while data is fetched.
     */
    private static final int DIALOG_TRACK_INFO_ID = 2;
    private static final int DIALOG_PENDING_TRACK_INFO_ID = 3;

    /**
     * Creates the managed dialogs. The platform calls this once per id until the dialog is removed
     * and calls onPrepareDialog before every showing, so content is filled there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            // The progress dialog is indeterminate because none of the fetch tasks report progress
            // to it.
            case DIALOG_PENDING_TRACK_INFO_ID: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancel stops the running task and removes the dialog, so the next request
                // creates a fresh one and starts a new fetch in onPrepareDialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PENDING_TRACK_INFO_ID);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields. For the progress dialog,
     * starts the fetch that suits pendingItem: stream metadata, asset info or a remote fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section shows its heading, divider and text together when the text
                // is non-empty and hides all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) { heading.setVisibility(View.VISIBLE); }
                    if (line != null) { line.setVisibility(View.VISIBLE); }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; trackInfoScrollY comes from the saved state or is 0 for a new
                        // result.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (heading != null) { heading.setVisibility(View.GONE); }
                    if (line != null) { line.setVisibility(View.GONE); }
                    if (tv != null) { tv.setVisibility(View.GONE); }
                }
            }
        } else if (id == DIALOG_PENDING_TRACK_INFO_ID) {
            // A local copy of pendingItem is used, since showTrackInfo and the tasks clear the
            // field.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams query stream metadata only when isNewTrackInfo allows it; otherwise
                // the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        MetadataFetchTask streamInfoTask = new MetadataFetchTask(new Audio337432MetadataTaskCallback(this, item));
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});

                        return;
                    }

                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingItem = item;

                Audio337432MetadataListener listener = new Audio337432MetadataListener(this, item);

                // Assets are opened through the AssetManager; a non-empty playlist folder is
                // prefixed, e.g. folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try {
                        String audioFileName = item.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            audioFileName = audioFolder + "/" + audioFileName;
                        }
                        AssetFileDescriptor assetFileDescriptor = getAssets().openFd(audioFileName);
                        assetInfoTask.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio337432AssetErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                // Any other item is fetched remotely from its URI.
                RemoteFetchTask remoteFetchTask = new RemoteFetchTask(listener);
                metadataTask = remoteFetchTask;
                remoteFetchTask.execute(new String[] { item.uri });
                return;
            }

            // There is no item to describe, for example after a bundle restored without
            // GettingTrackInfo, so the progress dialog is closed with a toast.
            if (handler != null) {
                handler.post(new Audio337432InfoErrorRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Returns from the write-settings screen: when the permission is now granted and an action is
     * still pending, the storage step follows; otherwise the pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingAction, pendingTrackIndex);
                }
            } else {
                pendingAction = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, i);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on
     * Wi-Fi-only devices, yields false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Validates and then starts SetRingtoneService for one track. Checks run in order: external
     * storage mounted, playlist present, valid item, not a live stream, and a phone radio when the
     * type is a ringtone; each failure shows its own toast.
     */
    private void setSound(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (!item.type.isLiveStream()) {
                    // Notification and alarm sounds are allowed without telephony; only ringtones
                    // need a phone radio.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setSound are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: { typeString = getString(R.string.ringtone); break; }
            case RingtoneManager.TYPE_NOTIFICATION: { typeString = getString(R.string.notification_sound); break; }
            case RingtoneManager.TYPE_ALARM: { typeString = getString(R.string.alarm_sound); break; }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeString;
    }

    /**
     * Builds the "listening to" share text for an item: the title, then album, artist and year in
     * parentheses, then the URI for remote items. Example: title "John 3", album "NT", year
     * "2001", no artist gives "John 3 (NT, 2001)".
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parentheses appear only if at least one of album, artist or year is present;
                // fields are comma-separated in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items add a space and their URI so the recipient can open the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                desc = title;
            } else {
                // With no title the URI alone is used; a null item or one with neither title nor
                // URI leaves the text empty before formatting.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) { desc = item.uri; }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Request to start track 0 once both a playlist and the service exist; onCreate clears it and
     * refreshTrackList or onServiceConnected consumes it.
     */
    boolean playOnReady;

    /**
     * Handles the control bar: play, pause and stop go to the service; previous and next either go
     * to the service or just move the local selection; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int viewId = view.getId();
        // Play hands the activity's playlist to the service and plays its current index, or index
        // 0 when no playlist exists.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);

                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getAudioEventName();
                getString(R.string.Audio337432_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337432");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist it is told to skip; otherwise only the
            // highlighted track in the local playlist moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view; if the menu is not built yet, the flag
     * defers this to onCreateOptionsMenu.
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
     * The flag is cleared too, so a menu built later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Last text passed to setTrackTitle, even when the title view is missing; compared with the
     * no-track string to decide whether it may be replaced.
     */
    private String statusText;

    /**
     * Redraws the seek bar, times, title and buttons from the service. Everything is enabled only
     * when the service plays this playlist; otherwise the controls show the idle state and the
     * list is redrawn.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingPlaylist already requires a service, so the first test only short-circuits
            // earlier.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                boolean isValid = audioService.hasTrack();
                if (isValid) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached,
                    // nothing has been shown, or the no-track text is showing, so error messages
                    // set by the receiver stay.
                    if (trackTitleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 shows as 0:00.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int durationInMilliSec = audioService.getDuration();
                    if (durationInMilliSec != -1) {
                        setTotalTime(TimeFormatter.format(durationInMilliSec));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-per-second progress updater, which reschedules itself while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek only while the service plays this playlist; the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            } else {
                // Idle state: disabled seek bar, zero times, no-track title and the play button
                // showing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the current-time label: the first tick hides it since blinkVisible starts
     * false, the next shows it, and so on. Started when playback pauses; startBlinking and
     * onDestroy stop it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label every 1000 ms while the service
     * plays; rescheduling ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Its onReceive is empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Mirrors service broadcasts into the controls; every broadcast is ignored unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist would otherwise overwrite this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state name is turned into a PlaybackState with valueOf, which throws for a name
            // the enum does not have.
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // Stopped resets the position, shows play and stops blinking; a real title is
                    // blanked while the no-track text is left.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing already shows the pause button and the service's now-playing text
                    // while the position stays at zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Playing runs a full refresh, which also restarts the progress updater.
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        startBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking time label.
                    case Paused: {
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Every state change redraws the list so each row's playing indicator follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string; while stopped with a real title
                // showing, the title is blanked instead.
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a missing message leaves the title
                // unchanged.
                String error_message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (error_message != null) {
                    setTrackTitle(error_message);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService results; both branches are empty.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Takes results from the playlist manager: a loaded or expanded playlist replaces the
     * activity's playlist and is passed to the service, a missing saved playlist triggers an
     * expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares the service's list with
                // the previous playlist: true when the service has none or a matching one.
                boolean keepServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                // The persisted modes are reapplied, so modes stored in the loaded file give way
                // to the user's current choice.
                Playlist savedPlaylist = Audio337432_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // The service's current track is carried into the new list before the adapter
                    // redraws.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // The loaded playlist, now holding current modes and selection, is written
                    // back to the playlist file.
                    savePlaylist();

                    // syncServicePlaylist has already handed the list over when both sides exist;
                    // this hands it over again when the service was on the old playlist or had
                    // none.
                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();

                    // The blinking time resumes when the service is paused on this playlist.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED without saving here, since the expand request
                // already asked the manager to save.
                boolean keepServicePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                RepeatMode savedRepeatMode = getRepeatMode();
                ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist savedPlaylist = Audio337432_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist stops once the expanded list is shown.
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name goes through PlaylistStatus.valueOf; only ERROR_EXPANDING has an
                // effect, stopping the spinner.
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over as is; otherwise the
        // service's player state is copied onto it first.
        if (audioService != null && newPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the field before calling, so playlist and newPlaylist are
                // the same object here. When the service holds another list object, the new
                // list is handed over only if it matches the service's list; otherwise the method
                // returns and the service keeps its own.
                if (!currentServicePlaylist.matches((Object) playlist)) {
                    if (!currentServicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list says track 4 but its current item differs; the
                    // now-playing item is looked up in the new list, first as an item and then by
                    // URI. Found at 7, the new list selects 7; not found, its selection is left as
                    // it was.
                    int currentServiceTrack = currentServicePlaylist.getCurrentIndex();
                    if (currentServiceTrack == -1 ||
                            !AudioItem.areSame(currentServicePlaylist.getItem(currentServiceTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            currentServiceTrack = newPlaylist.indexOf(nowPlaying);
                            if (currentServiceTrack == -1) {
                                currentServiceTrack = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            currentServiceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentServiceTrack)) {
                        newPlaylist.setCurrentIndex(currentServiceTrack);
                    }
                }
                // The new list takes the service's playback state so the rows show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // The service is told to begin the next track from position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting one no older than the
     * given age; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.LOAD",
                null, this, Audio337432_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337432_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * Stores the current playlist in the manager's static slot and then asks the service to write
     * it to the playlist file; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337432.PlaylistManager.action.SAVE",
                null, this, Audio337432_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337432_playlist.json");
        // The slot is filled before startService, so the playlist is in place when the SAVE intent
        // is sent.
        Audio337432_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the audio service: takes its reference from the binder, redraws the controls,
     * reconciles playlists and starts any requested track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; its serviceRef gives the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service gets this playlist; a matching service playlist replaces the
            // activity's own object so both share one list; a service busy with another playlist
            // keeps it.
            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();
                if (currentServicePlaylist == null || currentServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(currentServicePlaylist)) {
                    // After this assignment the adapter is pointed at the same object so rows
                    // reflect the service's list.
                    playlist = currentServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentServicePlaylist);
                    }
                }

                // Covers the case where the playlist was ready before the service connected;
                // refreshTrackList covers the opposite order. As there, the track plays only when
                // the service is stopped, or paused on some other playlist.
                if (autoPlayTrack >= 0) {
                    boolean alreadyPlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !alreadyPlayingPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playOnReady = false;
                } else if (playOnReady) {
                    playTrack(0);
                    playOnReady = false;
                }
            }

            // The indicators are redrawn from the persisted modes once the service exists.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        // Only the bound flag is cleared; the old service reference stays in audioService until
        // onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects the shared cache data file and merges this screen's
     * cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337432_cache.dat");
        }

        // A lost connection also drops any pending cache task.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Shows exactly one of the play and pause buttons; pause appears only when playing and the
     * service is on this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        // Reporting playback of another screen's playlist here would show pause for a list that is
        // not playing.
        playing = playing && isPlayingPlaylist();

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
     * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleButton(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current icon and only switches it to the accent color.
                case SHUFFLE: {
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(drawable);
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon with the inactive tint; ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the accent color.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            Drawable drawable;
            switch (repeatMode) {
                case OFF: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The accent SRC_IN filter set second replaces the theme-color filter set just
                // before it, so the icon ends up in the accent color.
                case ALL_TRACKS: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatImage.setImageDrawable(drawable);
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the text on screen rather than queueing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and then only has its text replaced.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Caches the label on first lookup; the blinker runnable and startBlinking also use this
     * field.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state and later
     * comparisons see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Stops the blinker and leaves the time label visible; it does nothing until the label has
     * been looked up once.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache records with the files on disk and the service's playback state for every
     * track in the playlist, off the main thread. The activity field must be set before execute;
     * doInBackground reads through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back-reference through which the task reaches the playlist, services and list view.
         */
        Audio337432 activity;

        /**
         * Returns a Boolean telling whether any cache record changed, so onPostExecute redraws the
         * list only when needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean DISK_CACHE_SETTING = CacheSettings.isCacheEnabled();
                final boolean DOWNLOAD_SETTING = CacheSettings.isAutoDownloadEnabled();

                // With the service connected, playback states are synced as well; without it, only
                // file presence is checked.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop also stops as soon as the task is cancelled, for example from
                    // onStop.
                    for (int playlistTrackIndex = 0; playlistTrackIndex < trackCount && !isCancelled(); ++playlistTrackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(playlistTrackIndex);
                        if (audioItem != null) {
                            String playlistTrackFileName = audioItem.uri;

                            // When the service is on another playlist the current track is the
                            // empty item, so no row counts as current.
                            boolean isCurrentPlaylistTrack = audioItem.isSameAs(currentTrack);

                            // Only records the cache service reports as ready are reconciled.
                            if (activity.cacheService.isReady(playlistTrackFileName)) {
                                CacheItem.CacheState cacheState;

                                CacheItem cacheItem = activity.cacheService.getItem(playlistTrackFileName);
                                // A cached record keeps its flag only while disk caching is on and
                                // its file exists; e.g. with caching on and the file present
                                // nothing changes, otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean keepFile = (DISK_CACHE_SETTING &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() :
                                            false;
                                    if (!keepFile) {
                                        activity.cacheService.setFlag(playlistTrackFileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not flagged becomes cached when
                                    // its file exists and falls back to NONE otherwise.
                                    boolean keepFile = (DISK_CACHE_SETTING &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() :
                                            false;
                                    if (keepFile) {
                                        activity.cacheService.setFlag(playlistTrackFileName, true);
                                    } else {
                                        activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                cacheState = cacheItem.state;

                                // With auto-download on, queued downloadable non-live tracks are
                                // started; a row marked playing or streaming that is not the
                                // service's current track is set to STOPPED.
                                if (DOWNLOAD_SETTING && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingPlaylist || !isCurrentPlaylistTrack) {
                                        activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused.
                            if (playingPlaylist && isCurrentPlaylistTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same file checks run, but no playback state is
                    // touched.
                    int trackCount = activity.playlist.size();
                    for (int playlistTrackIndex = 0; playlistTrackIndex < trackCount && !isCancelled(); ++playlistTrackIndex) {
                        AudioItem audioItem = activity.playlist.getItem(playlistTrackIndex);
                        if (audioItem != null) {
                            String playlistTrackFileName = audioItem.uri;

                            if (activity.cacheService.isReady(playlistTrackFileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(playlistTrackFileName);
                                if (cacheItem.cached) {
                                    boolean keepFile = (DISK_CACHE_SETTING &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() :
                                            false;
                                    if (!keepFile) {
                                        activity.cacheService.setFlag(playlistTrackFileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepFile = (DISK_CACHE_SETTING &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) ?
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() :
                                            false;
                                    if (keepFile) {
                                        activity.cacheService.setFlag(playlistTrackFileName, true);
                                    } else {
                                        activity.cacheService.setStatus(playlistTrackFileName, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only for a finished, uncancelled run that changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean) object;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
