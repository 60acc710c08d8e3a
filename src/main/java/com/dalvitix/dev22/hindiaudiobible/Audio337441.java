/*
 * Shows a playlist of audio tracks and controls playback through a bound audio service, while a
 * bound cache service tracks downloaded copies of tracks. The playlist is either built directly
 * from resource arrays in onCreate or loaded and expanded by a separate playlist manager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers the receivers, and onStop saves the playlist and undoes both steps. On
 * connection, the activity's playlist is reconciled with the service's and auto-play may start.
 * Playback broadcasts and refreshPlayerState keep the seek bar, times, title and play/pause
 * buttons current.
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
 * Serves as the click listener for its own control buttons and as the item-click and context-menu
 * listener for the playlist adapter, which updateAdapter creates with this activity passed in for
 * those roles.
 */
public class Audio337441 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Intent action used to send download requests straight to AudioCacheService when there is no
     * bound cache service; the FROM_URI and AUTOPLAY extras travel with it.
     */
    private static final String ACTION_DOWNLOAD = "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD";
    /**
     * Ids for the managed dialogs. DIALOG_GET_TRACK_INFO is a progress dialog shown while metadata
     * is fetched, and DIALOG_TRACK_INFO displays the result; both are built in onCreateDialog and
     * filled or started in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and then goes
     * on to the storage permission step. It arrives through a different callback from the
     * permission request codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it; isHelperEnabled asks it whether the helper applies to
     * this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    /**
     * Background color of the music control bar, stored by applyToolbarColors when it receives a
     * base color other than -1.
     */
    private int controlsColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle. Several checks compare it with the no_track string to tell the
     * placeholder from a real title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after a
     * disconnect the reference outlives serviceBound; most uses check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, set by its connection callback and cleared in onStop. While it is null,
     * download and delete actions send intents instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * sub-views and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown in the track info dialog. showTrackInfo fills them, and they
     * are saved and restored through the bundle so an open dialog can be rebuilt after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GET_TRACK_INFO is shown, read by
     * onPrepareDialog to start the fetch, and cleared when results arrive, the fetch fails or the
     * dialog is cancelled. It is saved in the bundle, so a fetch in progress restarts after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URL last recorded as having no usable info page, compared by isNewInfoUrl; volatile makes a
     * write on one thread visible to reads on another.
     */
    volatile String lastInvalidInfoUrl;
    /**
     * True when the track resources must be expanded by the playlist manager service. In that case
     * the playlist is loaded, expanded and saved through that service instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and the playlist are both ready;
     * onServiceConnected or updateAdapter consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item. It is null until the menu is created and also when the refresh action was
     * removed; the animation methods check it for null.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later. It is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh action; it is set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. Its OK button and cancellation
     * clear it, and it is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when the two match, so both then share one current index and player state.
     */
    private Playlist playlist;
    private CacheListener cacheRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index passed to LabelFormatter.getLabel when fallback share text is built.
     */
    int trackIndex = -1;
    /**
     * Pending system-sound request: a sound type code (1 ringtone, 2 notification, 3 alarm) and
     * the track index, with -1 meaning none. The permission flow sets and clears both together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single reused toast, so a new message replaces the text of the current toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. primaryColor marks active controls, and secondaryColor, the inactive
     * variant, marks shuffle and repeat when they are off; applyColorTheme sets both.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true only when the connection arrives, so bindRequested blocks a second
     * bind from onStart while one is pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. The ringtone,
     * notification and alarm entries start off and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Current phase of the blinking time display, flipped on each blink tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run there, where the dialog methods are called.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is reset to -1 once an auto-play decision has been made, so it acts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Bind callbacks for the audio service. On connection the activity's playlist and the
     * service's playlist are reconciled, auto-play is handled and the controls are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service; the result is null-checked below
            // rather than assumed present.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so the controls first show whatever
            // the service is already playing.
            refreshPlayerState();
            // When the service holds this activity's playlist in the Paused state, the time
            // display starts blinking, as it does on a Paused broadcast.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // There are three outcomes. A non-empty service playlist that matches ours is adopted
            // as the activity's playlist and bound to the adapter. An empty or missing one is
            // replaced by ours. A non-empty, different one is left alone, so playback of another
            // list goes on.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // With start position 0 and auto-play off, the hand-over itself starts no
                        // playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An auto-play request from the intent takes priority over autoPlayPending and
                // uses the same stopped-or-paused-elsewhere rule as updateAdapter. samePlaylist is
                // computed after the hand-over above.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    // Both requests are cleared whether or not playback started, so a later
                    // reconnect does not replay the track.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the persisted modes, since the service's playlist may just
            // have been adopted.
            updateShuffleIcon(Audio337441.this.getShuffleMode());
            updateRepeatIcon(Audio337441.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still refers to the old service object.
            serviceBound = false;
        }
    };
    /**
     * Bind callbacks for the cache service; cacheBound guards the unbind in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, and this activity's own cache file is then
            // merged into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337441_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheRequest = null;
        }
    };
    /**
     * Each tick toggles the current-time view. Starting with titleBlinkOn false, the first tick
     * hides the view and sets the flag, the next shows it and clears the flag, and so on. Ticks
     * change nothing until setCurrentTimeText has looked the view up.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Updates the seek bar and current time once, then reschedules itself every 1000 ms while the
     * service reports playing. When playback stops the chain ends, and refreshPlayerState starts a
     * new one.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // If seekBar is null when the runnable fires, as it is after onStop, nothing is
            // updated and no further run is scheduled.
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the time text falls back to
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Delegates to the shared helper, passing the argument "none".
     */
    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    /**
     * The class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337441_activity_title);
    }

    /**
     * Inflates the main layout, which holds the control stub, the recycler and the ad container.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved state and decides where the playlist comes from; binding
     * to the services waits until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337441_activity_title);

        // The control bar is a stub filled with the music_controls layout. Passing NO_ID as the
        // inflated id keeps the id the inflated root already has, and the stub is hidden if
        // inflation yields nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while the fields are still unset, the same lazy pattern
        // setPlayPauseVisible uses.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, and
        // a vertical linear layout manager lists the tracks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true if the info dialog was open or a fetch was in progress.
        // Later it selects the maximum age passed to loadPlaylist.
        if (savedInstanceState != null) {
            // Restore activity state from the bundle
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title text back into the control bar.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack is -1 when the launching intent has no such extra.
        Intent startIntent = getIntent();
        if (null != startIntent) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, that operation is left to finish and its
        // result arrives by broadcast. Otherwise the playlist source is decided here.
        if (!Audio337441_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337441_track_types,
                    R.array.Audio337441_track_files);
            // An expandable playlist is loaded from the saved JSON file with a maximum age of
            // 86400000 ms (24 hours), or 0 when a track info dialog is being restored. The list
            // stays empty until a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast arrives.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays. Its
                // path and id match the template in expandPlaylist, and shuffle and repeat come
                // from the saved preferences.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio337441/playlist_351960_214224_337441";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio337441_track_files,
                        R.array.Audio337441_track_titles,
                        R.array.Audio337441_track_descriptions,
                        R.array.Audio337441_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                // Binding the adapter here also restores the saved scroll position; auto-play
                // waits for the service.
                updateAdapter();
            }
        } else {
            // Without a saved bundle these flags were not restored, so they are recomputed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio337441_track_types, R.array.Audio337441_track_files);
            }
            // Resumes the refresh animation for an expansion still running from before. With no
            // menu yet, the request is only recorded in progressPending.
            if (Audio337441_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * -1 is a sentinel meaning "use the toolbar theme's foreground color", so a color whose int
     * value is -1 (opaque white) cannot be passed explicitly. If the theme attribute does not
     * resolve, the previous primaryColor stays.
     */
    private void applyColorTheme(int newPrimaryColor) {
        if (newPrimaryColor == -1) {
            int layoutId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (layoutId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, layoutId));
            }
        } else {
            primaryColor = newPrimaryColor;
        }
        // secondaryColor defaults to primaryColor and becomes the theme's inactive variant of it
        // when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        // The transport buttons and the title and time texts take the primary color. Shuffle and
        // repeat take the secondary color here, and updateShuffleIcon and updateRepeatIcon re-tint
        // them by mode later.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * A baseColor of -1 leaves the control bar background unchanged. The accent color is passed on
     * to applyColorTheme, where -1 again means the theme color.
     */
    @Override
    protected final void applyToolbarColors(int baseColor, int newAccentColor) {
        if (baseColor != -1) {
            controlsColor = baseColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(controlsColor);
            }
        }
        applyColorTheme(newAccentColor);
    }

    /**
     * Returns "audio_event": the lowercased type followed by a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the controls; onStop
     * undoes each of these steps.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // The START intent, with player type extra 0, binds with BIND_AUTO_CREATE, so the service
        // is created if it is not already running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent play = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                    AudioService.class);
            play.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and clears the field, which keeps registrations and unregistrations paired.
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts from the audio
            // service, all handled by AudioServiceReceiver.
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

        // Replies to the playlist manager's load, save and expand requests, handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs even before the connection arrives; with no service, it resets the controls to the
        // idle state.
        refreshPlayerState();
    }

    /**
     * When the activity returns from being stopped, an expandable playlist is refreshed according
     * to the manager's status. An EXPANDED status runs a new expansion, and a SAVED status reloads
     * the file with the 86400000 ms maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337441_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Stores the list scroll position, player state and current index while the activity may be
     * about to stop.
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
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, then
     * cancels the sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio337441_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        // bindRequested is reset along with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Clearing the cached views makes the next update look them up again. A null titleView
        // also makes refreshPlayerState rewrite the title.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch and stops the blinking before the base class tears down;
     * audioService is dropped so later callbacks find no service.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinkHelper.stop();
        super.onDestroy();
    }

    /**
     * The request code is the sound type code from requestStoragePermission: 1 ringtone, 2
     * notification, 3 alarm. Only a granted permission goes on to setSystemSound with the matching
     * RingtoneManager type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, including those passed to the
        // base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks that the activity is being recreated with a retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the item being fetched, the info dialog texts and flags, the refresh flags and the
     * title, so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastInvalidInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise the key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Overrides without calling the base implementation, so leaving the activity this way triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Starts a fresh expansion. The manager receives a template playlist with the same path, id
     * and modes, the four resource array ids, the JSON filename and SAVE_AFTER_EXPANDING set. The
     * reply arrives as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio337441_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337441/playlist_351960_214224_337441";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template goes through the manager's static current playlist before the service is
        // started, because the intent carries only ids and names.
        Audio337441_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337441_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337441_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337441_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337441_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337441_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the recycler, creating the adapter on first use and swapping its
     * playlist afterwards. It then restores the scroll position stored by savePosition and handles
     * any pending auto-play.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio337441));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Without a service or playlist, the auto-play requests stay pending for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // samePlaylist is true when the two playlists match. Auto-play fires only if the
            // service is stopped, or paused on a different list. A list that is playing is never
            // interrupted, and this list's own paused track is not restarted.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            // With no auto-play request, there is nothing to clear.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Negative positions are ignored; any other position starts that track and records a Play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio337441_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337441");
    }

    /**
     * Sets the current index on the activity's playlist first. Playback starts only if the adapter
     * has an item at that index and the service is known; otherwise only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(index);

        if (item != null && audioService != null) {
            // With the playlist handed over, start position 0 and auto-play off, the TRACK_INDEX
            // extra alone picks the track to play.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
            startService(intent);
            // Look up the title view again on the next title update
            titleView = null;
            // If the binding has gone, the same play intent is used to bind again; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    /**
     * Preference file holding the persisted REPEAT_MODE and PLAYLIST_MODE names, shared by every
     * instance of this activity. It is separate from the per-activity preferences used by
     * savePosition.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity's playlist and the icon, then stores its name
     * with commit, which writes synchronously. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE reshuffles the activity's playlist. The service's playlist gets the mode too, and is
     * shuffled as well only when it does not have the same order as the activity's freshly
     * shuffled list. SEQUENTIAL only records the mode; nothing is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist != null && mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist != null && mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist
                    .hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF. The stored text must be an exact
     * RepeatMode name, since valueOf throws IllegalArgumentException for anything else. The
     * playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode mode = prefs == null ? null :
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode mode = prefs == null ? null :
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1). When there is
     * a playlist, it also stores the player state name and current index, all in this activity's
     * own preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Share is forced into the action bar, and refresh is kept only when needRefreshAction is set.
     * An animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's createOptionsMenu, given the same inflater and
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Before each display, checks the submenu entries that match the persisted shuffle and repeat
     * modes. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int id =
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. Anything left unhandled, including the two shuffle entries,
     * goes on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Saves the scroll position, then re-expands the playlist from its resources and logs
            // two Refresh events.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio337441_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337441");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, plus the URI of a remote current item. With no service track it uses
            // the label of the activity's current item, and if the text is still empty, the label
            // for trackIndex.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title
                            .equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // Example: title T and a remote item with URI U give the listening_to text
                        // for T, a space, then U. With no usable title, the text is U alone.
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingLabel(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // These two cases leave handled false, so the base class also receives the item after
            // the mode changes.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // A repeat change needs the activity's playlist; without one the item falls through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop is sent to the service as an intent; handled is set even when there is no
            // service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // Returns true if the service is currently using this activity's playlist
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist
                .matches(audioService.getPlaylist());
    }

    /**
     * The menu item id carries the track index and the group id carries the action: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Track info is offered only for an existing item; otherwise a generic header is shown.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its feature switch and telephony support.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index set when the menu was built, and -1 goes straight to the base
     * class. The group id picks the action. Groups not listed also go to the base class, while
     * listed groups return true even when they did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int defaultIndex = menuItem.getItemId();
        switch (defaultIndex) {
            case -1:
                return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Each sound group checks write-settings access first. If it is already granted, the
            // storage permission step follows; otherwise the system settings screen is opened, and
            // onActivityResult continues from there.
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(1, defaultIndex);
                } else {
                    requestWriteSettingsPermission(1, defaultIndex);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(2, defaultIndex);
                } else {
                    requestWriteSettingsPermission(2, defaultIndex);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermission(3, defaultIndex);
                } else {
                    requestWriteSettingsPermission(3, defaultIndex);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                // Shares one row: the item's label, or the trackIndex label when that label is
                // empty. A missing item or a missing playlist shows an error toast instead.
                String nowPlaying = "";
                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(defaultIndex);
                    if (item != null) {
                        nowPlaying = getNowPlayingLabel(item);
                        if (nowPlaying.length() == 0) {
                            nowPlaying =
                                    getString(R.string.listening_to, LabelFormatter.getLabel(this, trackIndex));
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            // Stores the track and shows the progress dialog; onPrepareDialog then starts the
            // matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(defaultIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download, then play. A PLAY intent for the audio service is built with the track
            // index, player type 0, playlist id, manager prefix, an optional title and a pending
            // playlist load request. It is wrapped in a PendingIntent for the cache service to use
            // with the download.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(defaultIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents built from equal intents with the same request code would
                        // otherwise be treated as one.
                        int id = IdGenerator.next();
                        Playlist filesPlaylist = playlist;
                        String title = track.title;
                        int trackIndex = defaultIndex;
                        Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                null, this, AudioService.class);
                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (filesPlaylist != null) {
                            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    filesPlaylist.id);
                        }
                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337441_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        Intent callbackIntent = Audio337441_PlaylistManager.createLoadIntent(this,
                                "Audio337441_playlist.json");
                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), callbackIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, serviceIntent, 0);

                        // With a bound cache service the download is enqueued directly. Otherwise
                        // an ACTION_DOWNLOAD intent with AUTOPLAY true carries the same
                        // PendingIntent.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            } else {
                                // The cache service isn't running; dispatch the request directly
                                Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        track.uri);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio337441_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337441");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: AUTOPLAY is false and no play intent is attached.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(defaultIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            // The cache service isn't running; dispatch the request directly
                            Intent downloadIntent = new Intent(ACTION_DOWNLOAD, null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(defaultIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the selected track, as a row click does.
            case 14:
            case 15:
                playTrack(defaultIndex);
                getEventName();
                getString(R.string.Audio337441_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337441");
                break;
            // Pause acts only when the service holds this activity's playlist and the selected row
            // is its current index; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist) {
                        samePlaylist = playlist.isCurrentIndex(defaultIndex);
                    }
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stop follows the same rule as pause.
            case 17:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (samePlaylist) {
                        samePlaylist = playlist.isCurrentIndex(defaultIndex);
                    }
                    if (samePlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // Resets the row's saved progress to 0. For the current track of the playing list, the
            // service also seeks to 0. For other rows only the cache entry changes, and only when
            // a cache service is bound. The list redraws only when something changed.
            case 18:
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean handled = false;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (samePlaylist) {
                    samePlaylist = playlist.isCurrentIndex(defaultIndex);
                }
                if (samePlaylist) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(defaultIndex), 0);
                    }
                    handled = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(defaultIndex), 0);
                        handled = true;
                    }
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or with a DELETE intent when no
            // service is bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(defaultIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            // The cache service isn't running; dispatch the request directly
                            Intent deleteIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Records the pending request first. If the storage permission is already granted, the sound
     * is set at once and the request cleared. Otherwise the permission is requested, after a
     * rationale when the platform suggests one, and onRequestPermissionsResult finishes the job
     * using the sound type as the request code.
     */
    private void requestStoragePermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int result) {
                                switch (result) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the pending field, because the dialog is answered
                                        // after this method has returned.
                                        ActivityCompat.requestPermissions(Audio337441.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingPermissionRequest);
                                        break;
                                    // Cancel, or any button other than OK, drops the pending
                                    // request.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * OK and Cancel share one listener and are told apart by the button code. Dismissal by the
     * back key or an outside touch goes to cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener responseListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, responseListener)
                .setNegativeButton(android.R.string.cancel, responseListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * After the rationale, OK opens the system write-settings screen for this package, and
     * onActivityResult resumes with the storage step. Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingPermissionRequest = soundType;
        pendingTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before API 23 (M), write-settings access has no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Clears the fetch state at once and posts the dialog work to handler, so it runs on the
     * handler's thread. There the progress dialog is removed, the info texts are rebuilt from the
     * item and the metadata, and DIALOG_TRACK_INFO is shown.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Metadata that is null, or is the object returned by StreamMetadata.empty()
                    // (compared by reference), counts as none. The dialog then shows only the item
                    // title and an empty stream section.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, a blank
                        // line, then the song title.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream section lines: online or offline from status, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        String online = metadata.status != 0 ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline);
                        String channel = newline + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        String peak = newline + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        String max = newline + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        String bitrate = newline + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = online + channel + peak + max + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics label depends on whether the URL is the one last marked
                    // invalid.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     * False for a null URL or for the URL last marked invalid; true otherwise.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Managed dialogs: each is created once per id and reused until removeDialog is called, and
     * onPrepareDialog runs before every display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog prgDialog = new ProgressDialog(this);
                dialog = prgDialog;
                prgDialog.setMessage(getString(R.string.getting_track_info));
                prgDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request builds a new one. With no running task it only closes.
                prgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can find its sub-views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both closing paths clear showingTrackInfo, so the dialog is not
                            // saved as open.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For DIALOG_TRACK_INFO, fills the stored texts into the dialog view. For
     * DIALOG_GET_TRACK_INFO, starts the fetch, so every display of the progress dialog starts a
     * new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless the dialog is flagged as showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleView = (TextView) trackInfoView.findViewById(R.id
                    .title_text);
            if (titleView != null) {
                // An empty or null title shows the track_has_no_title string.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    titleView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleView.setText(trackInfoTitle);
                }
            }
            View labelView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);
            // Each section is a heading, a divider line and a text view, and an empty or null text
            // hides all three. Example: an artist of "" hides artist_heading, artist_line and
            // artist_text.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            labelView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (labelView != null) {
                    labelView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            } else {
                if (labelView != null) {
                    labelView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // The scroll restore is posted so it runs after layout. It happens only when
                    // the description section is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id
                            .scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // With no item, an error runnable is posted and an analytics event is recorded.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio337441InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }
            // Live streams fetch stream metadata, unless the URL is the one last marked invalid;
            // in that case the dialog opens at once with empty metadata.
            if (item.type.isLiveStream()) {
                if (isNewInfoUrl(item.uri)) {
                    pendingItem = item;
                    MetadataFetchTask.Listener listener = new Audio337441MetadataTaskCallback(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(listener);
                    metadataTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamMetadata.empty());
                return;
            }
            pendingItem = item;
            MetadataListener listener = new Audio337441MetadataListener(this, item);
            // Asset tracks are opened from the app's assets, prefixed by the playlist folder when
            // one is set: folder "audio" and uri "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
                AssetInfoTask embedded = new AssetInfoTask(listener);
                metadataTask = embedded;
                try {
                    String filename = item.uri;
                    String path = playlist != null ? playlist.folder : null;
                    if (path != null && !"".equals(path)) {
                        filename = path + "/" + filename;
                    }
                    AssetFileDescriptor afd = getAssets().openFd(filename);
                    embedded.execute(new AssetFileDescriptor[]{afd});
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Audio337441AssetErrorRunnable(this, item));
                    }
                }
                return;
            }
            // All other tracks are fetched from their URI.
            RemoteFetchTask remote = new RemoteFetchTask(listener);
            metadataTask = remote;
            remote.execute(new String[]{item.uri});
        }
    }

    /**
     * On return from the write-settings screen with access granted and a request pending, the
     * storage permission step runs next. Without access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a telephony manager the device is treated as phone-capable; otherwise any phone type
     * except NONE counts.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? true : tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams, and ringtones on
     * devices without telephony, are refused with a toast. Otherwise SetRingtoneService receives
     * the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) :
                        null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream can't be used as a system sound
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeLabel(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the alarm, notification and ringtone constants have labels, and any other value throws
     * IllegalArgumentException. The callers in this class pass only those three.
     */
    private String getSoundTypeLabel(int soundType) {
        String result = "";
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return result;
    }

    /**
     * Builds "title (album, artist, year)" from only the parts present, appends the URI for remote
     * items, uses the URI alone when there is no title, and wraps the result in the listening_to
     * string. Example: title T, artist A, year Y and no album give "T (A, Y)". A null item yields
     * listening_to with an empty string.
     */
    private String getNowPlayingLabel(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Play plays the playlist's current index, or 0 with no playlist. Previous and next go to the
     * service only while it holds this playlist; otherwise they move the local index. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over first, so the TRACK_INDEX below refers to this
                // activity's list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio337441_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337441");
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            // isPlaylistPlaying also guarantees audioService is non-null before the service's
            // actions are read.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With nothing playing from this list, the local current index moves by hand and
                // the rows redraw to show it.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Example: from OFF, a tap switches to ONE_TRACK and shows repeating_current_song.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    /**
     * Puts the progress view on the refresh item if the item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Removes the progress view and any recorded request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Receives the audio service's local broadcasts and ignores all of them unless the service
     * holds this activity's playlist, so playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlaybackState value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Stopped resets position and buttons, stops the blinking and blanks a real
                    // title while leaving the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button and resets the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing needs the full refresh, which also sets the duration and restarts
                    // the progress updater.
                    case Playing:
                        refreshPlayerState();
                        setPlayPauseVisible(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the time blinking.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. When the service is stopped and the
                // title holds real text, the title is blanked instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // An error message takes the title slot; a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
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
     * Adopts playlists produced by the manager service. A loaded or expanded playlist replaces the
     * activity's playlist, a failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: false with no service, otherwise true
                // when the service has no playlist or its playlist matches the old one. The
                // conditional operator binds more loosely than ||, so the whole || forms its else
                // branch.
                boolean samePlaylist = audioService == null ? false : audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist);

                // The modes come from preferences and override those stored in the loaded
                // playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist deserialized = Audio337441_PlaylistManager.getCurrentPlaylist();
                if (deserialized != null) {
                    playlist = deserialized;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before updateAdapter, so its hand-over to the service,
                    // when one happens, comes before the auto-play check in updateAdapter.
                    syncPlaylist(playlist);
                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is expanded from the resources.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the loaded case, but without saving, since the expansion request
                // asked the manager to save, and without the controls refresh. The refresh
                // animation stops whether or not a playlist arrived.
                boolean samePlaylist = audioService == null ? false : audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist);
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist deserialized = Audio337441_PlaylistManager.getCurrentPlaylist();
                if (deserialized != null) {
                    playlist = deserialized;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only an expansion error needs
                // action here.
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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

    /**
     * Needs the time view to be known. The view is left visible, so the blinking cannot end on a
     * hidden display.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again on every call. When the service holds this playlist, the bar is
     * enabled and, if a track is loaded, synced with duration, position, title and times, and the
     * progress updater starts while playing. Otherwise every control returns to the idle state.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped, no text has been set
                    // or the placeholder is showing, so an error message or broadcast text
                    // survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 from the service means the position is unknown and is shown as "0:00";
                    // the duration below is treated the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags move the service's position only while the service still holds this
                // playlist; the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows only when the service is actually playing.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends a LOAD request for the saved JSON file with maxAgeMillis as the MAX_AGE_MILLISECS
     * extra; PlaylistManagerReceiver handles the loaded or not-loaded reply.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.action.LOAD",
                null, this, Audio337441_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337441_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes through the manager's static current playlist before the service starts,
     * because the SAVE intent carries only the filename.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337441.PlaylistManager.action.SAVE",
                null, this, Audio337441_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337441_playlist.json");
        Audio337441_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The argument means "playing". The pause button shows only when it is true and the service
     * holds this playlist; otherwise the play button shows. Example: while another list plays, the
     * argument is true but the playlist check fails, so play shows here.
     */
    private void setPlayPauseVisible(boolean playVisible) {
        boolean isPlaying = playVisible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on uses the primary tint. Off, or any other mode, restores the shuffle icon and uses
     * the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat-one uses its own icon, repeat-all uses the plain icon in the primary tint, and off
     * uses the plain icon in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * Looks the view up on first use and keeps it; if the view is missing, the call changes
     * nothing.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state has the latest
     * title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    // True if the cache service has a cached file for the given name on disk
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles a freshly loaded playlist with the service. When the service's playlist differs
     * from the activity's but matches the new one, the current index is rebuilt. A service
     * playlist that matches neither ends the call here. Otherwise the service's player state is
     * copied into the new list and the list is handed to the service.
     */
    private void syncPlaylist(Playlist deserialized) {
        if (audioService == null || deserialized == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.matches(deserialized)) {
                    return;
                }
                // The service's index is kept if it still points at the item being played.
                // Otherwise that item is looked up in the new list, first as an item and then by
                // URI; for example, if the new list moved the playing item from 3 to 5, indexOf
                // finds 5.
                int currentTrack = servicePlaylist.getCurrentIndex();
                if (currentTrack == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    // Look the current track up in the new playlist, by item first and then by URI
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrack = deserialized.indexOf(currentItem);
                        if (currentTrack == -1) {
                            currentTrack = deserialized.indexOfUri(currentItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }
                }
                // An index that was not found (-1) leaves the new list's current index unchanged.
                if (deserialized.isValidIndex(currentTrack)) {
                    deserialized.setCurrentIndex(currentTrack);
                }
            }
            deserialized.playerState = audioService.getState();
        }
        audioService.setPlaylist(deserialized);
        audioService.startPosition = 0;
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * Background pass that brings cache entries in line with files on disk, settings and the
         * player. It clears stale cached flags, flags or resets finished downloads and, when
         * auto-download is on, downloads queued items. It also takes the current item's state from
         * the service. Cancellation is checked before each item.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current track when the service holds
                    // another playlist; each row is compared against it as the current track.
                    AudioItem currentTrack = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentIsPlaying = item.isSameAs(currentTrack);
                            if (cacheService.isReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached flag stays only while caching is enabled and the file
                                // exists. A DOWNLOADED item without the flag gets it if its file
                                // exists, and otherwise goes back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentIsPlaying)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. In any other service state the
                            // item is skipped and counts as no change.
                            if (samePlaylist && currentIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    int size = playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isReady(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // The boxed result tells onPostExecute whether any entry changed.
            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object cacheChanged) {
            if (!isCancelled() && (Boolean) cacheChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
