/*
 * Shows one playlist of audio tracks in a RecyclerView, with transport controls (play, pause,
 * previous, next, shuffle, repeat and a seek bar) that drive a bound playback service and follow
 * its local broadcasts. onStart binds the playback and cache services and registers receivers for
 * playback state, ringtone results and playlist-manager results, and onStop unbinds and
 * unregisters them again. The playlist is either built directly from resource arrays or, when it
 * is expandable, loaded, expanded and saved through a separate playlist-manager service whose
 * broadcasts replace the activity's playlist and sync it into the playback service. A per-track
 * context menu offers track info, fetched in a background task behind a progress dialog, setting a
 * ringtone, notification or alarm sound after permission checks, sharing, and cache download or
 * delete actions. Shuffle and repeat modes persist in shared preferences and are mirrored into
 * both the activity's playlist and the service's playlist.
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
 * The activity acts as the click listener for the control buttons and as both listeners the
 * PlaylistAdapter needs. refreshAdapter passes this same instance three times when it builds the
 * adapter, so row clicks and row context menus come back to onItemClick and
 * onCreateItemContextMenu here.
 */
public class Audio337440 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener
{
    /**
     * Read only as the argument to LabelFormatter.getLabel, when a share message ends up with no
     * text of its own.
     */
    int currentIndex = -1;

    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, held only while the menu keeps it (needRefreshAction true). A null
     * value makes startRefreshSpin defer the spinner through progressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable. onCreateOptionsMenu keeps the refresh item only when
     * this is set, and the value is saved in the instance state bundle.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the options menu existed. onCreateOptionsMenu starts
     * the spinner once it finds the refresh item, and startRefreshSpin or stopRefreshSpin clears
     * the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the track arrays describe a playlist that the playlist manager must expand. It
     * decides between loading through the manager and building in place, and onRestart and onStop
     * check it.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshAdapter and the service connection play track 0 once, under the same
     * stopped-or-paused rule used for autoPlayTrack, and then clear it.
     */
    private boolean autoPlayPending;

    /**
     * Root view of the track info dialog (dialog id 2), inflated in onCreateDialog.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible. Its OK and cancel handlers clear
     * it, and onPrepareDialog skips filling the dialog when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is saved in the bundle so that a recreated
     * dialog can scroll back to the same place, and showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, set by showTrackInfo and saved in the bundle under
     * matching keys. An empty or null value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
     * to choose a fetch, and saved in the bundle. Its presence after recreation makes onCreate
     * load the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background info fetch that is running now. It is cancelled when the progress dialog is
     * cancelled and in onDestroy, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a track uri by isNewTrackInfo. A match stops a new metadata fetch for a live
     * stream and selects the other analytics label. Being volatile, a write from another thread
     * becomes visible to the UI thread.
     */
    volatile String lastBadHtml;

    private Playlist playlist;

    private static boolean firstLaunch = true;
    /**
     * Static helper shared by every instance of the activity. isHelperEnabled queries it with the
     * key "none".
     */
    private static ActivityHelper helperInstance = new ActivityHelper();

    /**
     * Live playback service, assigned in audioServiceConnection.onServiceConnected and cleared
     * only in onDestroy. Most control paths null-check it, because clicks can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cache service from cacheServiceConnection. onStop sets it back to null after unbinding, and
     * CacheUpdateTask and cacheFileExists do nothing useful while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set only once the cache connection reports connected, so onStart asks to bind whenever it is
     * false and onStop unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private CacheListener infoLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Control views are looked up lazily and cached. onStop drops seekBar and trackTitleView so
     * the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background color for the control bar, stored when applyToolbarColors receives a primary
     * color other than -1.
     */
    private int controlsBackgroundColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Player type, read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created with the activity, so posted runnables run on that thread. showTrackInfo and
     * onPrepareDialog use it to move results and error toasts onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no default display was returned.
     */
    private int rotation = -1;

    /**
     * Cancelled with interruption and cleared in onStop, so a pass that started while the screen
     * was visible cannot post a refresh to a stopped activity.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Brings the cache states of the playlist's tracks in line with
     * the cached files and the state of the playback service.
     */
    final class CacheUpdateTask extends AsyncTask<Object, String, Boolean>
    {
        /**
         * Must be assigned before execute(), because doInBackground dereferences it with no null
         * check.
         */
        Audio337440 activity;

