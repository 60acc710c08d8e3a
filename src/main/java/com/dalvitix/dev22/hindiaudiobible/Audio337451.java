/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives AudioService with play, pause, stop, next and previous intents while reading the
 * service's state through a bound reference. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, unbinds both
 * services and unregisters the receivers. Expandable playlists arrive asynchronously from
 * Audio337451_PlaylistManager as PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts, which swap in
 * the manager's current playlist and hand it to the service. Service broadcasts update the seek
 * bar, time labels, title and play/pause buttons, but only while the service holds a playlist
 * matching this one. Row context menus open track info dialogs, set a track as ringtone,
 * notification or alarm sound behind permission prompts, share it, and manage its cached download.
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
 * Passes itself to the PlaylistAdapter constructor in updateTrackList, so row clicks and row
 * context menu requests come back to onItemClick and onCreateItemContextMenu here, while the
 * control bar buttons report to onClick.
 */
public class Audio337451 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener {
    private static boolean showCacheNotices = true;
    /**
     * Static, so every instance of this activity shares one helper; isHelperEnabled asks it with
     * the key "none".
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Last toolbar background colour other than -1 passed to applyToolbarColors; it is also
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle; it is saved as StatusText and compared with
     * the no_track string to decide whether new now-playing text may replace what is shown.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder. onStop unbinds without clearing it, and only
     * onDestroy sets it to null, so code reading it checks for null first.
     */
    private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true once the connection arrives; serviceBinding turns true as soon as
     * bindService is requested, so onStart does not request a second bind while the first is still
     * pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Cache service reference and its flag, both set in cacheConnection and cleared in onStop;
     * code that finds it null falls back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Receivers are created and registered in onStart and set back to null when unregistered in
     * onStop, so a null field means not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache records with files and playback state; onStop cancels it
     * and drops the reference.
     */
    private Audio337451.CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Only read in this class, as the index passed to LabelFormatter when a share text would
     * otherwise be empty.
     */
    int currentIndex = -1;
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. Keeping them in fields and in the saved instance state
     * lets dialog 2 be refilled with the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(3), saved under
     * GettingTrackInfo, and cleared when the result arrives or when the fetch is cancelled or
     * fails.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared with a track uri by isNewInfoUrl to pick the analytics label and to skip fetching
     * stream metadata; being volatile, a write from another thread is seen by reads on the UI
     * thread.
     */
    volatile String lastBad7Html;

    /**
     * True when the track arrays describe a playlist that Audio337451_PlaylistManager must load or
     * expand. It selects the asynchronous path in onCreate and onRestart, decides whether onStop
     * saves the playlist, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or track list update starts the first track; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * Sound type a permission prompt is for (1 ringtone, 2 notification, 3 alarm) and the track it
     * concerns, kept so the permission and settings callbacks can finish the job. -1 in both means
     * no request is outstanding.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, which only replaces its text before showing it again.
     */
    private Toast toast = null;

    /**
     * Protected, so subclasses can reach the list and its layout manager; the layout must contain
     * R.id.recycler because onCreate uses it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu is built or when the refresh
     * entry was removed; the spin helpers swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spin request made while refreshMenuItem was null, so onCreateOptionsMenu can start
     * the spinner once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu entry; true for expandable playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to show track info; onPrepareDialog fills the view only when it
     * is set, and both ways of closing the dialog clear it.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. It is built in onCreate for fixed playlists, replaced by the
     * manager's playlist on load or expansion broadcasts, and may be swapped for the service's
     * instance when they match.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingCacheInfo;

    /**
     * Tint colours for the control bar. applyThemeColors recomputes both; dimColor is used for the
     * shuffle and repeat icons while their mode is off.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    /**
     * Gate the row context menu entries and the matching actions in onContextItemSelected; with
     * the values set here only track info and share are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Views found lazily by the setters and refreshPlaybackUi and cached; onStop drops seekBar and
     * trackTitleView so they are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the blinking time label, flipped at each blinkHandler tick.
     */
    private boolean blinkVisible = false;

    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it, like
     * those from showTrackInfo, touch views on that thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected final boolean isHelperEnabled() {
        // Asks the shared helper with the fixed key "none".
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names of the app's activities, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio337451_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // audio_main must supply the recycler view, the music_controls stub and the ad layout used
        // in onCreate.
        setContentView(R.layout.audio_main);
    }

    /**
     * savedListIndex receives the display rotation at the end of onCreate; autoPlayTrack holds the
     * AutoPlayTrack extra, -1 for none, until onServiceConnected or updateTrackList consumes it.
     */
    private int savedListIndex = -1;
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up the control bar and list, restores saved fields, then either starts building the
        // playlist or, when the manager is already working, waits for its broadcast.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio337451_activity_title);

