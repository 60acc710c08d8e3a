/*
 * Shows one audio playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. The
 * playlist is either built in memory from resource arrays or, when Playlist.isExpandable() says
 * so, loaded, expanded and saved by the playlist manager service, whose results come back as local
 * broadcasts. Buttons, menus and list clicks send commands to the audio service as intents, and
 * the service's state broadcasts flow back through AudioServiceReceiver to update the seek bar,
 * title, blink timer and play/pause buttons. The activity and the service each hold a Playlist,
 * and whether the two match decides if controls act on the service or only move the local current
 * index. Services are bound and receivers registered in onStart() and released in onStop(), and
 * shuffle and repeat modes are kept in shared preferences and reapplied to each new playlist.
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

import com.dalvitix.dev22.hindiaudiobible.AudioService.PlaybackState;
import com.dalvitix.dev22.hindiaudiobible.CacheItem.CacheState;
import com.dalvitix.dev22.hindiaudiobible.Playlist.RepeatMode;
import com.dalvitix.dev22.hindiaudiobible.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own button click listener and also implements both PlaylistAdapter listener
 * interfaces, which is why refreshAdapter() passes this for three constructor parameters.
 */
public class Audio41237 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isHelperEnabled()
     * queries it with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    //
    // The audio service which actually plays the audio. It can outlive the
    // activity, which is why we keep track of the bound state.
    //
    private AudioService audioService;
    /**
     * True only between onServiceConnected() and either onServiceDisconnected() or the unbind in
     * onStop().
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService() in onStart() and playTrack(), so onStart() does not issue a
     * second bind while the first connection is still pending; onStop() clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;

    //
    // Cache service for the audio files of this activity.
    //
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheServiceConnection and cleared by onStop() or a disconnect; onStart() binds again
     * only while it is false.
     */
    private boolean cacheServiceBound;

    //
    // Receivers for the broadcasts of the audio service, the ringtone service
    // and the playlist manager.
    //
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * These receivers are registered with localBroadcastManager in onStart() and unregistered and
     * nulled in onStop(), so a null field means the receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //
    // Used to update the cache state of the entire list in background.
    //
    private PlaylistCacheTask cacheTask;

    //
    // Support for displaying the track metadata dialog.
    //
    private View trackInfoView;
    /**
     * Set by showTrackInfo() when dialog 2 is shown and cleared by its OK button or cancel; it is
     * saved across recreation, and onCreate() then asks for a playlist load with a zero maximum
     * age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState() and
     * reapplied by onPrepareDialog() after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields feed dialog 2; onPrepareDialog() hides the heading, rule and text
     * of any section whose field is null or empty. showTrackInfo() always sets artist, album and
     * year to "", so those sections stay hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Parcelled into the saved state under "GettingTrackInfo" so that a fetch interrupted by
     * recreation is known again in onCreate(); onPrepareDialog() for dialog 3 reads it to start
     * the fetch.
     */
    AudioItem pendingTrackItem;     // item whose track info is being fetched, if any
    /**
     * The running fetch, if any; cancelled in onDestroy() and when the progress dialog is
     * cancelled, and cleared by showTrackInfo().
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so that a write made on another thread is seen by the main thread.
     * isNewTrackUrl() compares against it, and it is saved and restored with the instance state.
     */
    volatile String lastInvalidTrackUrl;

    /**
     * True when the playlist must go through the playlist manager service (load, expand, save);
     * false when onCreate() builds a fixed playlist in memory. It decides whether onRestart() and
     * onStop() talk to the manager and whether the refresh action exists.
     */
    private boolean playlistExpandable;

    //
    // When true, the first track is played once the playlist and the service
    // are both available.
    //
    private boolean refreshPlaylistPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance() and cleared again in onPause().
     */
    private boolean retainingConfig;

    /**
     * Assigned in onCreate() before anything else runs; playTrack(), refreshPlayerUi(), onClick()
     * and the receivers call recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    //
    // The refresh menu item whose action view is expanded while the playlist
    // is being expanded.
    //
    private MenuItem refreshMenuItem;

    //
    // Set when the refresh animation was requested before the options menu
    // existed; onCreateOptionsMenu() then starts it.
    //
    private boolean startProgressWhenReady;

    //
    // When true, the refresh item is kept in the options menu.
    //
    private boolean needRefreshAction;

    //
    // The playlist that is being displayed.
    //
    private Playlist playlist;

    //
    // The pending track info request, if one exists.
    //
    private CacheListener trackInfoRequest;

    //
    // Last known status text for updating the track's title.
    //
    private String statusText;

    //
    // The progress bar for the playback.
    //
    private SeekBar seekBar;

    //
    // Text widgets for the current and total times.
    //
    private TextView currentTimeView;
    /**
     * Both time views are looked up lazily by setTotalTime() and setCurrentTime() the first time
     * they are needed.
     */
    private TextView totalTimeView;

    //
    // Text widget for the current song's title.
    //
    private TextView trackTitleView;

    //
    // Current blinking state of the elapsed time while paused.
    //
    private boolean titleBlinkState = false;

    //
    // Image buttons for playback.
    //
    private ImageButton playButton;
    /**
     * Play and pause occupy the same place in the controls; setPlayPauseVisible() always shows one
     * of them and hides the other.
     */
    private ImageButton pauseButton;

    //
    // Index of the track currently loaded in the player. -1 indicates invalid.
    //
    int playingTrackIndex = -1;

    //
    // Pending request code and track index while a permission is requested
    // for setting a ringtone, notification or alarm sound.
    //
    private int pendingPermissionType = -1;
    /**
     * The pair is reset to -1 whenever a permission flow ends, whether it was granted, refused or
     * cancelled; onActivityResult() resumes the flow only when both are not -1.
     */
    private int pendingTrackIndex = -1;

    //
    // Used for checking the setting for the player type.
    //
    private PlayerType playerType = PlayerType.STREAM;

    //
    // Reference to the instance of the toast popup which is displayed to the
    // user when modes are changed.
    //
    private Toast toast = null;

    //
    // Colors for the playback controls.
    //
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Starts equal to primaryColor; applyThemeColors() recomputes it as the theme's inactive
     * variant, and it tints the shuffle and repeat indicators when their mode is off.
     */
    private int secondaryColor = 0xDFFFFFFF;

    //
    // Background color of the playback controls.
    //
    private int controlsBackgroundColor;

    //
    // When true, the context menu items for ringtone, notification, alarm are
    // enabled.
    //
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * Each flag is checked twice: when the item context menu is built and again when one of its
     * entries is chosen.
     */
    private boolean alarmEnabled = false;

    //
    // When true, the Share item on the context menu is enabled.
    //
    private boolean shareMenuEnabled = true;

    //
    // When true, the share item is shown as an action.
    //
    private boolean shareActionEnabled = true;

    /**
     * Created during construction on the main thread, so the Runnables posted to it by
     * showTrackInfo() and onPrepareDialog() run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    //
    // The display rotation at creation.
    //
    private int displayRotationValue = -1;

    //
    // When >= 0, the given track index in the current playlist is (initially)
    // automatically played.
    //
    private int autoPlayTrackIndex = -1;

    //
    // Callback when playback controls are connected to the playback service.
    //
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The binder exposes the service through serviceRef; the result is null-checked below
            // before use.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called here because before this point audioService was unset and the controls showed
            // the idle state.
            refreshPlayerUi();
            // onStop() stopped the blinker, so it is restarted here when the rebound service is
            // paused on this activity's playlist.
            if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            //
            // Compare whether the current playlist is the same as the playlist
            // the service is playing and update as necessary.
            //
            if (playlist != null && audioService != null) {
                // Three cases follow: the service holds a non-empty matching playlist, and the
                // activity adopts that instance so both see one current index and state; it holds
                // a non-empty different playlist, and both are left alone; or it holds none or an
                // empty one, and it receives the local playlist.
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is switched to the adopted instance so the list shows
                            // the service's current track and order.
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                //
                // Auto-play a track now that the playlist is known to the
                // service, if requested.
                //
                if (autoPlayTrackIndex >= 0) {
                    // Auto-play only starts when the service is stopped, or paused on some other
                    // playlist; a playing service, or one paused on this playlist, is left alone.
                    // The index is cleared either way.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    refreshPlaylistPending = false;
                } else if (refreshPlaylistPending) {
                    // Without an auto-play index, a pending refresh starts the first track.
                    playTrack(0);
                    refreshPlaylistPending = false;
                }
            }

            // Repainted here so the indicators match the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until the next connection
            // or onDestroy().
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            //
            // Switch to the default cache file and merge this activity's
            // cache file into it.
            //
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41237_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            trackInfoRequest = null;    // no longer valid
        }

    };

    //
    // Blinks the elapsed time while the player is paused.
    //
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the elapsed time between visible and invisible; BlinkTimer decides the
            // timing.
            if (currentTimeView != null) {
                // Worked trace: with titleBlinkState false the first run hides the elapsed time
                // and flips the state to true, and the next run shows it again. stopTitleBlink()
                // forces VISIBLE without resetting the state.
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    //
    // Updates the seek bar position and the elapsed time every second while
    // the service is playing.
    //
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // getPosition() returns -1 when there is no position; the bar then receives
                    // -1, which SeekBar clamps to its minimum, and the text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        final String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        final String text = "0:00";
                        setCurrentTime(text);
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar view itself, one second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled()
    {
        // Delegates to the shared static helper with the key "none".
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The class list comes from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio41237_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Order in onCreate(): find the controls and list, restore saved state, read the auto-play
        // extra, then either load or build the playlist, and finally apply colors.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41237_activity_title);

        //
        // Inflate the playback controls.
        //
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Fields are fresh on a new instance, so this lookup runs here; setPlayPauseVisible()
        // repeats the same lazy lookup in case it did not succeed.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat all route to onClick(); a layout without one of these
        // ids simply leaves that control unwired.
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // changes in the list do not force it to lay itself out again.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info fetch was pending at recreation; it feeds the cache age
        // chosen below.
        boolean needTrackInfo = false;

        //
        // Restore any metadata/track info request state.
        //
        if (savedInstanceState != null) {
            // Each key read here must equal the key written in onSaveInstanceState(); a missing
            // key yields false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastInvalidTrackUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown at once instead of waiting for the service to
                // reconnect.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // A track may be requested to be played automatically.
        //
        Intent intent = getIntent();
        if (intent != null) {
            // -1 is the default and means no track should start automatically.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPlaylistPending = false;
        // While the manager is already loading or expanding, no second request is sent; its result
        // still reaches PlaylistManagerReceiver, which onStart() registers.
        if (!Audio41237_PlaylistManager.isLoadingOrExpanding(this)) {
            //
            // The manager is not busy, so try to load the playlist.
            //
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41237_track_types,
                    R.array.Audio41237_track_files);
            if (playlistExpandable) {

                //
                // Load the saved playlist; if it can't be loaded, it will be
                // expanded.
                //
                needRefreshAction = true;
                // 86400000 ms is 24 hours. Worked case: recreated while the info dialog was open,
                // showingTrackInfo is true, so 0 is sent as the MAX_AGE extra instead of 86400000.
                final long minCacheTimeMillisecs = showingTrackInfo || needTrackInfo ? 0L : 86400000L;
                loadPlaylist(minCacheTimeMillisecs);

            } else {
                //
                // If it's just a fixed set of files, then load it into memory
                // only.
                //
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // matches() compares the id with the service's playlist. Folder and id must equal
                // the ones in expandPlaylist(), or the activity won't recognize its own playlist
                // in the service.
                expander.path = "Audio41237/playlist_351960_214224_41237";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio41237_track_files, R.array.Audio41237_track_titles,
                        R.array.Audio41237_track_descriptions, R.array.Audio41237_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the class name, the same value expandPlaylist() uses.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // The service may not be bound yet, in which case auto-play waits until
                // onServiceConnected().
                refreshAdapter();
            }
        } else {
            //
            // The manager is busy loading or expanding the playlist.
            //
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result; it runs only without
                // saved state, because a restore has already read both values.
                this.needRefreshAction =
                        this.playlistExpandable =
                                Playlist.isExpandable(this,
                                        R.array.Audio41237_track_types,
                                        R.array.Audio41237_track_files);
            }
            if (Audio41237_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, this only sets startProgressWhenReady
                // and the menu starts the animation when it is created.
                startRefreshAnimation();
            }
        }

        // While this activity is in front, the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Show the ad if appropriate.
        //
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors() take the foreground color from the toolbar theme.
        applyThemeColors(-1);
    }

    //
    // Colors the playback controls. A color of -1 means the color is taken
    // from the toolbar theme.
    //
    private void applyThemeColors(int color)
    {
        // -1 is the sentinel for the theme color; an opaque white, 0xFFFFFFFF, is also -1 as an
        // int and so takes the same path.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // When the theme attribute does not resolve (0), primaryColor keeps its previous
                // value, initially 0xDFFFFFFF.
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color defaults to the primary one and becomes the theme's inactive variant
        // only when the toolbar theme resolves.
        secondaryColor = primaryColor;

        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        //
        // Color the individual widgets.
        //
        final ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the given color.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackInfo = (TextView) findViewById(R.id.track_title);
        if (trackInfo != null) {
            trackInfo.setTextColor(primaryColor);
        }
        final TextView currTime = (TextView) findViewById(R.id.time_current);
        if (currTime != null) {
            currTime.setTextColor(primaryColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView ttv = (TextView) findViewById(R.id.time_total);
        if (ttv != null) {
            ttv.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int foregroundColor) {
        // -1 means no background change; the foreground color is passed on in every case, where -1
        // again means the theme color.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;

            final LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    private static String getEventKey()
    {
        // Lower-casing the literal gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start so a change made in the preferences applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        //
        // Bind to the audio service so that playback can be controlled.
        //
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The intent carries the START action and a player type extra of 0; BIND_AUTO_CREATE
            // creates the service if needed, and the result arrives in audioServiceConnection.
            final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The connection result arrives asynchronously in cacheServiceConnection, so
            // audioCacheService may still be null for a while after this call.
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Because onStop() unregisters and nulls each receiver, this check means each start
        // registers each receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceIntentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager reports loaded, not loaded, saved, expanded and error results;
            // PlaylistManagerReceiver handles each of them.
            final IntentFilter playlistManagerIntentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }

        //
        // Update the track title, buttons, etc.
        //
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's status decides what happens: EXPANDED triggers
        // a fresh expansion, SAVED reloads the file with the 24-hour maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41237_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are written on every pause so that refreshAdapter()
        // can restore the scroll position later.
        savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Order in onStop(): save the playlist, cancel the cache task before unbinding the cache
        // service that the task reads, unbind the audio service, unregister receivers, and drop
        // the view references.
        super.onStop();

        if (playlistExpandable) {
            //
            // Save the playlist unless it's already being saved or expanded.
            //
            if (!Audio41237_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        //
        // Let the service continue playing, but stop listening to it.
        //
        if (serviceBound) {
            // Playback commands reach the service through startService(), which keeps the service
            // running after this unbind.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Cleared so that setTrackTitle() and refreshPlayerUi() look the views up again, and so
        // that the trackTitleView == null test in refreshPlayerUi() resets the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // The blinker is started again by onServiceConnected() when the paused service is rebound.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        // Also clears startProgressWhenReady, so a menu created later does not start a spinner for
        // an expansion begun before the stop.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {

        // The track info fetch is cancelled before super.onDestroy() so it cannot report back to a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; the value from super is returned
        // unchanged.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //
        // Save any pending track info request.
        //
        if (pendingTrackItem != null) {
            // Written only while a fetch is outstanding, so after a restore the key is missing and
            // pendingTrackItem stays null when none was pending.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastInvalidTrackUrl);

        //
        // Save the current "showing track info" state (and scrollY).
        //
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is shown; otherwise the key is not
        // written and onCreate() falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        //
        // Save the track info text fields.
        //
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        //
        // Save whether the refresh animation should be started once the
        // options menu exists.
        //
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        //
        // Save the refresh action boolean.
        //
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        //
        // Note whether the playlist is expandable.
        //
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //
        // Save the title/status text.
        //
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds a playlist shell with the same path, id and modes as the fixed playlist, hands it to
     * the manager through a static setter, and then asks the manager to fill it from the resource
     * arrays; the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41237_PlaylistManager.class);

        //
        // Hand the playlist to be expanded to the playlist manager.
        //
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Folder and id must equal those of the fixed playlist in onCreate(), so both forms are
        // recognized as the same playlist by matches().
        expander.path = "Audio41237/playlist_351960_214224_41237";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // Stored before the intent is sent, so the manager already holds the shell when the EXPAND
        // request is handled.
        Audio41237_PlaylistManager.setCurrentPlaylist(expander.build());

        //
        // Resource ids of the track arrays.
        //
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41237_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41237_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41237_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41237_track_types);

        // The same file name is used by loadPlaylist(), savePlaylist() and the load intent in the
        // context menu, so all of them work on one saved playlist.
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41237_playlist.json");

        //
        // Save the playlist once it is expanded.
        //
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop().
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and afterwards swaps in the current playlist, restores
     * the saved scroll position, and finally starts a pending auto-play or refresh track.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // this fills three constructor parameters, as the context and as the two listener
            // interfaces the activity implements.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41237);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        //
        // Re-set the list position.
        //
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        //
        // Play a pending track if the service is stopped or paused on
        // another playlist.
        //
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected(): start only if the service is stopped, or
            // paused on another playlist. Worked case: index 3 pending and the service paused on a
            // different playlist, so track 3 plays and the index returns to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPlaylistPending) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so refreshPlaylistPending is left untouched.
                return;
            }
            refreshPlaylistPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Audio", "Play", "Audio41237");
    }

    //
    // Plays the track at the given index of the current playlist.
    //
    private void playTrack(int trackIndex) {

        // The index is set first so the playlist handed to the service below already points at the
        // chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Without an adapter, an item or a service, only the local current index moves and nothing
        // plays.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            //
            // Hand the playlist to the service.
            //
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action and service class both come from the service instance; the
            // TRACK_INDEX extra tells it which track to start.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the view makes refreshPlayerUi() replace the title with the service's
            // now-playing text instead of keeping the old one.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // If the service is not bound, the same intent is used to bind, and
                // onServiceConnected() refreshes the UI.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named shared file holding the REPEAT_MODE and PLAYLIST_MODE keys, separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, repaints the icon, stores the
     * mode's name, and shows the toast only when text is given.
     */
    private void setRepeatMode(final RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes on this thread before returning, so a following getRepeatMode()
                // reads the new value.
                editor.commit();
            }
        }
        // The options menu passes null, so menu changes are silent while button clicks show a
        // toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(final ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to SEQUENTIAL only changes the mode; no reordering happens here.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            // The service's list is shuffled only if hasSameOrder() reports a different order from
            // the local list, or if there is no local list, so a list that already has the
            // shuffled order is not shuffled a second time.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !pl.hasSameOrder(playlist) : true)) {
                pl.shuffle();
            }
        }
        updateShuffleIcon(mode);
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // prefs is null only if getPrefs() returns null, so the fallbacks below run only then.
        // valueOf() throws IllegalArgumentException if the stored text is not a RepeatMode
        // constant name.
        RepeatMode repeatMode = prefs != null ? RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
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

    private ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // Same scheme as getRepeatMode(): the stored name wins, the default is SEQUENTIAL, and the
        // playlist and service fallbacks apply only without preferences.
        ShuffleMode shuffleMode = prefs != null ? ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            //
            // Save current list position.
            //
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back for an empty list or when no row is fully visible; 0 is
            // stored then.
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // The player state name and current index are written next to the list
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareActionEnabled the item is pinned to the toolbar with its share icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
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
        // The refresh item exists only for expandable playlists; keeping refreshMenuItem lets
        // startRefreshAnimation() put the progress view in place of the item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            //
            // Start the refresh animation if it was waiting for the menu.
            //
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        //
        // Set the menu items' check states based on the current play mode.
        //
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                final MenuItem item = submenu.findItem(
                        getShuffleMode() == ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                final RepeatMode repeatMode = getRepeatMode();
                // Starts as OFF, so an unknown repeat mode also checks the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result stays false for unhandled items and for the shuffle entries, so those also reach
        // super.onOptionsItemSelected().
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio41237");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
                break;
            case R.id.goto_current_track:
                // Always answers with the no-current-track toast, without looking at playback.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries are handled only while a playlist exists; without one they
                // fall through to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.share:

                //
                // First try to get the currently-playing track's title.
                //
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else {
                    //
                    // Otherwise use the playlist's current track.
                    //
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, playingTrackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                result = true;
                break;
        }
        // super is consulted only when this method did not handle the item.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The central test used throughout: true only when both a service and a local playlist exist
     * and the local playlist matches the one the service holds.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id of each entry names the action, and the item id carries the track index, so
        // onContextItemSelected() can recover both.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the index yields an item.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry additionally needs a device with phone service.
                if (hasPhoneService()) {
                    menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index stored when the menu was built; -1 goes to super.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {

            final int menuId = item.getGroupId();
            Intent intent = null;

            switch (menuId) {
                case 6: {
                    //
                    // Show the track info dialog, which fetches the metadata.
                    //
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            boolean streaming = item1.type.isLiveStream();
                            pendingTrackItem = item1;
                            // pendingTrackItem has to be set before this call, because preparing
                            // dialog 3 reads it to start the metadata fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    // Groups 1, 2 and 3 double as permission request codes; write-settings
                    // permission comes first, then storage, then setAsRingtone().
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            final AudioItem item1 = playlist.getItem(trackIndex);
                            if (item1 != null) {
                                // If no text can be built from the item, the fallback is the label
                                // for playingTrackIndex.
                                String nowPlaying = getNowPlayingText(item1);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, playingTrackIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items can be downloaded and played.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // PendingIntents with equal intents and the same request code are the
                            // same object, and extras do not count toward equality, so a fresh
                            // code keeps each track's extras separate.
                            final int requestCode = IdGenerator.next();
                            final Playlist playlist1 = playlist;
                            String title = item1.title;

                            //
                            // Download the track and play it once downloaded.
                            //
                            final Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (playlist1 != null) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist1.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41237_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }

                            //
                            // Add an intent for loading the playlist.
                            //
                            final Intent loadIntent = Audio41237_PlaylistManager.createLoadIntent(this, "Audio41237_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // a DOWNLOAD intent carrying the same URI and auto-play intent
                                // starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item1.uri, false, true, playPendingIntent);
                                } else {
                                    final Intent intent1 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
                                    intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent1);
                                }
                                Analytics.trackEvent("Audio", "Play", "Audio41237");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12:
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Download only, with auto-play false, through the same
                            // direct-or-intent choice.
                            if (audioCacheService != null) {
                                audioCacheService.download(item1.uri);
                            } else {
                                final Intent intent1 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
                                intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                case 13: {
                    // Cancelling needs a bound cache service; unlike the other cache actions there
                    // is no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(trackIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio41237");
                    break;
                }
                case 15: {
                    playTrack(trackIndex);
                    Analytics.trackEvent("Audio", "Play", "Audio41237");
                    break;
                }
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        // Pause and stop act only when the item is the current track of the
                        // playlist the service is playing; otherwise nothing happens.
                        if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18: {
                    if (audioService != null && playlist != null) {
                        final boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                        boolean doRefresh = false;
                        // For the current track the service also seeks to 0; for any other track
                        // only the stored progress is reset, and only with a bound cache service.
                        // The list is redrawn only if something changed.
                        if (playingPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            doRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            doRefresh = true;
                        }
                        if (doRefresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            // Deletion also falls back to a DELETE intent when the cache service
                            // is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item1.uri);
                            } else {
                                final Intent intent1 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent1.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item1.uri);
                                startService(intent1);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Unknown groups go to super, and every handled group returns true below.
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then either acts at once when storage permission is already
     * granted, shows a rationale dialog first, or requests directly; the type doubles as the
     * request code that onRequestPermissionsResult() switches on.
     */
    private void requestStoragePermission(int type, int selectedTrackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = selectedTrackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingPermissionType at click
                                // time, which still holds the type recorded above.
                                ActivityCompat.requestPermissions(
                                        Audio41237.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener ocal = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), ocl, ocal);

            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

            }
        } else {
            // Worked mapping: 1 is a ringtone, 2 a notification sound and 3 an alarm sound; other
            // values do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {

        //
        // If the request is cancelled, the result arrays are empty.
        //
        switch (requestCode) {
            case 1: {
                // An empty result array means the request was cancelled, so the length test comes
                // before the grant check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including those passed to super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the pending request and shows a dialog; a positive answer opens the system
     * write-settings screen with request code 50, and onActivityResult() continues the flow from
     * there.
     */
    private void requestWriteSettingsPermission(int type, int selectedTrackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = selectedTrackIndex;

        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app.
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        final int REQUEST_CODE = 50;
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener ocal = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), ocl, ocal);
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer versions ask
     * Settings.System.canWrite().
     */
    private boolean canWriteSettings() {
        // Check if we have write settings permission
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Clears the fetch state at once and posts the dialog work to mainHandler, so the UI part runs
     * on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    removeDialog(3);
                    // empty() is compared by reference. Worked case: the item title "A" with a
                    // song title "B" gives "A", two line separators and "B"; an empty song title
                    // leaves just "A".
                    if (result != null && result != StreamMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status other than 0 reads as online, followed by lines for the
                        // current, peak and maximum listeners and the bitrate.
                        trackInfoShoutcast =
                                getString(result.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + nl +
                                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll offset is reset so fresh info opens at the top.
                    trackInfoScrollY = 0;

                    //
                    // Show the track info dialog.
                    //
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the URL differs from
                    // lastInvalidTrackUrl.
                    if (isNewTrackUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * Worked cases: a null URL is never new; with lastInvalidTrackUrl null, any non-null URL is
     * new; otherwise a URL is new unless it equals that value.
     */
    private boolean isNewTrackUrl(final String url) {
        boolean isNewTrackUrl = false;
        if (url != null && !url.equals(lastInvalidTrackUrl)) {
            isNewTrackUrl = true;
        }
        return isNewTrackUrl;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        if (id == 2) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog() fills it and onSaveInstanceState() reads
            // its scroll offset.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a later save does not mark the
                            // dialog as open.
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
        } else if (id == 3) {
            final ProgressDialog dialog1 = new ProgressDialog(this);
            dialog = dialog1;
            dialog1.setMessage(getString(R.string.getting_track_info));
            dialog1.setIndeterminate(true);
            dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Only a running fetch is cancelled; cancelling the dialog itself closes it
                    // either way.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills each section of the info dialog; the title falls back to a placeholder, and every
        // other section is hidden completely when its text is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        info.setText(getString(R.string.track_has_no_title));
                    } else {
                        info.setText(trackInfoTitle);
                    }
                }
                final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                final View artist_line = trackInfoView.findViewById(R.id.artist_line);
                final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                    if (artist_line != null) artist_line.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                } else {
                    if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                    if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                final View album_heading = trackInfoView.findViewById(R.id.album_heading);
                final View album_line = trackInfoView.findViewById(R.id.album_line);
                final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (album_heading != null) album_heading.setVisibility(View.GONE);
                    if (album_line != null) album_line.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                } else {
                    if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                    if (album_line != null) album_line.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                final View year_heading = trackInfoView.findViewById(R.id.year_heading);
                final View year_line = trackInfoView.findViewById(R.id.year_line);
                final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (year_heading != null) year_heading.setVisibility(View.GONE);
                    if (year_line != null) year_line.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                } else {
                    if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                    if (year_line != null) year_line.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                final View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.GONE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                } else {
                    if (shoutcast_heading != null) shoutcast_heading.setVisibility(View.VISIBLE);
                    if (shoutcast_line != null) shoutcast_line.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                final View description_heading = trackInfoView.findViewById(R.id.description_heading);
                final View description_line = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (description_heading != null) description_heading.setVisibility(View.GONE);
                    if (description_line != null) description_line.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                } else {
                    if (description_heading != null) description_heading.setVisibility(View.VISIBLE);
                    if (description_line != null) description_line.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is restored only when a description is shown, and it is
                        // posted so it runs after the text has been laid out.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, Audio41237.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item kind: a live stream gets a metadata fetch unless its URL
            // matches lastInvalidTrackUrl, an asset is read through a file descriptor, and
            // anything else is fetched remotely.
            if (pendingTrackItem != null) {

                final AudioItem item = pendingTrackItem;
                if (item.type.isLiveStream()) {

                    // A live stream whose URL equals lastInvalidTrackUrl gets no metadata request
                    // and is shown with StreamMetadata.empty().
                    if (isNewTrackUrl(item.uri)) {
                        //
                        // Fetch the stream's metadata.
                        //
                        pendingTrackItem = item;
                        final Audio41237MetadataTaskCallback runItem = new Audio41237MetadataTaskCallback(this, item);
                        final MetadataFetchTask task = new MetadataFetchTask(runItem);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    //
                    // No metadata can be fetched, so show the track info
                    // without it.
                    //
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                pendingTrackItem = item;
                final Audio41237MetadataListener runItem = new Audio41237MetadataListener(this, item);
                // Worked case: folder "a" and URI "b.mp3" open the asset "a/b.mp3"; a null or
                // empty folder uses the URI as given.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(runItem);
                    trackInfoTask = task;
                    try {
                        //
                        // Asset path, prefixed with the playlist's folder if
                        // it has one.
                        //
                        String path;

                        path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        // openFd() throws IOException when the asset can't be opened as a file
                        // descriptor, which leads to the catch below.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException e) {

                        // On failure the fetch state is cleared and an error Runnable is posted to
                        // the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (mainHandler != null) {
                            mainHandler.post(new Audio41237AssetErrorRunnable(this, item));
                        }
                    }
                    return;
                }

                final RemoteFetchTask task = new RemoteFetchTask(runItem);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                if (mainHandler != null) {
                    // Preparing dialog 3 without a pending item posts an error Runnable and logs
                    // the case.
                    mainHandler.post(new Audio41237InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        //
        // Result of the write settings screen.
        //
        if (requestCode == 50) {

            // The user may return from the settings screen without granting; only when writing is
            // now allowed and a request is pending does the flow continue to the storage
            // permission step.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //
    // Returns false on devices without phone service, where ringtones
    // can't be set.
    //
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having phone service; only
        // PHONE_TYPE_NONE returns false.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    //
    // Sets the track at the given index of the playlist as a ringtone,
    // notification, or alarm sound.
    //
    private void setAsRingtone(int trackIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; in any other storage state a toast
        // explains why nothing can be set.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    boolean streaming = item.type.isLiveStream();
                    if (streaming) {

                        //
                        // Cannot set a ringtone of indeterminate duration.
                        //
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();

                    } else {

                        // Only a ringtone needs phone service; notification and alarm sounds are
                        // set on any device.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {

                            // SetRingtoneService receives the item, the playlist folder and the
                            // sound type, and reports back through broadcasts that
                            // SetRingtoneReceiver is registered for.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unknown types throw IllegalArgumentException; the callers in this class pass only the three
     * RingtoneManager constants.
     */
    private String getTypeName(int type) {
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    //
    // Constructs a string describing the now playing text.
    //
    private String getNowPlayingText(AudioItem item) {
        // Worked case: title "T", artist "A", no album, composer "Y" (read from item.year) gives
        // "T (A, Y)"; a remote item appends a space and its URI; with no title the URI alone is
        // used; the result is always wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String composer = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                if (hasArtist || hasAlbum || hasComposer) {
                    title += " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasComposer) {
                            title = title + ", " + composer;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasComposer) {
                            title = title + ", " + composer;
                        }
                    } else if (hasComposer) {
                        title = title + composer;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                nowPlaying = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    //
    // Handles the playback control buttons.
    //
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives the local playlist, and the intent asks for its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio41237");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local index moves and the list is redrawn to show it.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Any mode other than SEQUENTIAL counts as shuffled, so the toggle switches back
                // to SEQUENTIAL.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final RepeatMode repeatMode = getRepeatMode();
                // Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for the new mode.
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
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu() starts it
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlayerUi() {

        // Looked up again on every call, since onStop() drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only if the view has not been looked up yet, there is
                    // no status, or the status is the "no track" placeholder, so an error or other
                    // message already shown survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int currentPosition = audioService.getPosition();
                    // -1 means no position, so the bar and the time show the start.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        final String currentPositionText = TimeFormatter.format(currentPosition);
                        setCurrentTime(currentPositionText);
                    } else {
                        final String text = "0:00";
                        seekBar.setProgress(0);
                        setCurrentTime(text);
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {

                        final String totalTime = TimeFormatter.format(duration);
                        setTotalTime(totalTime);

                    } else {
                        final String text = "0:00";
                        setTotalTime(text);
                    }
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates, which end on their own when
                        // playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh; it seeks only for changes made by
                // the user and only while the service plays this playlist, but the time text
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    //
                    // When the user moves the seek bar, seek and update the time.
                    //
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingPlaylist = isPlaylistActive();
                                if (playingPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                final String currentTimeText = TimeFormatter.format(progress);
                                setCurrentTime(currentTimeText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                setPlayPauseVisible(audioService.isPlaying());

            } else {
                // The idle state: disabled bar, play button shown, zero times, "no track" title,
                // blinking stopped, list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist instead.
     */
    private void loadPlaylist(long minCacheTimeMillisecs) {

        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.action.LOAD", null, this, Audio41237_PlaylistManager.class);

        //
        // Load from an internal file if it isn't older than the given age.
        //
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41237_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", minCacheTimeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.action.SAVE", null, this, Audio41237_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41237_playlist.json");
        // The manager takes the playlist through a static setter, so it is set before the SAVE
        // intent goes out.
        Audio41237_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //
    // Updates the playing/pause controls.
    //
    private void setPlayPauseVisible(boolean show) {
        // Worked case: show is true but the service plays another playlist, so visible is false
        // and the play button stays shown.
        final boolean visible = show && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL
                    // also resets the drawable.
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK has its own icon; ALL_TRACKS uses the same icon as OFF and differs
                // only by the primary tint.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created with empty text on first use and reused afterwards.
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {

        //
        // Look up the total time text view if necessary.
        //
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {

        //
        // Look up the current time text view if necessary.
        //
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String status) {

        // statusText is stored even when the view is missing, so onSaveInstanceState() keeps it
        // and refreshPlayerUi() can compare against it.
        statusText = status;

        //
        // Look up the track title text view if necessary.
        //
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    private void stopTitleBlink() {
        if (titleBlinker != null) {
            // Does nothing until the current-time view has been looked up; otherwise it stops the
            // timer and makes sure the time is left visible.
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // The seek bar is looked up again if onStop() dropped it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    //
    // Hands the given playlist to the service, keeping the index of the track
    // the service is playing when the service plays the same playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // The Object cast selects the matches(Object) overload.
                if (!activePlaylist.matches((Object) playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int activeIndex = activePlaylist.getCurrentIndex();
                    // When the service's list has no current index, or that index no longer holds
                    // the item being played, the index is searched for in the new list instead.
                    if (activeIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            activeIndex = newPlaylist.indexOf(currentItem);
                            if (activeIndex == -1) {
                                activeIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                // The new list takes over the service's playback state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        //
        // Handles events from the audio service to update the music control
        // playback UI.
        //
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            //
            // Ignore events for other playlists.
            //
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {

                final String playbackState = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                switch (PlaybackState.valueOf(playbackState)) {
                    // Preparing already shows the pause button and resets the time, before any
                    // position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopTitleBlink();
                        // The title is cleared on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // A full refresh, which also restarts the once-a-second progress updates.
                        refreshPlayerUi();
                        setPlayPauseVisible(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        // A pause shows the play button and starts blinking the elapsed time.
                        setPlayPauseVisible(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so each row can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Text arriving while the service is stopped and a title other than the
                // placeholder is shown clears the title; missing or empty text shows "no track".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR changes anything here, showing its message as the title; TRACK_CHANGED
            // passes through with no effect.
            if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        //
        // Handles events from the audio caching service.
        //
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        //
        // Handles events from the playlist manager service.
        //
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the local playlist is replaced: true when the service has no
                // playlist or holds one matching the old local list.
                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                //
                // Take over the loaded playlist with the user's repeat and
                // shuffle modes.
                //
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through its static current playlist;
                // without one nothing changes.
                Playlist playlist1 = Audio41237_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshAdapter(), so a pending auto-play there
                    // sees the new list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again together with the user's modes.
                    savePlaylist();

                    if (active) {
                        // A service that had no playlist or played the old list now gets the new
                        // instance.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //
                // The saved playlist couldn't be loaded, so expand it.
                //
                expandPlaylist();
                return;
            }

            // Same takeover as a load, but without a save, since the expansion was asked to save
            // by itself; the spinner stops even when no playlist came back.
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean active = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                //
                // Take over the expanded playlist with the user's repeat and
                // shuffle modes.
                //
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist1 = Audio41237_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (active) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio41237.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatus = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    // Only a failed expansion needs handling here, by stopping the spinner.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        //
        //  Handles events from the ringtone setting service.
        //
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * In the background it brings each track's cache state in line with the files and with
     * playback, and onPostExecute() redraws the list only when something changed; onStop() cancels
     * it.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute(), because doInBackground() dereferences it immediately.
         */
        Audio41237 activity;

        //
        // Brings the cache state of every track of the playlist up to date.
        // Returns whether anything changed.
        //
        @Override
        protected final Object doInBackground(final Object[] args) {

            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Worked case: with caching disabled, canCheck stays false, so every cached item
                // loses its flag and every DOWNLOADED item goes back to NONE.
                boolean canCacheData = CacheSettings.isCacheEnabled();
                boolean autocacheContent = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() is compared
                        // instead, so no row counts as current.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // The cancel check stops the loop early once onStop() cancels the task.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isReady(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean canCheck = false;
                                boolean exists = false;
                                if (canCacheData) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        canCheck = true;
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                // A cached item with an empty file name, or a missing file, loses
                                // its cached flag.
                                if (!canCheck || !exists) {
                                    activity.audioCacheService.setFlag(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean canCheck = false;
                                boolean exists = false;
                                if (canCacheData) {
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        canCheck = true;
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(path);
                                        if (f.exists()) {
                                            exists = true;
                                        }
                                    }
                                }
                                // A DOWNLOADED item becomes cached when its file exists and goes
                                // back to NONE otherwise; either way the list needs redrawing.
                                if (canCheck && exists) {
                                    activity.audioCacheService.setFlag(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            CacheState state = cacheItem.state;
                            // Queued items download automatically only when auto-download is on
                            // and the item is downloadable and not live.
                            if (autocacheContent && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheState.PLAYING ||
                                    state == CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the current
                                // track of the playing list is set to STOPPED.
                                if (!playingPlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }
                        }

                        //
                        // Set the state of the item the service is playing.
                        //
                        if (playingPlaylist && isCurrent) {
                            // The current track takes STREAMING or PLAYING while the service
                            // plays, PAUSED while it is paused, and keeps its state otherwise.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                }
                                needUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states and
                    // auto-download are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (!activity.audioCacheService.isReady(url)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.cached) {
                            boolean canCheck = false;
                            boolean exists = false;
                            if (canCacheData) {
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    canCheck = true;
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(path);
                                    if (f.exists()) {
                                        exists = true;
                                    }
                                }
                            }
                            if (!canCheck || !exists) {
                                activity.audioCacheService.setFlag(url, false);
                                needUpdate = true;
                            }
                        } else if (cacheItem.state == CacheState.DOWNLOADED) {
                            boolean canCheck = false;
                            boolean exists = false;
                            if (canCacheData) {
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    canCheck = true;
                                    String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(path);
                                    if (f.exists()) {
                                        exists = true;
                                    }
                                }
                            }
                            if (canCheck && exists) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheState.NONE);
                            }
                            needUpdate = true;
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(final Object result) {

            Boolean needUpdate = (Boolean) result;
            // The list is redrawn only for a run that was not cancelled, reported a change, and
            // still has its RecyclerView.
            if (!isCancelled() && needUpdate && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                //
                // Show the updated cache states in the list.
                //
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
}