        @Override
        protected final Boolean doInBackground(Object... args)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            // Without a loaded playlist or a bound cache service the pass does nothing and reports
            // false, so no redraw follows.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both settings are read once, so every track in one pass is judged against the
                // same values even if they change mid-pass.
                boolean cacheFilesEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueuedEnabled = CacheSettings.isAutoDownloadEnabled();
                // With the playback service bound, the pass also brings the playing, streaming and
                // paused marks in line with the service; the else branch only matches the cached
                // flags to the files on disk.
                if (activity.audioService != null) {
                    // When the service is playing some other playlist, the empty item stands in
                    // for the current track, so no playing state from that other list is copied
                    // onto this one.
                    boolean isPlaylistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled() is checked on each iteration, so the cancel(true) in onStop
                    // ends a long pass early. Null items are skipped.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        // Only uris for which the cache service reports a ready record are
                        // reconciled; the rest keep whatever state they had.
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A record marked cached loses its flag when caching is switched
                                // off or its file no longer exists. For example, with the file
                                // deleted by hand, setFlag(uri, false) runs and a redraw is
                                // requested.
                                if (!cacheFilesEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else {
                                // A record whose download finished but is not flagged becomes
                                // cached when caching is on and the file exists. Otherwise it
                                // falls back to NONE, so the row stops showing a download that
                                // cannot be used.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheFilesEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                            // Queued tracks are started only when auto-download is on, and live
                            // streams and non-downloadable items are never sent to download().
                            CacheItem.CacheState state = cacheItem.state;
                            if (downloadQueuedEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else {
                                // A PLAYING or STREAMING mark on a track that is not the current
                                // track of the playlist being played is left over from earlier
                                // playback, so it is reset to STOPPED.
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // The current track of this playlist then gets its mark from the service:
                        // STREAMING or PLAYING while playing, depending on isStreaming(), or
                        // PAUSED while paused. In any other state its mark is left as is.
                        if (isPlaylistPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached-flag rules above apply; no
                    // playing state is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isReady(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!cacheFilesEnabled || !activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    cacheChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheFilesEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The flag tells onPostExecute whether any record changed and the rows need rebinding.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged)
        {
            // A cancelled task skips the redraw. notifyDataSetChanged rebinds every visible row,
            // so all changed cache marks show at once.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * One toast reused by showToast; each call replaces its text rather than creating another
     * toast.
     */
    private Toast statusToast = null;
    /**
     * Used until applyThemeColors resolves the colors from the toolbar theme. accentColor marks
     * active controls and tintColor marks inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * Asks the shared static helper, with the key "none", whether the helper is enabled for this
     * activity.
     */
    @Override
    protected final boolean isHelperEnabled()
    {
        return helperInstance.isEnabled(
                this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // Class names come from a string array resource, so the list can change without code
        // changes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio337440_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        // Layout whose views onCreate and the setters below look up by id; it must contain
        // R.id.recycler, because onCreate uses that view without a null check.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        // The base class refreshes first, then the banner is loaded into contentAdLayout again.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337440_activity_title);

        // The control bar is a ViewStub filled with music_controls. With the inflated id set to
        // View.NO_ID, the inflated root keeps the id from its own layout, so later findViewById
        // calls for the control ids still work. If inflation yields no view, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields, because updatePlayPauseButtons swaps their visibility
        // later. The other buttons need only their click listener, so local lookups are enough.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view is required: setHasFixedSize and setLayoutManager are called without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Marks an activity recreated in the middle of a track info fetch; it forces a fresh
        // playlist load below.
        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState, or the restored values
        // stay null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is written back to the view right away, so the now-playing text
            // survives rotation before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track index requested by the launching intent; -1 means none. refreshAdapter or the
            // service connection consume it once the service is available.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded through it;
        // otherwise the playlist is built here from the resource arrays.
        if (!Audio337440_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337440_track_types, R.array.Audio337440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is showing or being fetched, otherwise one
                // day: 24 × 60 × 60 × 1000 = 86,400,000 ms. It is sent as MAX_AGE_MILLISECS with
                // the load request.
                final long max_age_ms;
                if (showingTrackInfo || gettingTrackInfo) {
                    max_age_ms = 0;
                }
                else {
                    max_age_ms = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(max_age_ms);
            }
            else {
                // Builds the playlist in place from the file, title, description and type arrays.
                // Shuffle and repeat come from the saved preferences, and the id is this class's
                // name, the same id that expandPlaylist gives its playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This folder must equal the one set in expandPlaylist.
                expander.path = "Audio337440/playlist_351960_214224_337440";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                           R.array.Audio337440_track_files,
                           R.array.Audio337440_track_titles,
                           R.array.Audio337440_track_descriptions,
                           R.array.Audio337440_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();

                // With the playlist ready, the adapter is attached or updated and any pending
                // auto-play is tried.
                refreshAdapter();
            }
        }
        else {
            // Playlist manager is either loading or expanding.

            if (savedInstanceState == null) {
                // Only on a fresh start are the flags computed again; after recreation the values
                // restored from the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337440_track_types, R.array.Audio337440_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While an expansion is running the refresh spinner is requested; if the menu does not
            // exist yet, the request waits in progressWhenReady.
            if (Audio337440_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * colorPrimary == -1 means take the accent color from the toolbar theme's foreground color;
     * any other value is used as the accent directly. tintColor starts equal to the accent and is
     * then replaced by the theme's inactive variant of it. Transport buttons and time texts use
     * the accent, while the shuffle and repeat indicators start with the tint, and
     * updateShuffleIcon and updateRepeatIcon switch an indicator to the accent when its mode is
     * active.
     */
    private void applyThemeColors(int colorPrimary)
    {
        if (colorPrimary == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context themed = ThemeUtils.getThemedContext(this, theme);
                int color = ThemeUtils.getForegroundColor(themed);
                accentColor = color;
            }
        }
        else {
            accentColor = colorPrimary;
        }
        tintColor = accentColor;

        // The inactive tint is derived from the accent even when the accent was passed in, so both
        // colors follow the same theme.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            int color = ThemeUtils.getInactiveColor(themed, accentColor);
            tintColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int colorPrimary, int colorAccent)
    {
        // A primary color of -1 leaves the control bar background unchanged; the accent color
        // always goes through applyThemeColors.
        if (colorPrimary != -1) {
            controlsBackgroundColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(colorAccent);
    }

    private static String getEventKey()
    {
        // Returns "audio_event", the lowercased type name followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read again on every start, so a player type changed on another screen takes effect when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind between the bindService call and onServiceConnected,
        // when serviceBound is still false. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already connected; cacheServiceBound turns
        // true only in onServiceConnected.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // sets the field back to null, so registrations stay paired across start and stop.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // The five playlist-manager outcomes for this screen's actions;
            // PlaylistManagerReceiver handles each of them.
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service connection has not delivered yet, audioService is still null and the
        // controls show the no-track state until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a new
        // expansion, and a SAVED status triggers a reload with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337440_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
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
    protected void onUserLeaveHint() {}

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position, player state and current track are written on every pause, so
        // refreshAdapter can scroll back after any return to the screen.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved through the manager unless it is already saving or expanding, so
        // two writes to the same file do not overlap.
        if (playlistExpandable) {
            if (!Audio337440_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // The cache pass is cancelled before the cache service is unbound, since the pass calls
        // into that service.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }
        // Clearing bindRequested together with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Dropping the cached views forces fresh lookups. A null trackTitleView also makes
        // updatePlaybackUi write the now-playing text again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    @Override
    protected void onDestroy()
    {
        // A fetch still running is cancelled before the activity goes away, so its result is not
        // shown through a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // Stopping the blinker ends its repeated toggling of currentTimeView.
        blinker.stop();
        super.onDestroy();
    }

    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the platform retains a non-configuration instance; onPause sets it back to
        // false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when non-null, so the null check in onCreate detects whether
        // a fetch was in progress.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds an empty playlist carrying this screen's folder path, modes and id, and hands it to
     * the playlist manager before starting the EXPAND action with the resource ids and file name.
     * The manager reports back through PLAYLIST_EXPANDED or ERROR, and SAVE_AFTER_EXPANDING asks
     * it to write the result to the same file loadPlaylist reads.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio337440_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337440/playlist_351960_214224_337440";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337440_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337440_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337440_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337440_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337440_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337440_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh item spins until PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        startRefreshSpin();
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist on later calls. It then
     * scrolls to the position stored by savePlaylistState and tries any pending auto-play.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio337440));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // "listIndex" comes from per-activity preferences; it defaults to 0 when nothing was saved
        // yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and the service; without the service the request stays
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            int i;
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playback of this list. For example, AutoPlayTrack =
            // 3 while the service is paused on this same playlist plays nothing. Either way, the
            // request is consumed.
            if (autoPlayTrack >= 0) {
                i = autoPlayTrack;
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(i);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                i = 0;
                boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                    playTrack(i);
                }
            }
            else {
                // With no auto-play request the method returns here, leaving autoPlayPending as it
                // was.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)  {
            return;
        }
        playTrack(position);
        getEventKey();
        getString(R.string.Audio337440_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337440");
    }

    /**
     * Makes the track current in the playlist, hands the playlist to the service with start
     * position 0 and auto-play off, and then sends the PLAY action with the track index.
     * startService keeps the service running beyond the binding. If the service is not bound yet,
     * it binds with the same intent; otherwise it refreshes the controls at once.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The index is set even when no adapter item or service exists, so the list still
            // shows the selection.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so the index must be within the adapter's
        // range; otherwise nothing is sent to the service.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Clearing the cached view makes updatePlaybackUi write the new track's title.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // A named preference file, unlike getPreferences, which is private to one activity; any
        // activity that opens this name reads the same shuffle and repeat settings.
        SharedPreferences prefs = getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator, and then
     * persists it with commit(), which writes synchronously before returning. A toast appears only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        updateRepeatIcon(repeat_mode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist gets the same
     * mode, and it is reshuffled only when there is no local playlist or hasSameOrder reports that
     * the two orders differ. The mode is then persisted like the repeat mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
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
                boolean tempShuffle = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (tempShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAppPrefs();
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
     * The stored name wins, defaulting to OFF. valueOf throws IllegalArgumentException for a
     * stored name that is not a constant. The playlist, then the service, then OFF are consulted
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat_mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            repeat_mode = Playlist.RepeatMode.valueOf(
                                        prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeat_mode == null) {
            if (playlist != null) {
                repeat_mode = playlist.repeatMode;
            } else if (audioService != null) {
                repeat_mode = audioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /**
     * Same lookup as getRepeatMode under the key "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only on devices with
     * telephony), 2 notification sound, 3 alarm sound and 4 share, each gated by its enable flag.
     * An invalid position adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (!(playlist != null && playlist.isValidIndex(position))) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6,
                    position,
                    0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * an empty list, and that is stored as 0. Player state and current track are stored only when
     * a playlist exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager == null) {
            return;
        }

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
                    editor.putString("playerState",
                            playlist.playerState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed (progressWhenReady) starts now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked submenu entries mirror the stored modes every time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks "on", and any unlisted repeat mode checks
        // "off".
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int menuId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleModeSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int menuId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    default: {
                        menuId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                }
                MenuItem menuItem = repeatModeSubMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            // No current-track navigation happens here; the item only shows a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved before the expansion replaces the playlist, so
            // refreshAdapter can restore it afterwards.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio337440_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337440");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            }
                // The shuffle entries leave handled false after applying the mode, so the base
                // class also receives the selection.
                case R.id.shuffle_mode_off: {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                    break;
                }
                case R.id.shuffle_mode_on: {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                    break;
                }
                // Repeat entries take effect only when a playlist exists; otherwise the selection
                // passes to the base class.
                case R.id.repeat_mode_all: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    } else {
                        handled = false;
                    }
                    break;
                }
                case R.id.repeat_mode_off: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    } else {
                        handled = false;
                    }
                    break;
                }
                case R.id.repeat_mode_single: {
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    } else {
                        handled = false;
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // The message prefers the service's now-playing text, unless it equals the
                // no-track text, and appends the uri of a remote track. For example, text "Song"
                // with remote uri U gives listening_to("Song") followed by " U". Without a service
                // track it uses the playlist's current item, and with no text at all it falls back
                // to a label.
                case R.id.share: {
                    String msg = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getNowPlayingText();
                        if (title != null) {
                            if (title.length() > 0) {
                                if (!title.equals(getString(R.string.no_track))) {
                                    msg = getString(R.string.listening_to, title);
                                }
                            }
                        }
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null && track.isRemote()) {
                            if (msg.length() > 0) {
                                msg += " ";
                            }
                            msg += track.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = getNowPlayingText(playlist.getCurrentItem());
                    }
                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(intent);
                    break;
                }
                default: {
                    handled = false;
                }
            }
            // Unhandled items, and the shuffle entries, go on to the base class.
            return handled || super.onOptionsItemSelected(item);
        }

    /**
     * True only when the service is playing a playlist that matches this one. UI updates and the
     * receivers check it, so playback started on another screen does not drive these controls.
     */
    private boolean isPlayingPlaylist()
    {
        boolean isPlaylistPlaying = false;
        if (audioService != null && playlist != null) {
            isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
        }
        return isPlaylistPlaying;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the row position set in onCreateItemContextMenu; -1 means the item did
        // not come from that menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int menuId = item.getGroupId();
        switch (menuId) {
            // Track info: the item is stored before showDialog(3), because onPrepareDialog reads
            // pendingItem to start the fetch.
            case 6: {
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Sound actions first need WRITE_SETTINGS (granted automatically before Android M).
            // Once granted, the flow moves on to the storage permission; otherwise the settings
            // screen is offered first and onActivityResult resumes the flow.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the text for the selected row rather than for the playing track, with the
            // same label fallback as the options menu.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String msg = getNowPlayingText(shareItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Download, then play: a PLAY intent for the track is wrapped in a PendingIntent that
            // the cache service fires after the download. It carries the playlist id, the manager
            // prefix, the title and a second PendingIntent that starts the manager's load of the
            // playlist file. Each PendingIntent gets a fresh request code from IdGenerator; with
            // flags 0, an intent equal to an existing one under the same code would return the
            // existing PendingIntent with its old extras.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String trackTitle = downloadItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlistCopy != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlistCopy.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337440_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", trackTitle);
                        }
                        Intent loadPlaylistIntent = Audio337440_PlaylistManager.createLoadIntent(this, "Audio337440_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // With the cache service bound the download is queued directly; otherwise
                        // a DOWNLOAD intent carries the same PendingIntent and the auto-play flag.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(downloadItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);  // true == auto-play after downloading
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventKey();
                            getString(R.string.Audio337440_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337440");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same item checks apply, and nothing is played after the download.
            case 12: {
                // Download only
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);	// false == don't auto-play after downloading
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; with it unbound this entry does nothing.
            case 13: {
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected row, exactly as a row click does.
            case 14: {
                playTrack(position);
                getEventKey();
                getString(R.string.Audio337440_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337440");
                break;
            }
            case 15: {
                playTrack(position);
                getEventKey();
                getString(R.string.Audio337440_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337440");
                break;
            }
            // Pause and stop (group 17) act only when the row is the current track of the playlist
            // being played; for any other row nothing is sent.
            case 16: {
                // Pause the track if it is the one being played.
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    boolean isTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (isPlaylistPlaying && isTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                // Stop the track if it is the one being played.
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    boolean isTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (isPlaylistPlaying && isTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            }
            // For the current track, the service seeks to 0 and the stored progress is reset. For
            // any other row only the stored progress is reset, which needs the cache service. The
            // list is redrawn only when something changed.
            case 18: {
                // Reset the playback position of the track.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isPlaylistPlaying = playlist.matches(audioService.getPlaylist());
                    boolean isTrackPlaying = isPlaylistPlaying && playlist.isCurrentIndex(position);
                    if (isPlaylistPlaying && isTrackPlaying) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            handled = true;
                        }
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound.
            case 19: {
                // Remove from cache
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports the event as consumed; unknown groups already returned
        // the base result.
        return true;
    }

    /**
     * The action code and row position are kept in fields, because onRequestPermissionsResult
     * receives only the request code. The request code is the action code (1 to 3), so the result
     * maps back to the ringtone, notification or alarm type. If the permission is already granted,
     * the sound is set at once and the fields go back to -1.
     */
    private void requestStoragePermission(int permissionRequestCode, int item)
    {
        this.permissionRequestCode = permissionRequestCode;
        permissionItemIndex = item;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, a confirm dialog explains the
            // request first; OK requests the permission, and cancel or dismissal clears the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio337440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio337440.this.permissionRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audio337440.this.permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio337440.this.permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        }
        else {
            switch (permissionRequestCode) {
                case 1: {
                    setMediaSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setMediaSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setMediaSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the button id it
     * receives.
     */
    private void showConfirmDialog(String message,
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
     * -1 in either field means no sound action is waiting for a permission.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Request codes 1 to 3 match the action codes from requestStoragePermission. A denial or
        // an empty result sets nothing, and every result clears the waiting action afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Stores the waiting action, then offers the system write-settings screen for this package. It
     * is started with request code 50, which onActivityResult checks.
     */
    private void requestSettingsPermission(
            int permissionRequestCode, int contextMenuItemIndex) {
        this.permissionRequestCode = permissionRequestCode;
        permissionItemIndex = contextMenuItemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                Audio337440.this.permissionRequestCode = -1;
                                Audio337440.this.permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio337440.this.permissionRequestCode = -1;
                        Audio337440.this.permissionItemIndex = -1;
                    }
                });

    }

    private boolean canWriteSettings()
    {
        boolean canWrite;
        // Before Android M, WRITE_SETTINGS is granted at install time, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * May be called off the UI thread: it clears the fetch fields at once and posts the dialog
     * work to the handler. Stream metadata, when present, adds the song title after two line
     * separators; for example, title "A" and song "B" give "A", an empty line, then "B". It also
     * builds the status, listener, peak, max and bitrate lines. Artist, album and year are
     * blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing rather than dismissing the progress dialog makes it be created fresh
                // the next time it is shown.
                removeDialog(3);

                if (metadata != null && metadata != StreamMetadata.empty()) {
                    String nl = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + metadata.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = getString(metadata.status !=
                            0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl + getString(R.string
                            .metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + nl + getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + nl + getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                String origHtml = item.uri;
                // Only the analytics label depends on whether the uri equals lastBadHtml.
                if (isNewTrackInfo(origHtml)) {
                    Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                } else {
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            }
        });
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml; any other uri counts as new.
     */
    private boolean isNewTrackInfo(String origHtml)
    {
        boolean isNew = false;
        if (origHtml != null) {
            if (!origHtml.equals(lastBadHtml)) {
                isNew = true;
            }
        }
        return isNew;
    }


    /**
     * Dialog 2 is the track info view, inflated on each creation and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. OK and cancel clear showingTrackInfo, so a
     * recreated activity does not show it again. Dialog 3 is an indeterminate progress dialog;
     * cancelling it cancels the fetch and removes the dialog, so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel (DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                d = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }
        return d;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the sections from the
     * trackInfo fields; for dialog 3 it starts the fetch that matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 2: {
                if (!showingTrackInfo) {
                    break;
                }
                // Each section (artist, album, year, status block, description) hides its heading,
                // divider and text together when its value is null or empty, and shows all three
                // otherwise.
                View trackInfoLayout = trackInfoView;
                if (trackInfoLayout != null) {
                    TextView titleText = (TextView) trackInfoLayout.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoLayout.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoLayout.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoLayout.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View albumHeading = trackInfoLayout.findViewById(R.id.album_heading);
                    View albumLine = trackInfoLayout.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoLayout.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View yearHeading = trackInfoLayout.findViewById(R.id.year_heading);
                    View yearLine = trackInfoLayout.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoLayout.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View shoutcastHeading = trackInfoLayout.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoLayout.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoLayout.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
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
                    }

                    View descriptionHeading = trackInfoLayout.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoLayout.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoLayout.findViewById(R.id.description_text);
                    if (trackInfoDescription == null ||
                            trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post to the scroll view so that it
                            // runs after layout; it is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoLayout.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                if (item == null) {
                    // Removal is posted so it runs after this preparation returns; a toast says that no
                    // info could be had.
                    if (handler != null) {
                        handler.post(new Audio337440InfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // A live stream gets a metadata fetch only when its uri is new. Otherwise the info
                // shows at once with empty metadata and no progress wait.
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(
                                new Audio337440MetadataTaskCallback(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    MetadataListener listener = new Audio337440MetadataListener(this, item);
                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when there is one; folder "audio" and uri "t1.mp3" open
                    // "audio/t1.mp3". A missing asset clears the fetch fields and posts the error
                    // runnable.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String assetName = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetName = audioFolder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio337440AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other track has its info fetched from its uri by a RemoteFetchTask.
                        RemoteFetchTask task = new RemoteFetchTask(listener);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Returning from the write-settings screen: if the permission is now granted and an
            // action is waiting, the flow goes on to the storage permission; otherwise the waiting
            // action is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1
                            && permissionItemIndex != -1) {
                        requestStoragePermission(permissionRequestCode,
                                permissionItemIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionItemIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * False without the cache service or with a null or empty name; otherwise the service maps the
     * name to a path and the file system is checked.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * When the service still holds the old playlist's counterpart, the new playlist replaces it
     * unchanged except for the player state. When the service's list matches the new playlist
     * instead, its selection is carried over: the service's current index is kept if it still
     * points at the current item, and otherwise the new playlist is searched by item, then by uri.
     * A service list that matches neither playlist is left alone and the method returns.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // For example, if the service's index is 4 but its current item now sits at 6 in
                // the new playlist, indexOf finds 6, and setCurrentIndex(6) runs only because 6 is
                // a valid index.
                int selectedTrack = servicePlaylist.getCurrentIndex();
                if (selectedTrack == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(selectedTrack), audioService.getCurrentItem())) {
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null) {
                        selectedTrack = newPlaylist.indexOf(trackItem);
                        if (selectedTrack == -1) {
                            selectedTrack = newPlaylist.indexOfUri(trackItem.uri);
                        }
                    } else {
                        selectedTrack = -1;
                    }
                }
                if (newPlaylist.isValidIndex(selectedTrack)) {
                    newPlaylist.setCurrentIndex(selectedTrack);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        // The new playlist goes to the service even when the service had none, with playback
        // starting from 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void updatePlaybackUi()
    {
        // Looked up again on each call, because onStop sets the cached seek bar to null; without a
        // seek bar nothing is updated.
        seekBar  = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The seek bar's range is the track duration as reported by the service, so
                // progress values and seeks use the same units as getPosition and seekTo.
                int totalTime = audioService.getDuration();
                seekBar.setMax(totalTime);

                // The title is written from the service only when the view was not cached, no
                // title is known or the title is the no-track text, so a title set by a broadcast
                // is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                String currentPositionString;
                // A position of -1 from the service is shown as 0 with the "0:00" label; the same
                // placeholder covers an unknown duration.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    currentPositionString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    currentPositionString = "0:00";
                }
                setCurrentTime(currentPositionString);

                String totalTimeString;
                if (totalTime != -1) {
                    totalTimeString = TimeFormatter.format(totalTime);
                } else {
                    totalTimeString = "0:00";
                }
                setTotalTime(totalTimeString);

                // While playing, progressUpdater is scheduled to refresh the position one second
                // later.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Changes made by code, such as setProgress from the updater, are ignored;
                    // only user drags seek, and only while this playlist is the one playing.
                    if (!fromUser || audioService == null) {

                        // We're not interested in programmatically generated changes to
                        // the progress bar's position.

                        return;
                    }
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
        else {
            // When the service is absent or playing another playlist, the controls go to the
            // no-track state, blinking stops and all rows are redrawn to drop stale playing marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, giving the max age allowed. The
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and on NOT_LOADED the receiver
     * starts an expansion.
     */
    private void loadPlaylist(long max_age_millisecs)
    {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.action.LOAD", null, this, Audio337440_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337440_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts it; the PLAYLIST_SAVED
     * broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.action.SAVE",
                null,
                this,
                Audio337440_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337440_playlist.json");
        Audio337440_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Every broadcast is ignored unless this playlist is the one being played, so another screen's
     * playback leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // a null or unknown name.
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Playing does a full refresh, which also reschedules progressUpdater, and
                    // shows the pause button. Paused shows play and starts blinking the time.
                    // Preparing shows the title and the pause button early and resets the
                    // position. Stopped resets the position and clears the title unless it already
                    // reads no-track.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress( 0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change all rows are redrawn so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text. A non-empty one is blanked
                // when the service is stopped and the title is not the no-track text, which
                // matches the blank title set on Stopped.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The local variable named playlist shadows the field, so the field is reached through
     * Audio337440.this.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: false when the service
                // is absent or holds a playlist that does not match; true when the service holds a
                // matching playlist or none.
                boolean isPlaylistPlaying = true;
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    isPlaylistPlaying = false;
                }
                // The stored modes are read before the swap and applied to the loaded playlist, so
                // preferences win over the modes stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio337440_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio337440.this.playlist = playlist;
                    (Audio337440.this).playlist.repeatMode = repeatMode;
                    (Audio337440.this).playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio337440.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager, and the service
                    // gets it if it was playing the old one; the controls are refreshed and blink
                    // again when the service is paused.
                    savePlaylist();
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio337440.this.playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be used, so the playlist is built again by expansion.
                expandPlaylist();
            }
            else if ("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here (the manager
                // saves after expanding) and the controls are not refreshed. The spinner stops
                // even when no playlist arrived.
                boolean isPlaylistPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    isPlaylistPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio337440_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    (Audio337440.this).playlist = playlist;
                    (Audio337440.this).playlist.repeatMode = repeatMode;
                    (Audio337440.this).playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio337440.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaylistPlaying) {
                        audioService.setPlaylist(Audio337440.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpin();
            }
            else {
                if ("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
                // Of the error statuses only ERROR_EXPANDING has an effect: it stops the refresh
                // spinner. A null status extra is ignored, and valueOf throws for an unknown
                // status name.
                if ("com.dalvitix.dev22.hindiaudiobible.Audio337440.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_LOADING: {
                                return;
                            }
                            case ERROR_SAVING: {
                                return;
                            }
                            case ERROR_EXPANDING: {
                                stopRefreshSpin();
                                return;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The pause button shows only when playing is true and this playlist is the one being played;
     * otherwise the play button shows. Exactly one of the two is visible whenever both are found.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean mediaButtons;
        if (playing && isPlayingPlaylist()) {
            mediaButtons = true;
        }
        else {
            mediaButtons = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (mediaButtons) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (mediaButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with the accent color; SEQUENTIAL and any other mode restore the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ALL_TRACKS and OFF share the plain repeat icon and
     * differ only by color: accent when active, inactive tint when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String msg)
    {
        // Null or empty messages show nothing; otherwise the one reused toast gets the new text
        // and is shown.
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use and cached; if a view is missing the text is
     * dropped.
     */
    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so it is still saved in the bundle
        // and compared by updatePlaybackUi.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking()
    {
        // Starts the repeated toggling of the current-time view's visibility.
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stopping also forces the time view visible, so blinking never leaves it hidden. Nothing
        // happens until the time view has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the refresh item's view with a progress layout. If the menu is not built yet, the
     * request is kept in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshSpin()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpin()
    {
        // Restores the normal refresh icon and drops any deferred spin request.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * The view id is tested against each control in turn; an id matching none does nothing.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id != R.id.play) {
            if (id != R.id.pause) {
                if (id != R.id.stop) {
                    if (id != R.id.prev) {
                        if (id != R.id.next) {
                            if (id != R.id.indicator_shuffle) {
                                if (id == R.id.indicator_repeat) {
                                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a
                                    // toast naming the new mode.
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
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            } else {
                                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for
                                // the new state.
                                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                } else {
                                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                }
                            }
                        } else {
                            // Next and previous go through the service only when this playlist is
                            // playing. Otherwise they move the local selection and redraw the
                            // list, or show an error when there is no playlist.
                            if (isPlayingPlaylist()) {
                                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                            }
                            else if (playlist != null) {
                                playlist.next(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (isPlayingPlaylist()) {
                            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        }
                        else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Stop and pause send their actions to the service whatever playlist it holds.
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            } else {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
        } else {
            // Play hands this playlist to the service and starts the playlist's current index, or
            // index 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = 0;
                if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                }
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventKey();
                getString(R.string.Audio337440_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337440");
            }
        }
    }

    private String getMediaTypeName(int mediaType)
    {
        String mediaTypeName;
        // Only the ringtone, notification and alarm types have names; any other type throws
        // IllegalArgumentException.
        switch (mediaType) {
            case RingtoneManager.TYPE_RINGTONE: {
                mediaTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                mediaTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }
        return mediaTypeName;
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * ringtones are refused without telephony. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the sound type, and its outcome is broadcast with the actions
     * SetRingtoneReceiver listens for.
     */
    private void setMediaSound(int index, int mediaType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem sourceItem = null;
                if (playlist.isValidIndex(index)) {
                    sourceItem = playlist.getItem(index);
                }
                if (sourceItem != null) {
                    if (sourceItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getMediaTypeName(mediaType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", sourceItem);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(mediaType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are present, comma separated; for
     * example, title "T" with album "B" and year "Y" gives "T (B, Y)". Remote items get a space
     * and their uri appended, an item without a title uses its uri, and the result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                msg = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The service is reached through the binder's reference, then the controls are refreshed and
     * blink if paused on this playlist. A service with no playlist, or an empty one, receives this
     * playlist. A service holding a matching playlist has its instance adopted here, so the
     * activity and the service share one object. Pending auto-play then runs under the same
     * stopped-or-paused rule as refreshAdapter.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) (((ServiceBinder) service)).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        // Replace playlist with one from service.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = !playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The shared cache file is selected first, then this screen's own cache file is merged in.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) service)).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337440_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            infoLoader = null;
        }
    };

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindRequested is
     * true from the bind request until onStop.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context and options menus; with these values the sound entries are
     * never added and sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text written to the title, kept for comparisons and for the saved state.
     */
    private String statusText;
    private boolean blinkVisible = false;

    /**
     * Track index to auto-play once the service is available; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current-time view between visible and invisible; the first tick after
     * creation hides it, because blinkVisible starts false.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Refreshes the seek bar and time label from the service and reschedules itself every 1000 ms
     * while the service is playing. It ends on its own when playback stops, or when onStop has set
     * seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService == null) {
                    return;
                }
                if (seekBar != null) {
                    int timeElapsed = audioService.getPosition();
                    String timeText;
                    if (timeElapsed == -1) {
                        timeText = "0:00";
                    } else {
                        timeText = TimeFormatter.format(timeElapsed);
                    }
                    seekBar.setProgress(timeElapsed);
                    setCurrentTime(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
}