        // Local copy that also turns true when a fetch was pending; it only chooses the maximum
        // age of the playlist load below and leaves the field alone.
        boolean showingTrackInfo = false;

        // activate media controls stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The inflated id of -1 lets the inflated layout keep its own ids, so the findViewById
        // calls below can still find its buttons.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // attach listeners
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // set up recyclerView
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only the adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        // Restores exactly the keys written by onSaveInstanceState; with no saved state these
        // fields keep their defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means an info fetch was interrupted by recreation; the local
            // flag then makes the playlist load below accept no cached age.
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the previously shown title back so the bar does not flash the placeholder
            // before the service reconnects.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track to play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is not already loading or expanding, this instance starts the work;
        // otherwise an earlier request is still running and its result will arrive by broadcast,
        // so only the flags and the spinner are restored.
        if (!Audio337451_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337451_track_types, R.array.Audio337451_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; when track info was showing or pending the age limit is
                // 0 instead.
                long maxAgeMillis = showingTrackInfo ? 0L : 86400000L;
                loadPlaylist(maxAgeMillis);
            } else {
                // non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337451/playlist_351960_214224_337451";
                expander = expander.addTracks(this, R.array.Audio337451_track_files, R.array.Audio337451_track_titles, R.array.Audio337451_track_descriptions, R.array.Audio337451_track_types);
                expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name becomes the playlist id, which is also sent as PLAYLIST_ID in the
                // download-then-play intent.
                expander.id = getClass().getName();
                this.playlist = expander.build();
                updateTrackList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation the saved values are
            // kept.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio337451_track_types, R.array.Audio337451_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio337451_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the current display rotation.
            savedListIndex = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Chooses the accent colour, from the toolbar theme's foreground when themeColor is -1 or from
     * the argument otherwise, derives an inactive colour from it, and tints every control the
     * layout contains. If the toolbar theme attribute resolves to 0, the accent keeps its previous
     * value and dimColor equals it.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            this.accentColor = themeColor;
        }
        this.dimColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTrack = (TextView) findViewById(R.id.track_title);
        if (currentTrack != null) {
            currentTrack.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start dim here; updateShuffleIcon and updateRepeatIcon switch them to
        // the accent when their mode is on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int color, int textColor) {
        // A colour of -1 keeps the current bar background; textColor goes to applyThemeColors,
        // where -1 again means derive it from the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Runs when AudioService binds: it stores the service, redraws the controls, reconciles the
     * service's playlist with this one, and acts on any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
			// bound to the audio service: keep a reference to it
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Called before the playlist handling below, so the controls reflect the service's
            // state as it was at connection time.
            refreshPlaybackUi();
            if (audioService != null)
            {
                // Blinking starts only when the service is paused on a playlist matching this one.
                boolean stopAnimation = false;
                if (Audio337451.this.isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        stopAnimation = true;
                    }
                }
                // A paused service on our playlist makes the time label blink.
                if (stopAnimation)
                {
                    if (blinkHandler != null)
                    {
                        blinkHandler.start();
                    }
                }
            }
            if ((Audio337451.this.playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist without starting it. A service that already
                // holds a matching playlist wins instead, and the list switches to its instance so
                // its current index and state show. A service on another playlist is left alone.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else
                if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit autoplay track plays only if the service is stopped, or paused on
                // another playlist; either way the request is consumed here.
                if (autoPlayTrack >= 0) {
                    int index = autoPlayTrack;
                    boolean samePlaylists = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                        playTrack(index);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if (autoPlayPending) {
                    int index = 0;
                    playTrack(index);
                    autoPlayPending = false;
                }
            }
            // Icons follow the persisted modes, which may differ from the service's own.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Stores the cache service and points it at its files; onStop unbinds it and clears the
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // bound to the cache service: keep a reference to it
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switches the service to audio_cache.dat first and then merges Audio337451_cache.dat
            // into it, so the merge lands in the file just selected.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337451_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cache info gathered for the old connection is dropped with it.
            pendingCacheInfo = null;
        }

    };

    /**
     * Walks the playlist in the background and brings each track's cache record in line with the
     * files on disk and with what the audio service is doing, returning whether any record changed
     * so onPostExecute can repaint the list. The activity field must be set before execute, and
     * doInBackground reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        /**
         * Set by the creator before execute; doInBackground dereferences it without a null check.
         */
        Audio337451 activity;

