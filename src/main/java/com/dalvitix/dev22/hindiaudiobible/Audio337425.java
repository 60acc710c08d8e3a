/*
 * Shows one fixed audio playlist as a list with play, pause, seek, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService and file caching through a
 * bound AudioCacheService. onCreate either builds the playlist straight from array resources or
 * asks Audio337425_PlaylistManager to load or expand it; the manager answers with local broadcasts
 * to PlaylistManagerReceiver, which replaces `playlist` and hands it to the player. onStart binds
 * both services and registers the receivers, and onStop undoes all of it, so the screen only
 * reacts to playback while it is visible. Most UI updates are gated on isPlayingCurrentPlaylist,
 * meaning the player's playlist matches this screen's. Shuffle and repeat modes live in shared
 * preferences, and ringtone-style actions pass through the write-settings and storage-permission
 * steps before reaching SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the list; refreshPlaylistAdapter passes `this` for both adapter roles,
 * so row taps arrive in onItemClick and long-press menus in onCreateItemContextMenu.
 */
public class Audio337425 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ContextMenuListener,
                                                            PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;

    /**
     * Static, so a single helper is shared by every instance of this screen for the life of the
     * process; isHelperEnabled asks it about this activity with the fixed key "none".
     */
    private static ActivityHelper andromoHelper = new ActivityHelper();
    @Override
    protected final boolean isHelperEnabled() {
        return andromoHelper.isEnabled(this, "none");
    }
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337425_activity_title);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        // The audio_main layout must hold the R.id.recycler view, because onCreate calls
        // setHasFixedSize on it without a null check, and the music_controls stub that onCreate
        // inflates.
        setContentView(R.layout.audio_main);
    }


    //Member variables for this class
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Passed to LabelFormatter.getLabel to build share text when no track text could be produced;
     * both the toolbar share action and the row share action use it.
     */
    int trackIndex = -1;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view could not be found. The
     * receivers and updatePlaybackControls compare it with R.string.no_track to decide whether the
     * title may be overwritten or blanked, and it is saved to the Bundle under "StatusText".
     */
    private String statusText;
    /**
     * Set by cacheConnection when the cache service connects and cleared in onStop after
     * unbinding; onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheListener cacheListener;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Remembers which sound action (1 ringtone, 2 notification, 3 alarm) is waiting on a
     * permission step, with pendingTrackPosition holding its row. Both stay set while the user is
     * away in a dialog, the permission prompt or the system settings screen, and go back to -1
     * once the request ends in any way.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled with interruption and dropped in onStop so a sync cannot finish against an unbound
     * cache service.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created once by showToast and reused; each new message is set on the same Toast instead of
     * making another one.
     */
    private Toast toast=null;

    //Members for track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog, read from its ScrollView in onSaveInstanceState
     * and applied again in onPrepareDialog after a restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while track info for this item is being fetched; it is saved to the Bundle so
     * a recreated screen can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Volatile, so a value written on another thread is seen by hasNewTrackInfo on the main
     * thread. A live stream whose URL equals this value gets no metadata fetch and shows only its
     * playlist data.
     */
    volatile String lastInvalidInfoUrl;

    //Members saved to Bundle
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
     * playlists that need expansion.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays describe a playlist that must be expanded through the playlist
     * manager rather than built in place; it controls loading, saving on stop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;


    /**
     * Background from applyToolbarColors, applied to the music_controls layout.
     */
    private int controlsBackgroundColor;
    /**
     * Starting value only; applyThemeColors replaces both colors during onCreate, before any
     * indicator is tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and unbind. serviceBinding is set
     * before bindService so a second onStart or playTrack does not bind again while a connection
     * is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches for the context menu: each one gates both the menu entry in
     * onCreateItemContextMenu and the handling in onContextItemSelected. Sound actions start off
     * and sharing starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Visibility the next blink tick will apply to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    //Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so ticks alternate VISIBLE and
            // INVISIBLE. stopTitleBlink stops the timer and forces the view VISIBLE so a stop
            // cannot leave the time hidden.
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
     * Built when the activity is constructed on the main thread, so it posts to the main looper;
     * showTrackInfo uses it to move dialog work onto the UI thread whatever thread calls it.
     */
    private final Handler mainHandler = new Handler();

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // serviceRef.get() can yield null, which is why every later use of audioService in
            // this callback and elsewhere is guarded.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons now that the player can be queried;
            // before this, onStart's call only showed the idle state.
            updatePlaybackControls();

            // When the screen reconnects to a player that is paused on this playlist, the time
            // display resumes blinking as it would after a Paused broadcast.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Reconciles the two playlists. If the player holds a non-empty playlist that matches
            // this one, the screen adopts the player's instance, so the current index and shuffled
            // order are shared objects. If the player has none or an empty one, it receives this
            // screen's list. A non-empty, non-matching player list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // autoPlayTrack comes from the launching intent. The track is played only when the
                // player is stopped, or paused on a different playlist, so a track already playing
                // or paused here is not restarted. Example: AutoPlayTrack 3 with the player paused
                // on another screen's list plays track 3; with the player playing this list
                // nothing changes. Either way the request is consumed.
                if (autoPlayTrack >= 0) {
                    boolean inSync = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !inSync)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0); //Play first track
                    startPlaybackPending = false;
                }
            }

            // Indicators show the modes saved in preferences, which may differ from the player's
            // own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;

            // On every connect the shared cache file is selected first, then this screen's own
            // cache file is merged into the service's data.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337425_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Clears the listener reference along with the bound flag; audioCacheService itself is
            // only cleared in onStop.
            cacheListener = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // seekBar is nulled in onStop, so a tick already queued then returns here and the loop
            // ends.
            if (audioService == null || seekBar == null) {
                return;
            }
            // A position of -1 means the player has none; the time is then shown as 0:00, and
            // SeekBar clamps the -1 progress to its minimum.
            final int position = audioService.getPosition();
            if(position != -1 ){
                seekBar.setProgress( position );
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // The next tick is queued only while playing, so the loop stops after a pause or stop
            // by itself; updatePlaybackControls starts it again.
            if( audioService.isPlaying() ) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expansion, and ERROR stops the spinner for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before `playlist` is replaced: the player should receive the new list
                // when it has none or is still on this screen's old list. Example: the player is
                // on another screen's list, so needsUpdate is false and that list is not replaced
                // at this step.
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read from preferences and copied onto the new playlist, so a
                // loaded file never overrides the user's saved shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio337425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list straight back through the manager, which also sets it
                    // as the manager's current playlist.
                    savePlaylistFile();
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackControls();

                    // As in onServiceConnected, the blink resumes if the player is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was loaded, so the list is rebuilt by expansion, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED except that nothing is saved here, because
                // the expand request already asked the manager to save after expanding, and the
                // blink and control refresh are skipped.
                boolean needsUpdate = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio337425_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    synchronizePlaylists(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even if the manager has no current playlist, so the spinner never stays on
                // after an expand finishes.
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum constant name; Enum.valueOf throws
                    // IllegalArgumentException for any other text. Only an expansion failure needs
                    // a reaction here, since it is the only case that started the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the player is on this screen's playlist, so
            // playback started from another screen never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                // The state extra is parsed as a PlaybackState name; Enum.valueOf throws
                // NullPointerException if the extra is missing.
                switch (AudioService.PlaybackState.valueOf(playbackStateText)) {
                    // A new track is loading: show its title, show the pause button, stop the
                    // blink and reset the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        updatePlaybackControls();
                        setPlayPauseVisibility(true);
                        stopTitleBlink();
                        break;

                    // The play button comes back and the current time starts blinking until
                    // playback resumes or stops.
                    case Paused:
                        setPlayPauseVisibility(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisibility(false);
                        stopTitleBlink();
                        // The title is blanked when stopped unless it already reads the "no track"
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows draw their playback state from the player, so every state change redraws
                // the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is applied to both the seek bar and the time text, in the same
                    // units TimeFormatter formats.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the "no track" string. Otherwise, if the player is
                // stopped and the title is not already "no track", the new text is blanked,
                // matching what the Stopped case does.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a broadcast without a message leaves the
                // title alone.
                String errorText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    /**
     * Reconciles each playlist row's cache record with the files on disk and with what the player
     * is doing, off the main thread, and returns whether anything changed. The `activity` field
     * must be set before execute, since doInBackground reads all state through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337425 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean isDirty = false;

            // Without a playlist or a bound cache service nothing is examined and the result is
            // false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if( activity.playlist != null ) {
                    final AudioCacheService service = activity.audioCacheService;
                }

            } else {
                // Both cache settings are read once per run and applied to every row.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the player is on another playlist, AudioItem.empty() is used as the
                    // current item, so the current-item checks below compare each row against that
                    // value instead.
                    boolean inSync = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = inSync ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every row, so the cancel in onStop ends a
                    // long scan early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isReady(uri)) { //See if item has cache data
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A row flagged as cached keeps the flag only if caching is enabled
                            // and its file still exists. Example: with caching turned off, every
                            // cached flag is cleared and the run reports a change.
                            if (cacheItem.cached) { //Make sure that the external file can still be found
                                boolean fileExists = cacheEnabled && activity.hasLocalFile(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    isDirty = true;
                                }
                            } else {
                                // A row marked DOWNLOADED but not flagged is either flagged as
                                // cached, when its file exists, or reset to NONE; both count as
                                // changes.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //Make sure downloaded file still exists
                                    boolean fileExists = cacheEnabled && activity.hasLocalFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only when auto-download is on, and never for
                            // live streams or items that are not downloadable.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) { //Download is queued for transfer
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is not the player's
                                // current item gets STOPPED, which clears the status left from
                                // earlier playback.
                                if (!inSync || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    isDirty = true;
                                }
                            }
                        }

                        // The player's current row gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped player leaves its status as it was.
                        if (inSync && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                isDirty = true;
                            } else if (activity.audioService.isPaused()) { //Current item is paused
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                isDirty = true;
                            }
                        }
                    }

                } else {
                    // With no player bound only the file checks run; queued downloads and playback
                    // states are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.isReady(uri)) { //See if item has cache data
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) { //Make sure that the external file can still be found
                                boolean fileExists = cacheEnabled && activity.hasLocalFile(cacheItem.fileName);
                                if (!fileExists) {

                                    activity.audioCacheService.setFlag(uri, false);
                                    isDirty = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { //Make sure downloaded file still exists
                                    boolean fileExists = cacheEnabled && activity.hasLocalFile(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask signature returns Object; onPostExecute
            // unboxes it.
            return new Boolean(isDirty);
        }
        @Override
        protected void onPostExecute(Object isDirty) {
            // The list is redrawn only when the run changed some record and was not cancelled.
            if (!isCancelled()) {
                boolean dirty=((Boolean)isDirty).booleanValue();
                if (dirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Request to play the first track once both the player and the playlist are ready; reset in
     * onCreate and consumed by onServiceConnected or refreshPlaylistAdapter.
     */
    private boolean startPlaybackPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both player and playlist uses it and
     * resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Example: "Audio".toLowerCase() gives "audio", so the key is "audio_event".
     */
    private static String getEventKey( ) {
        return "Audio".toLowerCase( ) + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337425_activity_title);

        // The controls are inflated from a stub. An inflated id of -1 (View.NO_ID) lets the
        // inflated root keep the id its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields because setPlayPauseVisibility toggles
        // them on every state change; all clicks go to onClick, which dispatches by view id.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept in a field because savePlaylistPosition asks it for the first
        // fully visible row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingTrackInfo = false;
        // Restores the track-info dialog state. The local showingTrackInfo is also forced true
        // when a fetch was in flight, and only affects the load age chosen below. The restored
        // pendingItem lets onPrepareDialog start the fetch again when the progress dialog is shown
        // once more.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastInvalidInfoUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, and statusText keeps it so later updates see it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The "fromNotification" extra is read but nothing is done with it.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is already loading or expanding, no new request is sent. A fresh start
        // works out expandability again; a restored one keeps the Bundle values. The spinner
        // starts only for expansion, since a load finishes with its own broadcast.
        if (Audio337425_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337425_track_types,
                    R.array.Audio337425_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio337425_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337425_track_types,
                    R.array.Audio337425_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A load normally accepts a saved playlist up to one day old (86400000 ms = 24 ×
                // 60 × 60 × 1000); while a track-info dialog is showing or being fetched, 0 is
                // passed instead.
                boolean showingTrackDialog = showingTrackInfo || this.showingTrackInfo;
                long maxAge = 0L;
                if (!showingTrackDialog) {
                    maxAge = 86400000L; //One day
                }
                loadPlaylistIfFresh(maxAge);
            } else {
                // A playlist that needs no expansion is built in place from the array resources
                // and shown at once. Its path and id match what expandPlaylist uses, and the id,
                // the class name, is what the "play when downloaded" action sends as the playlist
                // id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337425/playlist_351960_214224_337425";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio337425_track_files,
                                R.array.Audio337425_track_titles,
                                R.array.Audio337425_track_descriptions,
                                R.array.Audio337425_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }

        // -1 means no color is passed in, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }
    private int rotation = -1;

    /**
     * Sets primaryColor from the argument or the toolbar theme's foreground, and derives
     * secondaryColor as the theme's inactive version of it (or the same color when there is no
     * toolbar theme). Buttons, title and times are tinted with primaryColor and the shuffle and
     * repeat indicators with secondaryColor; the indicator update methods later switch an active
     * mode to primaryColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            //No color passed in.  Get our toolbar color theme (if present).
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                //Extract the primary text color from the theme attributes
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        // The theme is resolved again here so secondaryColor is derived from the final
        // primaryColor, whether it came from the argument or from the theme.
        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), primaryColor);
        }

        ImageView icon = (ImageView)findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
        icon = (ImageView)findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeColor) {
        // A background of -1 leaves the controls' background unchanged; the theme color is applied
        // in both cases.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still pending. BIND_AUTO_CREATE
        // creates the player if it is not running, and the callback arrives later on the main
        // thread.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection,Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go to the local broadcast manager here and are removed in onStop, so
        // broadcasts are only handled while the screen is visible.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the player is not connected yet, so this shows the idle state;
        // onServiceConnected calls it again once the player is available.
        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status re-runs
        // expansion, a SAVED status reloads the file if it is under a day old, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatusCode = Audio337425_PlaylistManager.getStatus(this);
            if (playlistStatusCode == PlaylistStatus.EXPANDED) { //Playlist has already been expanded
                expandPlaylist();
            } else if (playlistStatusCode == PlaylistStatus.SAVED) { //Playlist has been saved.
                loadPlaylistIfFresh(86400000L);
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

        // The scroll position and the playlist's player state and current track are written to
        // this activity's private preferences every time the screen pauses.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding, so a
        // second write is not started over one in progress.
        if (playlistExpandable && !Audio337425_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // The sync task is cancelled before the cache service is unbound, because it calls that
        // service on every row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped. The next update looks them up again, a
        // null trackTitleView makes updatePlaybackControls rewrite the title, and a null seekBar
        // ends the progress loop at its next tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and its item dropped before the screen goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        // The blink timer is stopped so its runnable no longer toggles a view of the destroyed
        // screen.
        titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is saved only while a fetch is in progress; onCreate treats its presence as "a
        // track-info dialog was being prepared".
        if( pendingItem != null ) { //Track info is still being retrieved
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }

        bundle.putString("LastBad7Html", lastInvalidInfoUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    private void expandPlaylist() {
        // Expands the playlist on the manager's side. An expander with this screen's path, load
        // policy, modes and id is built without tracks and set as the manager's current playlist,
        // while the track arrays travel as resource ids in the intent. The manager saves to
        // "Audio337425_playlist.json" after expanding and answers with PLAYLIST_EXPANDED or ERROR,
        // both of which stop the spinner started here.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337425_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337425/playlist_351960_214224_337425";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337425_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337425_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337425_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337425_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337425_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337425" + "_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Installs `playlist` in the list and then applies pending autoplay. The autoplay block covers
     * the order where the player connected before the playlist arrived: onServiceConnected skipped
     * it because `playlist` was null, so this call, made once the playlist is installed, does the
     * work.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both listeners; later calls
        // only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337425));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the first fully visible row stored by savePlaylistPosition,
            // defaulting to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean inSync = playlist.matches(audioService.getPlaylist());

            // Same rule as onServiceConnected: play only if the player is stopped or paused on
            // another playlist. Example: a player paused on this list is left paused.
            boolean needsUpdate = audioService.isStopped() || (audioService.isPaused() && !inSync);
            if (needsUpdate) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            startPlaybackPending = false;
        } else if (startPlaybackPending) {
            boolean inSync = playlist.matches(audioService.getPlaylist());

            boolean needsUpdate = audioService.isStopped() || (audioService.isPaused() && !inSync);
            if (needsUpdate) {
                playTrack(0); //Play first track in playlist
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventKey();
        getString(R.string.Audio337425_activity_title);
        Analytics.trackEvent("Audio",
                "Play",
                "Audio337425");
    }
    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index moves before the adapter and player checks, so the
            // selection changes even when nothing can be played yet.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The player gets this playlist from position 0 with autoplay off, and the play intent
        // then names the track.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
        // Playback is started with startService so it keeps going after the screen unbinds. If the
        // player is not bound yet, the same intent is used to bind it.
        startService(intent);
        // Clearing the cached title view makes updatePlaybackControls replace the title with the
        // new track's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackControls();
        }
    }

    /**
     * Named preferences that hold the shuffle and repeat modes, separate from the activity-private
     * preferences used for list position; any code that opens the same name sees the same values.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * Applies the mode to the player, the playlist and the indicator, stores its name with a
     * synchronous commit, and shows a toast only when text is given; the menu passes null, the
     * indicator button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastInfo) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastInfo != null && toastInfo.length() > 0) {
            showToast(toastInfo);
        }
    }
    /**
     * Turning shuffle on reorders this screen's playlist. The player's playlist is shuffled only
     * when its order differs from this one's, or when the screen has none, so a list already in
     * the same order is not shuffled again. Turning shuffle off only changes the mode; no list is
     * reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastInfo) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle2 = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle2) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastInfo != null && toastInfo.length() > 0) {
            showToast(toastInfo);
        }
    }
    /**
     * Preferences win, with OFF as the default when nothing is stored, so the playlist and player
     * fallbacks are reached only if no preferences object is returned. A stored name that is not a
     * RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(repeat);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }
    /**
     * Same order as getRepeatMode: the saved preference first with SEQUENTIAL as the default, then
     * the playlist, then the player, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPlaylistPreferences();
        if (prefs != null) {
            String shuffle = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(shuffle);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }
    private void savePlaylistPosition() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row is saved; when none is fully visible (NO_POSITION) row 0 is
        // stored.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The playlist's playerState must be non-null here because its name is stored.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, share is forced onto the toolbar as an action with its own icon.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. Creating the menu is also the
        // moment a spinner requested earlier (progressWhenReady) can be applied.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        // Checks the submenu entry matching the saved modes each time the menu opens, so changes
        // made with the indicator buttons show up in the menu.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // `edited` records whether the item was handled here; the shuffle cases leave it false, so
        // the base class also receives those items.
        boolean edited = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                edited = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu are applied only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    edited = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    edited = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    edited = true;
                }
                break;

            // Saves the scroll position, expands the playlist again with a spinner, and sends two
            // analytics events, one labeled with this screen and one without a label.
            case R.id.refresh: {
                savePlaylistPosition();
                expandPlaylist();

                getEventKey();
                getString(R.string.Audio337425_activity_title);
                Analytics.trackEvent("Audio",
                        "Refresh",
                        "Audio337425");
                Analytics.trackEvent("Audio",
                        "Refresh",
                        null);
                edited = true;
            }
            break;

            case R.id.share: {
                String listeningToText = "";
                // Share text prefers the player's now-playing text, plus the item's URI when it is
                // remote. Without a player track, the playlist's current item is described
                // instead, and if nothing was produced the label from LabelFormatter is used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null &&
                            trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, trackText);
                    }

                    // The URI is added after a space when there is already text, or alone when
                    // there is none.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if(listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = buildListeningToText(currentItem);
                }

                if (listeningToText.length() == 0) {
                    CharSequence labelText = LabelFormatter.getLabel(this, trackIndex);
                    listeningToText = getString(R.string.listening_to, labelText);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(sendIntent);
                edited = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                edited = true;
            }
            break;

            default:
                break;
        }

        if (!edited) {
            edited = super.onOptionsItemSelected(item);
        }

        return edited;
    }

    /**
     * The gate for nearly all playback UI: the player is bound, this screen has a playlist, and
     * the player's playlist matches it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }
    /**
     * Each entry stores its action in the group id and the row position in the item id, and
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position, and -1 sends the item to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Each sound action goes through two steps: without write-settings access the user
                // is first sent to the system settings screen, and onActivityResult then continues
                // with the storage permission; with access the storage step starts directly.
                case 1: //Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            ensureWriteSettings(1, position);
                        }
                    }
                    break;

                case 2: //Notification Sound
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            ensureWriteSettings(2, position);
                        }
                    }
                    break;

                case 3: //Alarm Sound
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            ensureWriteSettings(3, position);
                        }
                    }
                    break;

                case 4: //Share
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackText = buildListeningToText(audioItem);
                                if (trackText.length() == 0) {
                                    CharSequence labelText = LabelFormatter.getLabel(this, trackIndex);
                                    trackText = getString(R.string.listening_to, labelText);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Remembers the item and shows the progress dialog (id 3,
                // DIALOG_GETTING_TRACK_INFO); onPrepareDialog starts the fetch that later opens
                // the info dialog.
                case 6: //Track info
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            pendingItem.type.isLiveStream();
                            this.pendingItem = pendingItem;
                            Audio337425.this.showDialog(3);
                        }
                    }
                    break;

                // Queues a download that starts playback once it completes. The play intent
                // carries the row, playlist id, manager action prefix, title, and a PendingIntent
                // that reloads the saved playlist file.
                case 11: //Play when downloaded
                    if (playlist != null) {
                        AudioItem item3 = playlist.getItem(position);
                        if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                            PendingIntent pendingServiceIntent = null;

                            // Each PendingIntent gets its own request code from IdGenerator, since
                            // PendingIntents whose intents differ only in extras and share a
                            // request code would be treated as the same one.
                            int intentId = IdGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = item3.title;

                            Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337425_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                            }

                            Intent managerIntent = Audio337425_PlaylistManager.createLoadIntent(this, "Audio337425_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            pendingServiceIntent = PendingIntent.getService(this, intentId, playIntent, 0);
                            if (pendingServiceIntent != null) {
                                // With the cache service bound the download is queued directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true hands it the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(item3.uri, false, true, pendingServiceIntent);
                                } else {
                                    Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item3.uri);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingServiceIntent);
                                    startService(intent);
                                }

                                getEventKey();
                                getString(R.string.Audio337425_activity_title);
                                Analytics.trackEvent("Audio",
                                        "Play",
                                        "Audio337425");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                        }
                    }
                    break;
                case 12: //Download
                    if (playlist != null) {
                        AudioItem item4 = playlist.getItem(position);
                        if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
                            // Plain download, with AUTOPLAY false when it goes through an intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item4.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item4.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: //Cancel download
                    // Cancelling needs a bound cache service; without one the action does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item5 = playlist.getItem(position);
                        if (item5 != null) {
                            audioCacheService.cancelDownload(item5.uri);
                        }
                    }
                    break;

                case 14: //Play
                {
                    playTrack(position);

                    getEventKey();
                    getString(R.string.Audio337425_activity_title);
                    Analytics.trackEvent("Audio",
                            "Play",
                            "Audio337425");
                }
                break;

                case 15: //Play
                {
                    playTrack(position);

                    getEventKey();
                    getString(R.string.Audio337425_activity_title);
                    Analytics.trackEvent("Audio",
                            "Play",
                            "Audio337425");
                }
                break;

                case 16: //Pause current track
                    // Pause and stop act only when the player is on this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: //Stop current track
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: //Reset cache entry
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resets the stored progress for the row. For the track playing here, the
                        // player also seeks to 0.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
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

                case 19: //Delete cached file
                    if (playlist != null) {
                        AudioItem item6 = playlist.getItem(position);
                        if (item6 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item6.uri);
                            } else {
                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item6.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are left to the base class.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Runs a sound action once storage write permission is granted. The type and row are stored
     * first so the permission callback can pick them up. If a rationale is due, a dialog explains
     * it and OK starts the request; otherwise the request is made directly. Either way the type is
     * the request code, which onRequestPermissionsResult switches on.
     */
    private void ensureStoragePermission(int requestType, int itemPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = itemPosition;

        final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio337425.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel or any other button abandons the pending action.
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showPermissionDialog(msg, onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {
            //Received permission.  Continue processing request.
            switch (requestType) {
                case 1:
                    setSoundAs(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAs(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAs(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(this);
        // OK and Cancel share the click listener, which tells them apart by the button code;
        // dismissing the dialog triggers the cancel listener.
        dialogBuilder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);

        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case 1:
                // An empty result array, as for an interrupted request, counts as a denial.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }
    /**
     * Stores the pending action and explains that settings access is needed. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the action from there.
     */
    private void ensureWriteSettings(int requestType, int itemPosition) {
        pendingRequestType = requestType;
        pendingTrackPosition = itemPosition;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };
        showPermissionDialog(msg, onClickListener, onCancelListener);
    }
    /**
     * Before API 23 (M) there is no runtime check for writing system settings, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending references are cleared on the calling thread at once; the dialog work is
        // posted to the main thread because callers may run elsewhere.
        pendingTask = null;
        pendingItem = null;

        if(mainHandler != null){
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    String newLine = System.getProperty("line.separator");

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // metadata is compared by identity with the StreamMetadata.empty() instance.
                    // Either case shows only the playlist title and an empty stream section, which
                    // onPrepareDialog then hides.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if( metadata.getSongTitle().length() > 0 ) {
                            // Example: a playlist title "Track 1" and a stream song "Song A"
                            // become "Track 1", two line breaks, then "Song A".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle(); //Get stream name and title together
                        }else{
                            trackInfoTitle = item.title; //No stream title, just use title from playlist.
                        }

                        // Builds the stream section one fact per line: online when status is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate.
                        String listeners = Audio337425.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        listeners += newLine
                                + Audio337425.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
                                + Audio337425.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
                                + Audio337425.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
                                + Audio337425.this.getString(R.string.metadata_bitrate, metadata.bitrate);

                        trackInfoShoutcast = listeners;
                    }
                    // The playlist supplies no artist, album or year here, so onPrepareDialog
                    // hides those sections; the scroll resets to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Audio337425.this.showingTrackInfo = true;
                    Audio337425.this.showDialog(DIALOG_TRACK_INFO);

                    // Analytics records whether the item's URL matches the last URL marked
                    // invalid.
                    if (hasNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio",
                                "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio",
                                "Show Track Info",
                                "Invalid 7.html");
                    }
                }
            });
        }
    }
    /**
     * Null URIs count as not new. Example: with lastInvalidInfoUrl null, any non-null URI is new;
     * once a URL is stored, only that exact string is not.
     */
    private boolean hasNewTrackInfo(String uri) {
        boolean result = false;
        if (uri != null) {
            result = !uri.equals(lastInvalidInfoUrl);
        }
        return result;
    }

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the info dialog is open; its OK button and cancel both clear it, and it is saved
     * to the Bundle.
     */
    boolean showingTrackInfo;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its item;
                // with no task running, only the dialog's own cancel happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater mInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Audio337425.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio337425.this.showingTrackInfo = false;
                    }
                };

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                AlertDialog trackInfoDialog = dialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setOnCancelListener(onCancelListener)
                        .create();

                dialog = trackInfoDialog;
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

        // Each section (artist, album, year, stream stats, description) shows its heading, divider
        // and text only when its text is non-empty, and is hidden completely otherwise. The title
        // always shows, using a fallback string when empty.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling at once could be clamped to the old content height.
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three ways to get track info. A stream fetches live metadata unless its URL failed
            // last time. An asset is read through an asset file descriptor. Anything else goes
            // through RemoteFetchTask. Each task reports back to this screen's track-info
            // handlers.
            final AudioItem item = pendingItem;
            if (item != null) {
                // A live stream gets a metadata fetch only when its URL is not the last one marked
                // invalid; otherwise empty metadata is shown at once.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackInfo(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask task = new MetadataFetchTask(new Audio337425TrackInfoListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoMetadataListener pendingResultListener = new TrackInfoMetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(pendingResultListener);
                        pendingTask = assetInfoTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when one is set.
                            // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String path = playlist != null ? playlist.folder : null;
                            if (path != null && !"".equals(path)) {
                                uri = path + "/" + uri;
                            }
                            // AssetManager.openFd throws for a missing asset or one stored
                            // compressed. The catch then drops the pending task and item and
                            // shows the item's title and description.
                            assetInfoTask.execute(Audio337425.this.getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new ShowBasicTrackInfo(this, item));
                            }
                        }
                    } else {
                        RemoteFetchTask remoteFetchTask = new RemoteFetchTask(pendingResultListener);
                        pendingTask = remoteFetchTask;
                        remoteFetchTask.execute(item.uri);
                    }
                }

            } else {
                // No pending item, so there is nothing to fetch. The progress dialog is closed, with
                // a toast, so it cannot stay open with no task behind it.
                if (mainHandler != null) {
                    mainHandler.post(new TrackInfoFailedToast(this));
                }

                Analytics.trackEvent("Audio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. The storage step continues only if
        // access is now granted and an action is still pending; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                    ensureStoragePermission(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device counts as having telephony; only PHONE_TYPE_NONE
        // makes this false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    result = false;
                    break;
            }
        }

        return result;
    }
    /**
     * Checks in order: mounted external storage, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is asked for. Each failure shows its own toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setSoundAs(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(itemPosition)) {
            item = playlist.getItem(itemPosition);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.type.isLiveStream()) { //Don't allow setting of streams
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }
    private String getSoundTypeName(int ringtoneType) {
        String result = null;
        // Only the three RingtoneManager types used by the sound actions are named; any other
        // value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }
    /**
     * Example: title "Track 1", album "A", no artist, year "2001" gives "Track 1 (A, 2001)"; a
     * remote item then gets " " plus its URI. Without a title only the URI is used. The result is
     * always passed through the listening_to format, even when it is empty.
     */
    private String buildListeningToText(AudioItem item) {
        String listeningToText = "";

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

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listeningToText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }

        listeningToText = getString(R.string.listening_to, listeningToText);

        return listeningToText;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int viewId = view.getId();
        // Play hands this playlist to the player, then starts the playlist's current track, or
        // track 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getString(R.string.Audio337425_activity_title);
                Analytics.trackEvent("Audio",
                        "Play",
                        "Audio337425");
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.prev) {
            // While the player is on this playlist it moves to the previous track; otherwise only
            // this screen's cursor moves and the list redraws.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a
            // toast at each step.
            switch (mode) {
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
     * The spinner is the refresh item's action view. Before the menu exists, progressWhenReady
     * records the request so onCreateOptionsMenu can apply it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    private void updatePlaybackControls() {

        // The seek bar is looked up again on every call because onStop clears it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a player on this playlist, every control goes back to idle: seek bar
            // disabled at 0, play button shown, both times 0:00, the "no track" title and no
            // blinking.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the units the player reports.
                    seekBar.setMax(duration);
                    // The title is replaced only when the view has not been cached yet, or when
                    // the title is empty or "no track", so an error or status text set by a
                    // broadcast survives refreshes.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //Init progress bar
                    int progress = audioService.getPosition();
                    // A position or duration of -1 is shown as 0:00.
                    if(progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int time = audioService.getDuration();
                    if (time != -1) {
                        setTotalTimeText(TimeFormatter.format(time));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop starts only while playing; it then re-queues itself every
                    // second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are handled: the player seeks only when it is on this
                        // playlist, but the time text follows the drag in every case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                final boolean isPlaying = audioService.isPlaying();
                setPlayPauseVisibility(isPlaying);
            }
        }
    }

    private void loadPlaylistIfFresh(long maxAge) {
        // The manager answers with PLAYLIST_LOADED when a saved file younger than maxAge was
        // loaded, and otherwise with PLAYLIST_NOT_LOADED, which triggers expansion.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.action.LOAD", null, this, Audio337425_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337425" + "_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    private void savePlaylistFile() {
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337425.PlaylistManager.action.SAVE", null, this, Audio337425_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337425" + "_playlist.json");
        // The manager saves whatever is set as its current playlist, so this screen's list is set
        // just before the save request.
        Audio337425_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setPlayPauseVisibility(boolean isPlaying) {
        // The pause button appears only when playing is requested and the player is on this
        // playlist; otherwise the play button shows. Exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * An active shuffle is tinted with primaryColor and keeps its current icon; sequential and
     * unknown modes reset the icon and use the dimmer secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
     * primaryColor; OFF shows the plain icon in secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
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
     * The time views are looked up once and then reused.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even if the title view cannot be found, so the state logic that
        // compares it still sees the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void stopTitleBlink() {
        // Does nothing until the current-time view has been found; otherwise it stops the timer
        // and makes the time visible.
        if (titleBlinker == null || currentTimeView == null) {
            return;
        }

        titleBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * The cache service turns the stored name into a full path; with no service bound or an empty
     * name the file counts as missing.
     */
    private boolean hasLocalFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    //Hands the new playlist to the audio service, keeping the track that is currently playing selected
    private void synchronizePlaylists(Playlist newPlaylist) {
        // When the player holds a playlist, the new list is prepared first. If the player's list
        // matches neither this screen's current list nor the new one, nothing changes. If it
        // matches only the new one, its current index is kept when it still points at the playing
        // item; otherwise the playing item is searched in the new list by identity and then by
        // URI. Example: the playing item sits at row 6 of the new list, so row 6 becomes current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object)playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup result of -1 is not a valid index, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the new list whenever the player had a
                // playlist, and the new list then replaces the player's.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
}
