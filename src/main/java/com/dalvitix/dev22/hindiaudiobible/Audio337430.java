/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls. It drives playback through a bound AudioService and reads download state through a
 * bound AudioCacheService. The playlist is either built at once from resource arrays or, when
 * expandable, loaded and expanded by the Audio337430_PlaylistManager service, which hands the
 * result back through local broadcasts. Both service bindings and all three broadcast receivers
 * are set up in onStart and torn down in onStop, so the screen reacts to service events only while
 * it is started. Shuffle and repeat modes are kept in shared preferences and pushed to both the
 * local playlist and the service's playlist. A per-track context menu offers track info, sharing
 * and setting a track as ringtone, notification or alarm sound, each behind its own permission
 * flow.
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
 * Acts as its own click listener for the player controls and as the PlaylistAdapter's item-click
 * and context-menu listener, so list rows report taps and long presses straight back to this
 * activity.
 */
public class Audio337430 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean initialized = true;
    /**
     * Static, so a single helper is shared by every instance of this activity; isHelperEnabled
     * asks it with the key "none".
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last toolbar foreground colour passed to applyToolbarColors; it is used as the background of
     * the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last passed to setTrackTitle, kept even when the title view is missing.
     * It is saved in the instance state and compared with the no_track string to decide whether a
     * new title may replace the current one.
     */
    private String statusText;

    private AudioService audioService;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private MenuItem refreshMenuItem;

    private AudioServiceReceiver audioServiceReceiver;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found and this flag is still true.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate makes it true only for expandable
     * playlists, and it survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * True when the track resource arrays describe a playlist that has to be expanded by the
     * playlist manager rather than built directly; onRestart and onStop act only when it is set.
     */
    private boolean playlistExpandable;

    /**
     * When true and a playlist and a bound service both exist, playback of track 0 is started; it
     * is cleared as soon as that attempt is made.
     */
    private boolean autoPlayPending;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Exactly one of these two buttons is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected; a disabled entry
     * is neither added to the menu nor acted on if selected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /*
     * Private subclasses
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because matches must be tested
                // against the list currently shown. It is true when the service has no playlist at
                // all or plays the one on screen, which is when the service should follow the
                // newly loaded list.
                boolean inService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read first so the loaded playlist takes the user's stored shuffle
                // and repeat settings instead of whatever the saved file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands over its result through a static holder; a null result leaves
                // the current playlist and views untouched.
                Playlist newPlaylist = Audio337430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's index and player state into the new list when the
                    // service plays the same list, then gives the new list to the service.
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back after a load; the expanded branch below skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (inService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A paused track of this list makes the elapsed time blink again, since the
                    // new list replaced the one the blink was started for.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was available, so the playlist is rebuilt from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for PLAYLIST_LOADED, minus the save and the player refresh; the
                // refresh spinner is stopped even when the manager returned no playlist.
                boolean inService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio337430_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (inService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
                // has an effect here: it stops the spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusString != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both results are received but need no handling here
            if (!"com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playback broadcasts from AudioService and mirrors them into the seek bar, times,
     * title, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // playback of another list never changes this screen.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant name, so valueOf turns it back into a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // A track is being prepared: the title comes from the service, the pause
                    // button shows, and bar and elapsed time restart at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // seekBar is cleared in onStop, so it may need looking up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeDisplay();
                        // Clears the title on stop, except when it already shows the no_track
                        // placeholder, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads duration and position and restarts the
                        // one-second progress updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        showTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the blink timer toggles the elapsed-time view on and off;
                        // showTimeDisplay stops it on the next Preparing, Stopped or Playing
                        // state.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing, paused or stopped
                // marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units the seek bar's maximum was set in from
                    // getDuration, so it can be shown directly; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real text arriving while the
                // service is stopped and the title is not the placeholder blanks the title,
                // matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when the service plays this playlist, writes the player's state into the current track's
     * cache status. It returns whether any record changed so onPostExecute can redraw the list
     * only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean refreshUi = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if (playlist == null || audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService cacheService = audioCacheService;
                }
            } else {
                // With caching turned off tmpExists is always false below, so every cached or
                // downloaded record is cleared back.
                boolean persistCacheItems = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                // Without the audio service there is no player state to copy, so only the file
                // checks run.
                if (audioService == null) {
                    // Without the audio service only the cached files are checked
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked before each track so cancel(true) from onStop ends the loop
                        // early; the partial result then is discarded by onPostExecute.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        // Tracks the cache service has no ready record for are skipped.
                        if (audioCacheService.isReady(fromUri)) {
                            CacheItem cacheItem = audioCacheService.getItem(fromUri);
                            // A record marked cached whose file is gone is unmarked. For example a
                            // cached item with fileName "a.mp3" and no such file under getFilePath
                            // gets setFlag(uri, false), and the list is redrawn.
                            if (cacheItem.cached) {
                                boolean tmpExists = persistCacheItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!tmpExists) {
                                    audioCacheService.setFlag(fromUri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean tmpExists = persistCacheItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (tmpExists) {
                                    audioCacheService.setFlag(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshUi = true;
                            }
                        }
                    }
                } else {
                    // Also mirror the player state of the current track into the cache
                    boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                    // With auto-download on, tracks waiting in QUEUED are started below.
                    boolean forceDownload = autoCache;
                    // When the service plays another list an empty item stands in for the current
                    // track; needsPlayerUpdate is false for every track in that case anyway,
                    // because playingPlaylist is false.
                    AudioItem audioItem = (playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrentItem = item.isSameAs(audioItem);
                        // Only the service's current track of this same playlist takes its status
                        // from the player.
                        boolean needsPlayerUpdate = playingPlaylist && isCurrentItem;
                        CacheItem cacheItem;
                        boolean tmpExists;
                        if (audioCacheService.isReady(fromUri)) {
                            cacheItem = audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                tmpExists = persistCacheItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!tmpExists) {
                                    audioCacheService.setFlag(fromUri, false);
                                    refreshUi = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                tmpExists = persistCacheItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (tmpExists) {
                                    audioCacheService.setFlag(fromUri, true);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                refreshUi = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued tracks are downloaded only when they are downloadable and not
                            // live streams.
                            if (forceDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!needsPlayerUpdate) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshUi = true;
                                }
                            }
                        }
                        // The current track is marked STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped player leaves its status as it is.
                        if (needsPlayerUpdate) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                refreshUi = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                refreshUi = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(refreshUi);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a pass that changed nothing leaves the list alone; otherwise the
            // whole adapter is redrawn.
            boolean uiChanged = result.booleanValue();
            if (!isCancelled() && uiChanged && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Parent overrides
     */

    @Override
    public final String[] getActivityClasses() {
        // The activity class names come from the activity_000_classes string array rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337430_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /*
     * Activity overrides
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337430_activity_title);
        // The controls are inflated from the music_controls layout; passing -1 (View.NO_ID) as the
        // inflated id lets the inflated root keep the id from its own layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up once and kept; the null checks let a layout leave out any control
        // without crashing.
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
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list view is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // On recreation the track-info dialog state is restored; a saved pending item means a
        // track-info fetch was under way, which counts as getting track info.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastInvalidInfoUrl = savedInstanceState.getString(STATE_LAST_BAD7_WEBPAGE);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is put back at once, before any service is bound.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner and refresh flags are restored from the bundle.
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra names the track to start once playlist and service are both
            // ready; -1 means none.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Chooses how the playlist is obtained when the manager is not already loading or
        // expanding one.
        if (!Audio337430_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337430_track_types, R.array.Audio337430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info on screen or on its way the saved list may be up to 1000 ×
                // 3600 × 24 = 86,400,000 ms old; otherwise 0 is passed as the maximum age.
                long expansionThreshold = (!showingTrackInfo && !gettingTrackInfo ? 1000L * 3600L * 24L : 0L);
                loadPlaylist(expansionThreshold);
            } else {
                // A non-expandable list is built here at once from the resource arrays, with no
                // manager round trip and no refresh item in the menu.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337430/playlist_351960_214224_337430";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio337430_track_files,
                        R.array.Audio337430_track_titles,
                        R.array.Audio337430_track_descriptions,
                        R.array.Audio337430_track_types);
                tracksExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337430_track_types, R.array.Audio337430_track_files);
            needRefreshAction = playlistExpandable;
            if (Audio337430_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else if (Audio337430_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColors take the accent from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the player controls. A colour of -1 means the accent is taken from the foreground of
     * the toolbar theme; any other value is used as the accent. The inactive colour starts equal
     * to the accent and is derived from it when a toolbar theme exists. Shuffle and repeat start
     * inactive; updateShuffleIcon and updateRepeatIcon switch them to the accent for active modes.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }
        inactiveColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A toolbar foreground of -1 leaves the controls background unchanged, while the action colour
     * is passed on as is, so -1 there also means the theme colour.
     */
    @Override
    protected final void applyToolbarColors(int toolbarFg, int actionFg) {
        if (toolbarFg != -1) {
            toolbarColor = toolbarFg;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(actionFg);
    }

    /**
     * Shared file that holds the shuffle and repeat modes; the list scroll position and player
     * state go to the activity's own getPreferences store instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bindService while a bind is still pending. audioService is
        // only set later in onServiceConnected, so code that runs before that sees the previous
        // reference or null.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound only becomes true in the connection callback, so this binds on every start
        // until that callback has run.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered once per start; onStop unregisters and nulls them,
        // so the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a connected service this shows the stopped, no-track state; onServiceConnected
        // calls it again once the service is there.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
        // expansion, a SAVED status reloads the saved list if it is at most 24 hours old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337430_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMs = 24L * 3600L * 1000L;
                loadPlaylist(maxAgeMs);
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

        // Runs on every pause so the scroll position and current track are stored even if the
        // process is killed afterwards.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expanding manager saves on its own, so a save is sent only when it is neither saving
        // nor expanding.
        boolean needSave = playlistExpandable && !Audio337430_PlaylistManager.isSavingOrExpanding(this);
        if (needSave) {
            savePlaylist();
        }

        // The sync task reads audioCacheService, which is set to null a few lines below, so the
        // task is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // Android does not call onServiceDisconnected for an unbind, so both flags are reset here.
        // audioService itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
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
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These view references are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner while stopped; a manager result that arrives later finds no receiver
        // registered.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // An unfinished track-info fetch is cancelled so its result is not delivered to a
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item whose info is being fetched is saved so onCreate can mark the fetch as still
        // under way.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD7_WEBPAGE, lastInvalidInfoUrl);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the open dialog at save time, so the description reopens
        // at the same place after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a changed key only loses that value
     * on the next restore.
     */
    public static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    public static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    public static final String STATE_LAST_BAD7_WEBPAGE = "LastBad7Html";
    public static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    public static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    public static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    public static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    public static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    public static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    public static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    public static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    public static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    public static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    public static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager is
     * first given a playlist built by an expander with no tracks added, carrying this activity's
     * id, path, load policy and current modes. The result arrives as PLAYLIST_EXPANDED and is
     * saved to the JSON file because SAVE_AFTER_EXPANDING is true. The spinner started at the end
     * is stopped by PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337430_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337430/playlist_351960_214224_337430";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337430_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337430_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337430_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337430_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337430_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337430_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and starts any pending autoplay. The adapter is created once,
     * with this activity as all three listeners, and later only receives the new playlist. The
     * scroll position stored by savePlaybackState is restored each time.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337430));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    // Autoplay needs a bound service and starts only when the service is stopped,
                    // or paused on another list, so it never interrupts playback. The index is
                    // cleared after the first attempt, so a requested track is tried at most once.
                    if (autoPlayTrackIndex >= 0) {
                        boolean inService = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
                            playTrack(autoPlayTrackIndex);
                        }
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean inService = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /*
     * Implement View.OnClickListener
     */

    @Override
    public void onClick(View v) {
        // Routes the control buttons. Play and pause need a bound service and do nothing without
        // one.
        if (v == null) {
            return;
        }

        int view = v.getId();
        if (view == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventKey();
                getString(R.string.Audio337430_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337430");
            }
        } else if (view == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (view == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (view == R.id.prev) {
            // When the service plays this list, previous and next are sent to it; otherwise only
            // the local selection moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (view == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (view == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /*
     * Implement PlaylistAdapter.ItemClickListener
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getString(R.string.Audio337430_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337430");
    }

    /**
     * Starts playing the track at position. The local index moves first, and playback starts only
     * when the adapter has an item there and a service reference exists. Without a bound
     * connection the play intent doubles as the bind intent, and onServiceConnected then refreshes
     * the player; with one, the player views are refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem clickItem = (adapter != null ? ((PlaylistAdapter)adapter).getItem(position) : null);
        if (clickItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // Auto-play is turned off on the service before the play intent is sent.
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                startService(i);

                // Look the title view up again on the next update
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the local playlist, the icon and
     * the preferences, committed synchronously so getRepeatMode reads it back at once. A null or
     * empty message, as the menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * preferences. Choosing SHUFFLE reshuffles the local list each time, even if shuffle was
     * already on. Choosing SEQUENTIAL only sets the mode; no reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            boolean newShuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            if (newShuffle) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            boolean newShuffle = mode == Playlist.ShuffleMode.SHUFFLE;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from the local list's.
            boolean curSame = (playlist != null ? servicePlaylist.hasSameOrder(playlist) : false);
            if (newShuffle && !curSame) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The stored preference wins and defaults to OFF; the fallback chain below runs only when
     * getPrefs returns null. A stored name that is no longer an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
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
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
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

    /*
     * Internal methods and async tasks
     */

    volatile String lastInvalidInfoUrl;
    /**
     * Cancelled in onStop together with the cache unbinding.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The running track-info fetch, if any; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask loadTask;
    /**
     * Passed to LabelFormatter.getLabel as the fallback label when no share text could be built.
     */
    int currentIndex = -1;
    private CacheListener pendingLoader;
    /**
     * Track whose info dialog is being prepared; set by the context menu and consumed by
     * onPrepareDialog.
     */
    AudioItem pendingItem;
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * True while the track-info dialog is showing; OK and cancel clear it, and it survives
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * False whenever the service is not connected or there is no playlist, so callers can use
     * audioService after a true result.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the caller says the service is playing and it plays
        // this list; otherwise the play button shows.
        boolean playerIsPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the accent tint; SEQUENTIAL and
     * any other mode reset to the shuffle drawable in the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses its own drawable; ALL_TRACKS uses the same drawable as OFF, and the two
     * differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queuing a run of
     * toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily, so calls before the layout holds it are silently dropped.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is set even when no title view exists, so the text is still saved and can be
     * shown later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private Toast toast = null;

    /**
     * Starting colours, replaced by applyColors from onCreate onward.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop or a lost connection;
     * serviceBinding is true from the bindService call until onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through a reference that can return null, which is
            // why the code below checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            // Paused playback of this list makes the elapsed time blink from the moment the
            // service is connected.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches this one is adopted, so the activity
                // and the service share one instance with its index and state. An empty or missing
                // service playlist is replaced by this one. A non-empty service list that does not
                // match is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // As in refreshPlaylistView, autoplay here never interrupts playback, and runs
                // only after a local playlist exists.
                if (autoPlayTrackIndex >= 0) {
                    boolean inService = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !inService)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed once connected, because the mode getters can fall back to the service's
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService is kept; isPlayingPlaylist and the click handlers go on using it until
            // onDestroy.
            serviceBound = false;
        }
    };

    /*
     * Cache service handling
     */

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // switchFile is called with the shared cache file before loadAndMerge is called with
            // this activity's own file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337430_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // pendingLoader is dropped together with the cache connection.
            pendingLoader = null;
        }
    };

    /*
     * UI
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    private boolean blinkVisible = false;

    /**
     * Stops blinking and leaves the elapsed time visible; it does nothing until currentTimeView
     * has been looked up.
     */
    private void showTimeDisplay() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The refresh item's icon is replaced by a progress view; before the menu exists the wish is
     * only recorded in startProgressWhenReady.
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
     * Clearing the flag also drops a spinner request that was waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time, then reposts itself through the seek bar every 1000
     * ms while the service is playing. The loop ends once the service stops playing or seekBar has
     * been cleared by onStop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    boolean shouldUpdate = audioService.isPlaying();
                    if (shouldUpdate) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds every player view from the service. The seek bar is looked up again each call,
     * because onStop clears it.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // With a track loaded the bar's maximum is the track duration. The title comes
                    // from the service only when nothing or the placeholder is shown. A position
                    // or duration of -1 shows 0:00, and while playing the progress loop is
                    // started.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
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
                    boolean shouldUpdate = audioService.isPlaying();
                    if (shouldUpdate) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every refresh. User drags seek the service only
                // while it plays this list; otherwise they just move the bar and the displayed
                // time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean playingPlaylist = isPlayingPlaylist();
                            if (playingPlaylist) {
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

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The service is missing or plays another list: the bar is disabled, times read
                // 0:00 and the title shows the no_track placeholder.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Load/Save
     */

    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.LOAD", null, this, Audio337430_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337430_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed to the manager's
     * static holder before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337430.PlaylistManager.action.SAVE", null, this, Audio337430_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337430_playlist.json");
        Audio337430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the scroll position, player state and current track in the activity's own
     * preferences. The first completely visible row is used, and -1, when no row is fully visible,
     * becomes 0. Nothing is written while layoutManager is null.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    // Takes over the service's playlist position when the service plays the same list
    private void applyServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens. A null service playlist skips the
        // index matching and only hands the new list over. When the service's list matches the one
        // on screen, only the player state is copied; when it matches neither list, the method
        // returns without giving the service anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is valid and its item is the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by URI. For example, if it sits at
                    // position 6 of the new list, the new index becomes 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the options menu. Share is always shown as an action when shareActionEnabled is set
     * and removed otherwise. The refresh item stays only for expandable playlists, and a spinner
     * requested earlier is started as soon as the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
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
     * Runs each time the menu opens and ticks the submenu items that match the stored shuffle and
     * repeat modes, so the checks follow changes made with the icon buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mitem = menu.findItem(R.id.shuffle_mode);
        if (mitem != null) {
            SubMenu submenu = mitem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        mitem = menu.findItem(R.id.repeat_mode);
        if (mitem != null) {
            SubMenu submenu = mitem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        // Handles menu actions and falls back to the superclass for anything not handled.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // With a track in the service, the share text is the listening_to string with the
                // service's now-playing text, plus the URI for a remote item. Otherwise the local
                // current track is described by getNowPlayingText. An empty result falls back to a
                // label for currentIndex.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String stateText = audioService.getNowPlayingText();
                    if (stateText != null && stateText.length() > 0 && !stateText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, stateText);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        String itemLink = serviceItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += itemLink;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh: {
                savePlaybackState();
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it when the expanded list arrives.
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio337430_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337430");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only with a playlist loaded and otherwise fall through to
                // the superclass.
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but report unhandled, so the superclass still
                // sees the selection.
                handled = false;
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * Context menu
     */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUPID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(GROUPID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUPID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUPID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUPID_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Performs the context menu action for the track whose position is the item id; -1 goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != GROUPID_TRACK_INFO) {
                Intent resultData = null;
                boolean changed = false;
                AudioItem selectedItem;
                switch (groupId) {
                    case GROUPID_RINGTONE:
                        // Ringtone, notification and alarm need two grants in turn: writing system
                        // settings first (API 23+), then external storage. Without the first, a
                        // dialog leads to the system settings screen and onActivityResult
                        // continues the flow.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(GROUPID_RINGTONE, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(GROUPID_RINGTONE, itemId);
                        }
                        break;
                    case GROUPID_NOTIFICATION_SOUND:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(GROUPID_NOTIFICATION_SOUND, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(GROUPID_NOTIFICATION_SOUND, itemId);
                        }
                        break;
                    case GROUPID_ALARM_SOUND:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestRingtonePermission(GROUPID_ALARM_SOUND, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(GROUPID_ALARM_SOUND, itemId);
                        }
                        break;
                    case GROUPID_SHARE:
                        if (shareEnabled) {
                            if (playlist != null) {
                                selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String shareText = getNowPlayingText(selectedItem);
                                    // getNowPlayingText always wraps its result in the
                                    // listening_to string; the label fallback covers only an empty
                                    // result.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                                    }
                                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    resultData = shareIntent;
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (resultData != null) {
                                startActivity(resultData);
                            }
                        }
                        break;
                    // Plays a downloadable, non-live track by first downloading it. The play
                    // request travels as a PendingIntent that the cache service fires once the
                    // download completes, together with a PendingIntent that reloads the saved
                    // playlist so the service can find the playlist by its id.
                    case GROUPID_STREAM:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int requestId = IdGenerator.next();
                                Playlist playlist = this.playlist;
                                String title = selectedItem.title;
                                Intent intentPlay = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemId);
                                intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                                }
                                intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337430_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                                }
                                Intent intentPlaylistLoad = Audio337430_PlaylistManager.createLoadIntent(this, "Audio337430_playlist.json");
                                // Each PendingIntent gets its own IdGenerator request code, since
                                // PendingIntents that differ only in extras would otherwise
                                // replace each other.
                                intentPlay.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intentPlaylistLoad, 0));
                                PendingIntent play = PendingIntent.getService(this, requestId, intentPlay, 0);
                                if (play != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(selectedItem.uri, false, true, play);
                                    } else {
                                        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", play);
                                        startService(intent);
                                    }
                                    getEventKey();
                                    getString(R.string.Audio337430_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio337430");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case GROUPID_DOWNLOAD:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case GROUPID_CANCEL:
                        if (playlist != null && audioCacheService != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                audioCacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                        break;
                    case GROUPID_OPEN_FILE: {
                        playTrack(itemId);
                        getEventKey();
                        getString(R.string.Audio337430_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio337430");
                        break;
                    }
                    case GROUPID_PLAY: {
                        playTrack(itemId);
                        getEventKey();
                        getString(R.string.Audio337430_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio337430");
                        break;
                    }
                    case GROUPID_PAUSE:
                        // Pause and stop act only on the track that is current in this list while
                        // the service plays this list.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case GROUPID_STOP:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                        break;
                    case GROUPID_RESET:
                        // Resets a track's saved progress to 0. For the playing track the service
                        // also seeks to the start. For any other track only the cache record
                        // changes, and that needs a bound cache service. The rows are redrawn only
                        // when something changed.
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case GROUPID_DELETE:
                        if (playlist != null) {
                            selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(selectedItem.uri);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", selectedItem.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(menuItem);
                }
            } else if (playlist != null) {
                // Track info stores the item and opens the progress dialog; onPrepareDialog then
                // starts the fetch that fills the info dialog.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /*
     * Ringtone ui and permission
     */

    private void requestRingtonePermission(int groupId, int itemId) {
        permissionRequestType = groupId;
        permissionRequestTrack = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio337430.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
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
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                };

                showPermissionDialog(msg, clickListener, cancelListener);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            }
        } else {
            switch (groupId) {
                case GROUPID_RINGTONE:
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUPID_NOTIFICATION_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUPID_ALARM_SOUND:
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * back-press cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from the stored request, because the permission callback carries only
        // the request code. The stored request is cleared afterwards whether or not permission was
        // granted.
        switch (requestCode) {
            case GROUPID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GROUPID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GROUPID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /*
     * Dialogs and helpers
     */

    private void requestWriteSettingsPermission(int groupId, int itemId) {
        permissionRequestType = groupId;
        permissionRequestTrack = itemId;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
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
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        };

        showPermissionDialog(msg, clickListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so it always counts as
     * granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Fills the track-info fields and swaps the progress dialog for the info dialog. The work is
     * posted to the handler, which was created with the activity on its thread, so the fetch
     * callbacks can call this from a background thread. A non-empty song title is added after two
     * line separators, for example "Track A" and "Song B" become "Track A", a blank line, then
     * "Song B". Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        loadTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO);
                    String lineEnd = System.getProperty("line.separator");
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_READY);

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
     * True for a non-null URL that differs from the last URL recorded as invalid.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    /**
     * Creates the progress dialog shown while track info is fetched and the dialog that shows the
     * result. Cancelling the progress dialog cancels the fetch and forgets the pending item. The
     * info view is inflated here and kept in trackInfoView, which onPrepareDialog fills and
     * onSaveInstanceState reads the scroll offset from.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio337430.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_READY:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dlg) {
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        AudioItem item;
        // Each section's heading, divider and text are shown only when its value is non-empty and
        // hidden otherwise.
        if (id == DIALOG_TRACK_READY) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.VISIBLE);
                    }
                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling before layout would have no content to scroll over.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descHeadingView != null) {
                        descHeadingView.setVisibility(View.GONE);
                    }
                    if (descLineView != null) {
                        descLineView.setVisibility(View.GONE);
                    }
                    if (descTextView != null) {
                        descTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // Starts the fetch that fills the info dialog, choosing by track kind. A live stream
            // with a new URL gets its stream metadata fetched; one whose URL was recorded as
            // invalid shows empty metadata at once. An asset is read from the app's assets, other
            // tracks from their remote URI.
            item = pendingItem;
            if (item != null) {
                final AudioItem pending = item;
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask newTask = new MetadataFetchTask(new Audio337430MetadataTaskCallback(this, pending));
                        loadTask = newTask;
                        newTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }
                pendingItem = item;
                Audio337430MetadataListener fetchAudioInfoCompleter = new Audio337430MetadataListener(this, pending);
                if (item.isAsset()) {
                    AssetInfoTask fileTask = new AssetInfoTask(fetchAudioInfoCompleter);
                    loadTask = fileTask;
                    try {
                        String name = item.uri;
                        // The playlist folder is put in front of the asset name, so folder "audio"
                        // and uri "a.mp3" open "audio/a.mp3"; an empty or null folder leaves the
                        // name as it is.
                        String folderPath = playlist != null ? playlist.folder : null;
                        if (folderPath != null && !"".equals(folderPath)) {
                            name = folderPath + "/" + name;
                        }
                        fileTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        // The progress dialog is replaced by posting, so that this runs after
                        // showDialog has returned.
                        if (handler != null) {
                            handler.post(new Audio337430AssetErrorRunnable(this, pending));
                        }
                        return;
                    }
                }
                RemoteFetchTask newTask = new RemoteFetchTask(fetchAudioInfoCompleter);
                loadTask = newTask;
                newTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, the progress dialog is closed with a toast and the event is
            // recorded.
            if (handler != null) {
                handler.post(new Audio337430InfoErrorRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: with writing allowed and a stored request, the
        // flow goes on to the storage permission step; otherwise the stored request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (!canWriteSettings()) {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            } else {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    requestRingtonePermission(permissionRequestType, permissionRequestTrack);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony, so only a reported phone type of
        // NONE hides the ringtone option.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService, after
     * checking in turn for mounted external storage, a playlist, a valid index, a non-live track
     * and, for ringtones only, telephony. Each failed check shows its own toast and stops.
     */
    private void setRingtone(int index, int ringtoneManagerType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneManagerType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneManagerType));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneManagerType);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for anything but the three RingtoneManager types that
     * setRingtone is called with.
     */
    private String getRingtoneTypeName(int ringtoneManagerType) {
        if (ringtoneManagerType == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        if (ringtoneManagerType == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        if (ringtoneManagerType == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneManagerType);
    }

    /**
     * Builds share text for an item. Album, artist and year, in that order, go in parentheses
     * after the title, for example "T (A, Y)" for album A and year Y, or "T (R)" for artist R
     * alone. A remote item has its URI appended, and an item without a title uses its URI alone.
     * The result is always wrapped in the listening_to string, even when the inner text is empty.
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        String shareText = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String releaseDate = selectedItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasReleaseDate = (releaseDate != null && releaseDate.length() > 0);
                if (!hasAlbum && !hasArtist && !hasReleaseDate) {
                    shareText = title;
                } else {
                    String append = title + " (";
                    if (hasAlbum) {
                        append += album;
                        if (hasArtist) {
                            append += ", " + artist;
                        }
                        if (hasReleaseDate) {
                            append += ", " + releaseDate;
                        }
                    } else if (hasArtist) {
                        append += artist;
                        if (hasReleaseDate) {
                            append += ", " + releaseDate;
                        }
                    } else if (hasReleaseDate) {
                        append += releaseDate;
                    }
                    append += ")";
                    shareText = append;
                }
                if (selectedItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += selectedItem.uri;
                }
            } else {
                String fromUri = selectedItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    shareText = selectedItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /*
     * Constants
     */

    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Context menu group ids; 1, 2 and 3 also serve as the permission request codes handled in
     * onRequestPermissionsResult.
     */
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION_SOUND = 2;
    private static final int GROUPID_ALARM_SOUND = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_STREAM = 11;
    private static final int GROUPID_DOWNLOAD = 12;
    private static final int GROUPID_CANCEL = 13;
    private static final int GROUPID_OPEN_FILE = 14;
    private static final int GROUPID_PLAY = 15;
    private static final int GROUPID_PAUSE = 16;
    private static final int GROUPID_STOP = 17;
    private static final int GROUPID_RESET = 18;
    private static final int GROUPID_DELETE = 19;

    /**
     * Dialog ids are numbered separately from the menu group ids, so sharing the value 3 with
     * GROUPID_ALARM_SOUND does not clash.
     */
    private static final int DIALOG_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_READY = 2;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private int displayRotation = -1;
    /**
     * Track to autoplay once both playlist and service are ready; -1 means none, and it is reset
     * to -1 after the first attempt.
     */
    private int autoPlayTrackIndex = -1;

}