        @Override
        protected final Object doInBackground(Object... param) {
            boolean hasChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // When cache is disabled every file check counts as missing, so cached flags are
                // cleared and DOWNLOADED records fall back to NONE.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // A current item only counts when the service holds this playlist; otherwise
                    // the empty item is compared, so no track is treated as current.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem loopItem = activity.playlist.getItem(i);
                        if (loopItem == null) {
                            continue;
                        }
                        String uri = loopItem.uri;
                        boolean isCurrentAudioItem = loopItem.isSameAs(currentAudioItem);
                        // Tracks whose cache record is not ready skip the cache checks but can
                        // still get the live playback stamp below.
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A track marked cached keeps the mark only while its file exists; a
                            // missing file clears the flag and marks a change.
                            if (cacheItem.cached) {
                                boolean hasFile = (autoDelete) ? activity.cacheFileExists(cacheItem.fileName) : false;
                                if (!hasFile) {
                                    activity.cacheService.setFlag(uri, false);
                                    hasChanged = true;
                                }
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (autoDelete) ? activity.cacheFileExists(cacheItem.fileName) : false;
                                if (hasFile) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued tracks are downloaded when auto download is on, except
                            // non-downloadable items and live streams.
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (loopItem.isDownloadable() && !(loopItem.type.isLiveStream())) {
                                    activity.cacheService.download(loopItem.uri);
                                }
                            } else
                            if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentAudioItem) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        // The service's current track is stamped with its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; in any other state it is
                        // skipped without marking a change.
                        if (isCurrentPlaylist && isCurrentAudioItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            hasChanged = true;
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; play states are left as
                    // they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem loopItem = activity.playlist.getItem(i);
                        if (loopItem == null) {
                            continue;
                        }
                        String uri = loopItem.uri;
                        if (activity.cacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean hasFile = (autoDelete) ? activity.cacheFileExists(cacheItem.fileName) : false;
                                // A cached track whose file still exists needs no update and does
                                // not count as a change.
                                if (hasFile) {
                                    continue;
                                }
                                activity.cacheService.setFlag(uri, false);
                            } else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFile = (autoDelete) ? activity.cacheFileExists(cacheItem.fileName) : false;
                                if (hasFile) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            hasChanged = true;
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast the Object result back to Boolean.
            return new Boolean(hasChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean)result;
            // A cancelled task does not repaint, even if it already changed records.
            if (!isCancelled()) {
                if (hasChanged) {
                    RecyclerView.Adapter adapter = null;
                    if (activity.recyclerView != null) adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    // makes the current-time label blink
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick toggles the label between visible and invisible; ticks do nothing until
            // currentTimeView has been looked up.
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
     * Copies the service position into the seek bar and the current-time label once a second. It
     * reposts itself only while the service plays, so a pause or stop ends the loop, and
     * refreshPlaybackUi restarts it when playback is seen.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the bar is still given -1,
                    // which it clamps to 0, and the label shows 0:00.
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

    private static String getEventKey() {
        // Lowercases the prefix and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        // Binds both services and registers the three local receivers; each step is skipped when
        // its flag or field shows it already done, and onStop undoes them all.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected.
        if (!this.serviceBound &&  !this.serviceBinding)
        {
            this.serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the value this activity passes in all of its play and start
            // intents.
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
        {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered with LocalBroadcastManager, so only broadcasts sent through the same manager
        // inside this app reach these receivers.
        if (this.audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(audioServiceReceiver, filter);
                }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        /* update play/pause button */
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable playlist is brought up to date: an EXPANDED
        // status triggers a fresh expansion and a SAVED status reloads the saved file with a
        // one-day age limit.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337451_PlaylistManager.getStatus(this);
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and the playlist's state each time the screen leaves the
        // foreground.
        savePosition();
        this.retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, since expandPlaylist asks
        // the manager to save after expanding.
        if (this.playlistExpandable && !Audio337451_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before the cache service it reads is unbound and cleared.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
            this.cacheService = null;
        }

        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropped so the next refresh looks these views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // A spin still running when the screen stops would otherwise stay on the refresh item.
        stopRefreshSpin();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not reach this finished activity, and
        // releases the service reference.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Stops the timer so it no longer toggles the label.
        blinkHandler.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance's state; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys onCreate reads back; the scroll offset is only written while track info
        // is showing, so otherwise onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio337451_PlaylistManager to rebuild the playlist from the track resource arrays. A
     * playlist with the same path, load policy, modes and id but no tracks added is set as the
     * manager's current playlist, the service is started with the array ids and file name, and the
     * spinner starts. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the
     * manager is asked to save the file after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337451_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337451/playlist_351960_214224_337451";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist upcomingPlaylist = expander.build();
        Audio337451_PlaylistManager.setCurrentPlaylist(upcomingPlaylist);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337451_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337451_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337451_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337451_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337451_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    private void updateTrackList() {
        // Puts the current playlist into the list, creating the adapter on the first call and
        // swapping its playlist afterwards, restores the saved scroll position, and then acts on a
        // pending autoplay when the service is bound.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337451));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePosition; 0 when nothing was saved.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }
        // is it playing yet?
        if ((this.playlist != null) && (this.audioService != null)) {
            // Autoplay only starts when the service is stopped, or is paused on a different
            // playlist. A playing service, or one paused on this playlist, is left alone.
            // autoPlayTrack is consumed either way.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylists = playlist.matches(audioService.getPlaylist());
                boolean goForIt = false;
                if (this.audioService.isStopped()) {
                    goForIt = true;
                } else
                if (this.audioService.isPaused()) {
                    if (!samePlaylists) {
                        goForIt = true;
                    }
                }
                if (goForIt) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending autoplay nothing more happens and
                // autoPlayPending is left as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylists = playlist.matches(audioService.getPlaylist());
                boolean goForIt = false;
                if (this.audioService.isStopped()) {
                    goForIt = true;
                } else
                if (this.audioService.isPaused()) {
                    if (!samePlaylists) {
                        goForIt = true;
                    }
                }
                if (goForIt) {
                    playTrack(0);
                }
            }
            // Cleared after either autoplay path, whether or not a track was started.
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int viewPosition) {
        // Negative positions are ignored; any other row plays from its start and is recorded as a
        // Play event.
        if (viewPosition < 0) {
            return;
        }
        playTrack(viewPosition);
        getEventKey();
        getString(R.string.Audio337451_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337451");
    }

    private  void playTrack(int index) {
        // Selects the index in this playlist; the service is only told to play if the adapter has
        // an item at that index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // plays from start of current track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (this.audioService != null) {
				// The whole playlist goes to the service before the play intent, whose TRACK_INDEX
				// extra picks the track within it.
				this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null,
                        this,
                        this.audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                startService(intent);
				// Dropped so the next setTrackTitle looks the title view up again.
				this.trackTitleView = null;
                // When the connection is gone it is requested again with the same intent, and
                // onServiceConnected later redraws the controls; otherwise they are redrawn at
                // once.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
            }
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Separate file from the activity's own preferences: it holds REPEAT_MODE and
        // PLAYLIST_MODE, while getPreferences holds the list position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, persists the mode
     * name with commit(), and shows the ticker text only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String newModeTicker) {
        if (this.audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ((newModeTicker != null) && (newModeTicker.length() > 0))
        {
            showToast(newModeTicker);
        }
    }

    /**
     * Sets the shuffle mode on this playlist, shuffling it when shuffle is chosen, then applies
     * the same mode to the service's playlist; the icon, the persisted PLAYLIST_MODE and the
     * optional ticker follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String newModeTicker) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // This local is the service's playlist and shadows the field.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skipped when the service's playlist has the same order as ours, as when both share one
                // instance that was just shuffled above, so that instance is not shuffled twice.
                if ((this.playlist == null) || !playlist.hasSameOrder(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putString("PLAYLIST_MODE", newMode.name());
            editor.commit();
          }
        }
        if ((newModeTicker != null) && (newModeTicker.length() > 0))
        {
            showToast(newModeTicker);
        }
    }

    /**
     * Reads the persisted mode name, defaulting to OFF; a stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. Without a preferences object it falls
     * back to this playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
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
     * Stores the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
     * player state and current track, in the activity's own preferences; updateTrackList scrolls
     * back to listIndex.
     */
    private void savePosition() {
        if (this.layoutManager != null)
        {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Share becomes an always-visible action or is removed; the refresh item stays only when
    // needRefreshAction is set, and a spin requested before the menu existed starts now.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.showShareAction) {
          MenuItem shareItem = menu.findItem(R.id.share);
          if (shareItem != null) {
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareItem.setIcon(R.drawable.ic_share_black_24dp);
          }
      } else {
          menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
          this.refreshMenuItem = menu.findItem(R.id.refresh);
          if (this.startProgressWhenReady) {
              startRefreshSpin();
          }
      } else {
          this.refreshMenuItem = null;
          menu.removeItem(R.id.refresh);
      }
    return super.createOptionsMenu(inflater, menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
      // Runs each time the menu opens and checks the entries matching the persisted modes; any
      // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
      MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleMenuItem != null) {
          SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
          if (shuffleMenu != null) {
              int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                      ? R.id.shuffle_mode_off
                      : R.id.shuffle_mode_on;
              MenuItem checked = shuffleMenu.findItem(shuffleId);
              if (checked != null) {
                  checked.setChecked(true);
              }
          }
      }

      MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
      if (repeatMenuItem != null) {
          SubMenu repeatMenu = repeatMenuItem.getSubMenu();
          if (repeatMenu != null) {
              int repeatId = R.id.repeat_mode_off;
              Playlist.RepeatMode repeatMode = getRepeatMode();
              switch (repeatMode) {
                  case ONE_TRACK:
                      repeatId = R.id.repeat_mode_single;
                      break;

                  case ALL_TRACKS:
                      repeatId = R.id.repeat_mode_all;
                      break;

                  default:
                      break;
              }
              MenuItem checked = repeatMenu.findItem(repeatId);
              if (checked != null) {
                  checked.setChecked(true);
              }
          }
      }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
      // Items left unhandled go to the base class. The shuffle entries do not set handled, so they
      // reach it after being applied; the repeat entries count as handled only when a playlist
      // exists, and without one nothing is applied.
      boolean handled = false;
      switch (item.getItemId()) {
          case R.id.goto_current_track:
              // Only shows a toast; the list does not scroll.
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              handled = true;
              break;

          case R.id.refresh:
              // Saving the position first lets updateTrackList return to the same row when the
              // expanded playlist replaces the list.
              savePosition();
              expandPlaylist();
              getEventKey();
              getString(R.string.Audio337451_activity_title);
              Analytics.trackEvent("Audio", "Refresh", "Audio337451");
              Analytics.trackEvent("Audio", "Refresh", null);
              handled = true;
              break;

          case R.id.shuffle_mode_off:
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
              break;

          case R.id.shuffle_mode_on:
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
              break;

          case R.id.repeat_mode_off:
              if (this.playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.OFF, null);
                  handled = true;
              }
              break;

          case R.id.repeat_mode_single:
              if (this.playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                  handled = true;
              }
              break;

          case R.id.repeat_mode_all:
              if (this.playlist != null) {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                  handled = true;
              }
              break;

          case R.id.stop:
              if (audioService != null) {
                  Intent stopIntent = new Intent(this.audioService.getStopAction(),
                          null,
                          this,
                          this.audioService.getClass());
                  startService(stopIntent);
              }
              handled = true;
              break;

          case R.id.share: {
              // Share text is chosen in order: the service's now-playing text plus the uri of a
              // remote current item, else this playlist's current item through describeItem, else
              // a label for currentIndex.
              String listeningTo = "";
              if ((this.audioService != null) && this.audioService.hasTrack()) {
                  String nowPlaying = this.audioService.getNowPlayingText();
                  if ((nowPlaying != null) && (nowPlaying.length() > 0)
                          && !nowPlaying.equals(getString(R.string.no_track))) {
                      listeningTo = getString(R.string.listening_to, nowPlaying);
                  }
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if ((currentItem != null) && currentItem.isRemote()) {
                      if (listeningTo.length() > 0) {
                          listeningTo = listeningTo + " ";
                      }
                      listeningTo = listeningTo + currentItem.uri;
                  }
              } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                  listeningTo = describeItem(this.playlist.getCurrentItem());
              }
              if (listeningTo.length() == 0) {
                  String label = LabelFormatter.getLabel(this, this.currentIndex);
                  listeningTo = getString(R.string.listening_to, label);
              }

              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
              startActivity(shareIntent);
              handled = true;
              break;
          }

          default:
              break;
      }
      if (!handled)
      {
          handled = super.onOptionsItemSelected(item);
      }
    return handled;
  }

  private boolean isPlayingPlaylist() {
      // True only when the service is bound and holds a playlist matching this one; controls,
      // receivers and seeking are gated on it.
      boolean isPlaying = false;
      if ((audioService != null) && (playlist != null)) {
          if (playlist.matches(this.audioService.getPlaylist())) {
              isPlaying = true;
          }
      }
      return isPlaying;
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // configure menu items
      if (this.playlist != null) {
          if (this.playlist.isValidIndex(index)) {
              AudioItem item = this.playlist.getItem(index);
              if (item != null) {
                  menu.setHeaderTitle(item.title);
                  menu.add(6, index, 0, R.string.audio_context_menu_track_info);
              } else {
                  menu.setHeaderTitle(R.string.audio_context_menu_title);
              }
              if (this.ringtoneEnabled) {
                  if (hasTelephony()) {
                      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                  }
              }
              if (this.notificationSoundEnabled) {
                  menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
              }
              if (this.alarmSoundEnabled) {
                  menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
              }
              if (this.shareEnabled) {
                  menu.add(4, index, 0, R.string.audio_context_menu_share);
              }
          }
      }
  }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 and unknown groups go to the base class; every handled group consumes the
        // event.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Stores the item and opens progress dialog 3, whose onPrepareDialog starts the
                // fetch.
                if (this.playlist != null) {
                    AudioItem playlistItem = this.playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLiveStream();
                        this.pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Write-settings access comes first; without it the user is sent to the system
                // screen and onActivityResult resumes with the storage check. Groups 2 and 3
                // follow the same steps.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                break;

            case 4:
                // Sharing a row describes that row's item; a missing item or playlist shows an
                // error toast and nothing is sent.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = describeItem(audioItem);
                            if (listeningTo.length() == 0) {
                                String label = LabelFormatter.getLabel(this, this.currentIndex);
                                listeningTo = getString(R.string.listening_to, label);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

            case 11:
                // Download then play: builds a PendingIntent that plays this track through
                // AudioService with the playlist id, the manager's action prefix and a second
                // PendingIntent that reloads the saved playlist file, then hands it to the cache
                // service with the download request. Without a bound cache service the same
                // request goes out as a DOWNLOAD intent.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                        // Fresh request codes keep these PendingIntents apart from earlier ones
                        // built from equal intents, which PendingIntent.getService would otherwise
                        // return instead of creating new ones.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent autoPlay = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                        autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337451_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio337451_PlaylistManager.createLoadIntent(this, "Audio337451_playlist.json");
                        autoPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlay, 0);
                        if (pendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent sendIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(sendIntent);
                            }
                            getEventKey();
                            getString(R.string.Audio337451_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337451");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Plain download without autoplay, under the same downloadable and non-live
                // conditions.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                        } else {
                            Intent sendIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                            startService(sendIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (this.playlist != null) {
                    if (this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 14:
                // Groups 14 and 15 both play the row from its start and record a Play event.
                playTrack(index);
                getEventKey();
                getString(R.string.Audio337451_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337451");
                break;

            case 15:
                playTrack(index);
                getEventKey();
                getString(R.string.Audio337451_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337451");
                break;

            case 16:
                // Pause acts only when the row is the service's current track on this playlist;
                // group 17 applies the same rule to stop.
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if ((this.audioService != null) && (this.playlist != null)) {
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case 18:
                // Resets saved progress to 0: for the row the service is playing, the service also
                // seeks to the start; for any other row only the cache record is reset, which
                // needs the cache service.
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean refreshAdapter = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        }
                        refreshAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file through the bound service, or with a DELETE intent when
                // it is not bound.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent sendIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                            startService(sendIntent);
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
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE, after an explanation dialog when
     * Android suggests one, or, if already granted, sets the sound at once and clears the record.
     * The request type doubles as the permission request code, so onRequestPermissionsResult can
     * tell the three sound types apart.
     */
    private void requestStoragePermission(int requestType, int index) {
        this.permissionRequestType = requestType;
        this.permissionRequestTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system prompt; any other
                                // button, like cancelling the dialog, clears the recorded request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio337451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, which it tells apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 are the sound types; the track comes from permissionRequestTrack, saved
        // before the prompt. Every result clears the record, granted or not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestType = -1;
        this.permissionRequestTrack = -1;
    }
    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50; onActivityResult continues with the storage permission once access is granted.
     */
    private void requestSettingsPermission(int requestType, int index) {
        this.permissionRequestType = requestType;
        this.permissionRequestTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;

                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 there is no runtime check and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives fetched metadata, or the empty marker, and on the handler's thread closes the
     * progress dialog, fills the info fields and opens dialog 2. Stream metadata adds the song
     * title after a blank line, e.g. title "T" and song "S" give "T", an empty line, then "S",
     * plus a stream section of status, listeners and bitrate. Artist, album and year are cleared,
     * so their sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // No metadata, or the empty marker, leaves only the item title and an empty
                    // stream section.
                    if ((metadata == null) || (metadata == StreamMetadata.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section, one line each: online or offline, current and unique
                        // listeners, peak, maximum, then bitrate.
                        StringBuilder shoutcast = new StringBuilder(getString((metadata.status != 0) ? R.string.metadata_status_online: R.string.metadata_status_offline));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcast.append(newLine);
                        shoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcast.toString();
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Labels the event by whether the uri differs from the last one recorded as
                    // bad.
                    if (isNewInfoUrl(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewInfoUrl(String uri) {
        // False for a null uri or one equal to lastBad7Html; true otherwise.
        return (uri != null) && !uri.equals(this.lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info box, whose view is kept in trackInfoView for onPrepareDialog;
        // dialog 3 is an indeterminate progress box whose cancel stops the fetch. Both ways of
        // closing dialog 2 clear showingTrackInfo.
        switch (id) {
            case 2:
                // load views
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling does nothing when no fetch is running.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs each time a managed dialog is shown: for 2 it fills the info view, for 3 it starts
        // the fetch that fits pendingItem.
        super.onPrepareDialog(id, dialog);
        final Audio337451 activity = this;
        switch (id) {
            case 2: {
                // Each section shows its heading, divider and text only when its text is non-empty
                // and hides all three otherwise, so a reused dialog drops sections left from the
                // previous track.
                if (this.showingTrackInfo && (this.trackInfoView != null)) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            title.setText(this.trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(this.trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(this.trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(this.trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(this.trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after layout, when the new text has a
                            // height; trackInfoScrollY restores the offset saved before
                            // recreation.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, activity.trackInfoScrollY);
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
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    // Live streams fetch stream metadata unless their uri equals the last bad one,
                    // in which case empty metadata is shown at once; other items read tags from
                    // the asset file or from the remote uri.
                    if (item.type.isLiveStream()) {
                        if (this.isNewInfoUrl(item.uri)) {
                            this.pendingItem = item;
                            Audio337451MetadataTaskCallback listener = new Audio337451MetadataTaskCallback(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            this.metadataTask = fetchTask;
                            fetchTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        Audio337451MetadataListener listener = new Audio337451MetadataListener(this, item);
                        String uri = item.uri;
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.metadataTask = assetTask;
                            try {
                                String assetFilename = uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths are taken relative to a non-empty playlist folder,
                                // e.g. folder "a" and uri "b.mp3" open "a/b.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetFilename);
                                assetTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // A missing asset clears the fetch state and posts an error
                                // runnable instead of leaving the progress dialog waiting.
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio337451AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteFetchTask remoteTask = new RemoteFetchTask(listener);
                            this.metadataTask = remoteTask;
                            remoteTask.execute(uri);
                        }
                    }
                } else {
                    // remove dialog and show a toast on UI thread
                    if (this.handler != null) {
                        this.handler.post(new Audio337451InfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; with access granted and a recorded
        // request it moves on to the storage permission step, otherwise the record is cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.permissionRequestType != -1) && (this.permissionRequestTrack != -1)) {
                    requestStoragePermission(this.permissionRequestType, this.permissionRequestTrack);
                }
            } else {
                this.permissionRequestType = -1;
                this.permissionRequestTrack = -1;
            }
            
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Assumes telephony unless a TelephonyManager is available and reports PHONE_TYPE_NONE.
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void setAsRingtone(final int index, final int ringtoneType) {
        // Checks that storage is mounted, that a playlist exists, that the index is valid and the
        // item is not a live stream, then starts SetRingtoneService with the item, playlist folder
        // and type. A ringtone on a device without telephony is refused with a toast; notification
        // and alarm sounds are not.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.playlist != null) {
                AudioItem item = (this.playlist.isValidIndex(index)) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(int ringtoneType)
    {
        String name;
        // Localised name for the three RingtoneManager types used here; any other value throws
        // IllegalArgumentException.
        switch(ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    private String describeItem(AudioItem item) {
        // Builds share text: an untitled item gives its uri, a titled one gets artist, album and
        // year appended in parentheses, comma separated, plus its uri when remote. Example: title
        // "T", artist "A", no album, year "Y", remote uri "U" gives "T (A, Y) U", then wrapped by
        // listening_to. A null item yields listening_to with an empty string.
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title == null) || (title.length() == 0)) {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    listeningTo = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    } else if (hasYear)
                    {
                        title += year;
                    }
                    title = title + ")";
                }
                listeningTo = title;
                if (item.isRemote()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    // handle button clicks
    @Override
    public void onClick(View v) {
        // Dispatches on the view id; each branch returns after its action, and a null view does
        // nothing.
        if (v != null) {
            final int resourceId = v.getId();
            if (resourceId == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this playlist to the service and starts at its current
                    // index, or 0 without a playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getString(R.string.Audio337451_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337451");
                }
                return;
            } else if (resourceId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            } else  if (resourceId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return;
            } else  if (resourceId == R.id.prev) {
                // On the service's playlist the service moves to the previous track; otherwise
                // only this playlist's current index moves and the list repaints, without playing.
                // Next works the same way.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else
                if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else  if (resourceId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else  if (resourceId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled, showing a ticker for the new mode.
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (resourceId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a ticker each
                // time.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                switch(currentRepeat)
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
                return;
            }
        }
    }

	private void startRefreshSpin() {
        // Replaces the refresh action with a progress view; while the menu does not exist the
        // request is recorded for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        // Also drops any recorded request, so a menu built later does not start spinning.
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // Rebuilds the control bar from the service. Without a service on this playlist it shows a
        // disabled, zeroed no-track state; otherwise it sets the bar's maximum to the duration,
        // fills the title and times, restarts the progress loop while playing, and attaches a seek
        // listener.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean enable = false;
            if ((this.audioService != null) && isPlayingPlaylist()) {
                enable = true;
            }
            if (!enable) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // set info description
                    if ((this.trackTitleView == null) || (this.statusText == null)
                            || this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1 means none is known and shows as 0:00.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser)
                    {
                        // Only user drags seek; the updater's own setProgress calls arrive with
                        // fromUser false and are ignored.
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service is on another
                            // playlist and no seek happens.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                });
                setPlayPauseVisible(this.audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(long maxExpiration) {
        // Asks the manager to load the saved playlist file, passing maxExpiration as the maximum
        // age in milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // the latter leads to an expansion.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.action.LOAD", null, this, Audio337451_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337451_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxExpiration);
        startService(intent);
    }

    private void savePlaylist() {
        // Puts this playlist in the manager's current-playlist slot before sending SAVE with the
        // file name.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.action.SAVE", null, this, Audio337451_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337451_playlist.json");
        Audio337451_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }


    private void setPlayPauseVisible(boolean forPlaying) {
        // Pause shows instead of play only when the caller reports playing and the service is on
        // this playlist; when both buttons exist exactly one is visible.
        boolean showPause = forPlaying && this.isPlayingPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent tint; any other
            // mode restores the shuffle icon in the dim tint.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the plain repeat icon in the
            // accent tint, and OFF uses it dimmed.
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        // The time and title setters look their view up once and cache it; a missing view makes
        // the call a no-op.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded even when the view is missing, so the text can be saved and compared later.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Ends the blinking used for the paused state.
        if (this.blinkHandler != null) {
            // Only stops once the time label has been found, and forces the label visible.
            if (this.currentTimeView != null) {
                this.blinkHandler.stop();
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean cacheFileExists(String fileName) {
        // True only for a non-empty name whose path from the cache service exists on disk; false
        // whenever the cache service is not bound.
        return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // hands the new playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service holds neither this playlist nor the new one, nothing changes. When it
        // matches the new one but not this one, the new playlist's index comes from the service,
        // or from searching the new list for the service's current item, first by item and then by
        // uri. The service's player state is copied over and the new playlist replaces the
        // service's.
        if ((this.audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // reports as current; e.g. a current item found at position 5 of the new list
                    // makes 5 the new index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns AudioService broadcasts into control bar updates; everything is ignored unless the
         * service is on this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // A missing state name makes valueOf throw NullPointerException, and an unknown
                // one IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        // Preparing shows pause, stops blinking and zeroes the bar and time before
                        // the track starts.
                        if (audioService != null) // may not be loaded yet
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        resetBlink();

                        // reset seekBar
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Stopped zeroes the bar and shows play; the title is blanked unless it
                        // already shows the placeholder or nothing.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        resetBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Paused shows play and starts the blinking time label.
                        setPlayPauseVisible(false);
                        if (blinkHandler != null)
                        {
                            blinkHandler.start();
                        }
                        break;

                    case Playing:
                        // Playing redraws the whole bar, which also restarts the progress loop.
                        refreshPlaybackUi();
                        setPlayPauseVisible(true);
                        resetBlink();
                        break;

                    default:
                        break;
                }
                // repaint recycler view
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
                // Empty text becomes the placeholder; while the service is stopped, non-empty text
                // is blanked unless the title already shows the placeholder or nothing, e.g.
                // status "Old" and new text "New" give "".
                String nowPlaying = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else
                if ((audioService != null) &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // show error message and update trackTitleView
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // Error messages replace the title; a missing message leaves it unchanged.
                if (message != null) {
                    setTrackTitle(message);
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
         * Applies the manager's results: loaded and expanded playlists replace this one, a missing
         * saved file leads to an expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it tells whether the service had no
                // playlist or was on the old one.
                boolean samePlaylists = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                // The persisted modes are read and reapplied so the loaded playlist keeps the
                // user's shuffle and repeat choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio337451_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is handed straight back to the manager with a SAVE
                    // request.
                    savePlaylist();
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    boolean stopAnimation = false;
                    // A service paused on this playlist blinks the time label, as after a fresh
                    // connection.
                    if (Audio337451.this.isPlayingPlaylist()) {
                        // A paused service on our playlist blinks the time label.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopAnimation = true;
                        }
                    }
                    if (stopAnimation) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //need to expand playlist
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except the save, the control redraw and the blink;
                // the spinner always stops, even when no playlist came back.
                boolean samePlaylists = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio337451_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    updateTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            } else if (!"com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dalvitix.dev22.hindiaudiobible.Audio337451.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; a missing status is ignored and an
                // unknown name makes valueOf throw.
                String statusName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
