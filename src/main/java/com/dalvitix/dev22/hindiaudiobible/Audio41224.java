/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService. A
 * bound AudioCacheService keeps per-track download records, and a separate playlist manager
 * service loads, expands and saves the list as a JSON file. onCreate builds the list or asks the
 * manager for it. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves, unbinds and unregisters them. The playlist field, the adapter's list and the
 * service's list are kept in step: the receivers and the connection callback swap in new instances
 * and hand them to the service when it has none or holds a matching list. Shuffle and repeat modes
 * live in shared preferences and are copied onto each playlist instance.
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
 * Handles its own control-bar clicks and receives row clicks and context-menu creation from
 * PlaylistAdapter. The adapter is built with this activity passed as both listeners, so no other
 * object answers those callbacks.
 */
public class Audio41224 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * Each context-menu entry uses one of these values as its MenuItem group and the row index as
     * its item id, and onContextItemSelected dispatches on the group. The ringtone, notification
     * and alarm values are also passed as permission request codes and stored as the pending type.
     * They must therefore stay distinct from each other, from the write-settings request code and
     * from -1.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_RESUME = 13;
    private static final int GROUP_STREAM_PLAY = 14;
    private static final int GROUP_DOWNLOAD_PLAY = 15;
    private static final int GROUP_CURRENT_PAUSE = 16;
    private static final int GROUP_CURRENT_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog flow. The
     * getting-info progress dialog starts a fetch, and showTrackInfo later removes it and opens
     * the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings page, matched in onActivityResult. It differs
     * from the group values used as permission request codes, so the two kinds of result cannot be
     * confused.
     */
    private static final int ANDROID_M_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Mirrors the audio service's broadcasts into the control bar. Every broadcast is dropped
     * unless this activity's playlist matches the service's, so playback of another list never
     * moves this seek bar or changes this title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is null or is not the name of a PlaybackState
                // constant, so the sender must always include a valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                    // While a track prepares, the title comes from the service, the pause button
                    // shows, and the clock and seek bar restart at zero. startBlink stops any
                    // blinking so the time stays visible.
                    case Preparing :
                        if (audioService != null) {
                            String title;
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayPauseVisibility(true);
                        startBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // onStop drops the seek bar reference, so it is looked up again here before it
                    // is reset.
                    case Stopped :
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        setPlayPauseVisibility(false);
                        startBlink();
                        // On stop, a title other than the no-track text is blanked. The no-track
                        // text itself is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing : {
                        updatePlaybackUi();
                        setPlayPauseVisibility(true);
                        startBlink();
                        break;
                    }

                    // Paused is the only state that starts the blink timer. The timer keeps
                    // toggling the current-time view until startBlink or onDestroy stops it.
                    case Paused :
                        setPlayPauseVisibility(false);
                        if (blinkHelper != null) blinkHelper.start();
                        break;

                    default :
                        break;
                }
                // Rows show each track's play state, so the whole list is redrawn after every
                // state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar maximum, which
                // updatePlaybackUi takes from getDuration. A missing extra reads as 0.
                if (seekBar != null) {
                    int posn = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posn);
                    setCurrentTime(TimeFormatter.format(posn));
                }
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or null title falls back to the no-track text. A non-empty title that
                // arrives after the service has stopped is blanked, unless the current status is
                // already the no-track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // when stopped, clear a title other than "No Track"
                    title = "";
                }
                setTrackTitle(title);
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title. It stays there until a later
                // state or now-playing broadcast overwrites it.
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result and error broadcasts. Both branches are empty,
     * so neither broadcast changes anything on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from the playlist manager service. The manager publishes the finished list
     * through the static getCurrentPlaylist rather than inside the intent, so that static must be
     * read while handling the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service's playlist is replaced only if the service has none or has the same list as ours
                boolean needupdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                // The modes are read from preferences before the swap, and the loaded list's own
                // modes are overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // keep the shuffle and repeat modes as we replace the playlist
                Playlist sourcelist = Audio41224_PlaylistManager.getCurrentPlaylist();
                if (sourcelist != null) {
                    playlist = sourcelist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // reflectAudioService runs after the swap. When the service already holds a
                    // list, it copies the service's player state onto the new instance; when the
                    // service has no list, it simply hands the new list over.
                    reflectAudioService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded branch writes the list back. The expanded branch relies on
                    // the save-after-expanding extra that expandPlaylist puts in its request.
                    savePlaylist();

                    // Every setPlaylist call in this class is followed by resetting startPosition
                    // to 0.
                    if (needupdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    // If the service is paused on this list, the current time starts blinking
                    // again, matching what a Paused broadcast does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, the list is rebuilt by asking the manager to
                // expand it from the resource arrays.
                expandPlaylist();
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service's playlist is replaced only if the service has none or has the same list as ours
                boolean needupdate = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // keep the shuffle and repeat modes as we replace the playlist
                Playlist sourcelist = Audio41224_PlaylistManager.getCurrentPlaylist();
                if (sourcelist != null) {
                    playlist = sourcelist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reflectAudioService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needupdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner stops whether or not a list was published.
                stopRefreshAnimation();
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name. valueOf throws for any name that is not a
                // PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING :
                            break;

                        case ERROR_LOADING :
                            break;

                        // Only an expansion failure has a spinner to stop. Load and save failures
                        // leave the screen unchanged.
                        case ERROR_EXPANDING :
                            stopRefreshAnimation();
                            break;

                        default :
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

    /**
     * Runs when a bind from onStart or playTrack completes. The binder is the service's
     * ServiceBinder, whose serviceRef holds the running service instance.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // initialize play, pause and seek bar for current playlist
            updatePlaybackUi();

            // If the service is paused on this list, the current time blinks, the same as after a
            // Paused broadcast.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A non-empty service list that matches ours replaces our field, so the adapter,
                // this activity and the service share one instance. An absent or empty service
                // list is replaced by ours instead.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        // use the service's playlist instance, which keeps its playback state
                        playlist = serviceList;
                        // setAutoPlay(false) is called in both branches, so handing over a list
                        // starts nothing by itself. Playback here starts only through the
                        // playTrack calls below.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else {
                    // Reached when the service has no list or an empty one, so it takes this
                    // activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track asked for in the launching intent wins over a plain pending start. Both
                // requests are cleared once one is handled. The track starts under the same
                // stopped-or-paused test that refreshPlaylistView applies.
                if (autoPlayTrack >= 0) {
                    // Example: launched with AutoPlayTrack 3 while the service is paused on a
                    // different list, the test passes and track 3 starts. If it is paused on this
                    // same list, nothing starts. In both cases the launch request is cleared.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    // if there was a pending request to start playback, do it now
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // The indicators are refreshed once the service is known, because the mode getters
            // fall back to the service's modes when preferences are unavailable and no list
            // exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here. onStop checks that flag before unbinding.
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles the cache service's per-track records with files on disk and
     * with what the audio service is playing. It returns whether any record changed, so
     * onPostExecute can redraw the list. It reaches the screen only through the activity field,
     * which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio41224 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service, the pass also marks the current track as playing,
                // streaming or paused and stops stale playing states. Without the service, only
                // the disk checks run.
                if (activity.audioService != null) {
                    boolean onTopList = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not the service's list, AudioItem.empty() is compared
                    // against each row instead of the service's current item.
                    AudioItem current = onTopList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once before the loop, so the list must keep its length
                    // while the task runs. The loop also stops as soon as the task is cancelled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String nameOrUrl = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        // Items without a ready cache record skip the disk checks but can still be
                        // marked further down when they are the current track.
                        if (activity.audioCacheService.isReady(nameOrUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(nameOrUrl);
                            // A cached flag is cleared when caching is off or the file is gone.
                            // Example: with enabled false, every cached entry loses its flag even
                            // if its file still exists.
                            if (cacheItem.cached) {
                                boolean isDownloaded = enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (!isDownloaded) {
                                    activity.audioCacheService.setFlag(nameOrUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download that is not yet flagged gets the flag if its
                                // file exists, or is reset to NONE otherwise. Either way the row
                                // counts as changed.
                                boolean isDownloaded = enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (isDownloaded) {
                                    activity.audioCacheService.setFlag(nameOrUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState currentState = cacheItem.state;
                            // A queued item is downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (queueEnabled && currentState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if ((currentState == CacheItem.CacheState.PLAYING
                                    || currentState == CacheItem.CacheState.STREAMING)
                                    && (!onTopList || !isCurrent)) {
                                // Any row other than the service's current track that still shows
                                // playing or streaming is set to STOPPED.
                                activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // For the current track, the status follows the service: STREAMING or
                        // PLAYING while it plays, PAUSED while paused. Any other state skips the
                        // row without setting the changed flag.
                        if (onTopList && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.PAUSED);
                            }
                            else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service, only the disk checks run. A cached entry whose
                    // file is present is skipped, and otherwise it is unflagged. A DOWNLOADED
                    // entry is flagged or reset to NONE, and other states are skipped.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String nameOrUrl = item.uri;
                        if (activity.audioCacheService.isReady(nameOrUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(nameOrUrl);
                            if (cacheItem.cached) {
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlag(nameOrUrl, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setFlag(nameOrUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(nameOrUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // The result is boxed because the task is a raw AsyncTask, whose result type is
            // Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean didIt = ((Boolean) result).booleanValue();
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && didIt && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * onStop cancels this task and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * On connect, the cache service is pointed at the shared cache file first, and this screen's
     * own cache file is then merged in. The two calls are made in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41224_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingTask is dropped together with the bound flag.
            pendingTask = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Starts as STREAM and is read again from the podcast preferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private Toast toast = null;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Both colors start with the same value. applyColors recomputes them from the toolbar theme or
     * from the color it is given.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean serviceBound = false; // helper to track whether we connected and need to disconnect when shutting down
    private boolean bindRequested = false; // helper to avoid attempting to bind more than once
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheListener pendingTask;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists.
     * onCreateOptionsMenu replays it once the refresh item is found, and it is kept across
     * recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Static, so a single helper is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * With these values, a row's context menu gets only the track-info and share entries. The
     * ringtone, notification and alarm entries appear only when these switches are true.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;

    /**
     * Holds which visibility the next blink tick applies.
     */
    private boolean timerBlinkOn = false;
    /**
     * Handler created with the activity, used to post track-info results and error runnables onto
     * its thread.
     */
    private final Handler handler = new Handler();

    // toggles the current time view on and off while playback is paused or stopped
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows the view when timerBlinkOn is set and hides it otherwise, then
                // flips the flag, so the view alternates on every tick.
                if (timerBlinkOn) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                timerBlinkOn = !timerBlinkOn;
            }
        }
    });

    /**
     * needRefresh decides whether the refresh menu item is kept. playlistExpandable records
     * whether the list is built by the manager service rather than in place. Both are saved with
     * the instance state.
     */
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationChanging;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private static boolean firstLaunch = true;
    /**
     * Display rotation read at the end of onCreate; -1 if no display was returned.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent, or -1 when none was given or once the request has
     * been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Stays -1 in this class and is passed to LabelFormatter when a share message would otherwise
     * be empty.
     */
    int selectedTrack = -1;

    // These keep track of which ringtone type and track to set while waiting for a permission.
    private int pendingRingtoneType = -1;
    /**
     * Both are reset to -1 on every path that completes or abandons a sound request, and -1 means
     * nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set when the service connects and cleared in onDestroy. Code reading it either checks for
     * null first or relies on isCurrentPlaylistPlaying having already done so.
     */
    private AudioService audioService;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle. It is saved with the instance state and compared with the
     * no-track text to decide whether a new title may overwrite it.
     */
    private String statusText;
    private boolean startPlaybackPending;

    /**
     * Updated only when applyToolbarColors receives a background other than 0xffffffff, which this
     * class treats as no color given.
     */
    private int controlsBackgroundColor;

    /**
     * Contents of the info dialog. They are kept in fields so they survive recreation through
     * onSaveInstanceState and can be applied in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. A non-null value in the saved state marks a fetch that
     * was still in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view, restored after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Volatile, so a write from any thread is seen by the others. It is restored and saved with
     * the instance state, and isNewTrackInfo compares urls against it.
     */
    volatile String lastCheckedUrl;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41224_activity_title);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * 0xffffffff is treated as no background color, so an opaque white background is never applied
     * to the controls. The theme color goes to applyColors, which gives that value the same
     * meaning.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor, int themeColor) {
        if (backgroundColor != 0xffffffff) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout llayout = (LinearLayout) findViewById(R.id.music_controls);
            if (llayout != null)
                llayout.setBackgroundColor(controlsBackgroundColor);
        }
        applyColors(themeColor);
    }

    private void applyColors(int color) {
        // With no color given, the active color comes from the foreground color of the toolbar
        // theme. If the theme attribute does not resolve, the previous value is kept.
        if (color == 0xffffffff) {
            // pick a color from the toolbar theme
            int tabsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tabsTheme != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, tabsTheme));
            }
        }
        else {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and is derived from the theme only when the
        // attribute resolves.
        inactiveColor = activeColor;

        int tabsTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tabsTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, tabsTheme), activeColor);
        }

        // Play, pause, previous, next, the title and both times use the active color. Shuffle and
        // repeat start in the inactive color until their indicators are updated.
        ImageView imgView;

        imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) txtView.setTextColor(activeColor);

        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) txtView.setTextColor(activeColor);

        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        txtView = (TextView) findViewById(R.id.time_total);
        if (txtView != null) txtView.setTextColor(activeColor);
    }

    /**
     * Builds the controls, restores the saved track info and status, and then either asks the
     * manager for a cached list or builds a fixed one. All of this happens before onStart binds
     * the services.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41224_activity_title);

        // The control bar is inflated from a stub. 0xffffffff is -1, View.NO_ID, so the inflated
        // view keeps the id from its own layout. If inflation returns nothing, the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(0xffffffff);
            View controlsHolder = controlsStub.inflate();
            if (controlsHolder == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up here and again lazily in setPlayPauseVisibility, so a lookup
        // that fails now is retried later.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgButton = (ImageButton) findViewById(R.id.prev);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.next);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgButton != null) {
            imgButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets adapter changes skip re-measuring the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // set when track info was being shown or fetched before the activity was recreated
        boolean trackInfoPending;
        // trackInfoPending is also set when a fetch item was saved. A pending fetch or a showing
        // dialog turns the cached-list age below into 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastCheckedUrl = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status text also writes it into the title view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // AutoPlayTrack is read once per creation, with -1 meaning no track was asked for. The
        // fromNotification value is read but not stored.
        Intent firstIntent = getIntent();
        if (firstIntent != null) {
            autoPlayTrack = firstIntent.getIntExtra("AutoPlayTrack", -1);
            firstIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // If the manager is already loading or expanding, no new request is made here. Its
        // broadcast delivers the list to the receiver registered in onStart.
        if (!Audio41224_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio41224_track_types,
                    R.array.Audio41224_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal launch accepts a cached list up to 86,400,000 ms old, which is
                // 24 hours. If track info was showing or being fetched, 0 is passed instead.
                long maxage = (!showingTrackInfo && !trackInfoPending) ? (24 * 60 * 60 * 1000) : 0;
                loadPlaylist(maxage);
            } else {
                // A list that cannot be expanded is built in place from the resource arrays and
                // shown immediately, with no round trip to the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio41224/playlist_351960_214224_41224";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio41224_track_files,
                        R.array.Audio41224_track_titles,
                        R.array.Audio41224_track_descriptions,
                        R.array.Audio41224_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // The id is the activity class name. expandPlaylist sets the same id, and the
                // cache-play intent sends it to the service.
                tracks.id = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the saved flags are kept, so the expandability test runs only on a
            // fresh start.
            if (savedInstanceState == null) {
                // the playlist manager is already busy; work out whether a refresh is possible
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio41224_track_types,
                        R.array.Audio41224_track_files);
            }
            if (Audio41224_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make the volume keys change the music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner is loaded into the content ad layout here and again in refreshAds.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The window manager's default display gives the starting rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing 0xffffffff makes applyColors take both colors from the toolbar theme.
        applyColors(0xffffffff);
    }

    // Gets a string that can be used to build Analytics event names for this Activity.
    private static String getEventPrefix() {
        // Always yields audio_event, since the prefix is a fixed string.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Every start binds both services and registers the three receivers, and onStop undoes each of
     * these. The receiver fields double as flags showing whether each receiver is registered.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        Intent serviceIntent;

        // bindRequested prevents a second bind while the first is still connecting; onStop resets
        // it along with the bound flag.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind has no request flag, so it is attempted on every start while the cache
        // service is unbound.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Set up a Local Broadcast receiver
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Set up a Local Broadcast receiver
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Set up a Local Broadcast receiver
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
            }
        }

        // The UI is refreshed with whatever service reference is held now, and again when the
        // connection completes.
        updatePlaybackUi();
    }

    /**
     * When returning from the stopped state, an expanded list is expanded again and a saved list
     * is reloaded with the one-day limit. Other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio41224_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is the same one-day age used in onCreate.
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
     * Each pause stores the scroll position and player state, and clears the flag set during a
     * configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        configurationChanging = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is queued while the manager is already saving or expanding.
        if (playlistExpandable && !Audio41224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled with interruption allowed and then forgotten.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // bindRequested is reset together with the bound flag so that the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar references are dropped so that they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears startProgressWhenReady, so the menu does not restart it
        // later.
        stopRefreshAnimation();
    }

    /**
     * A running info fetch is cancelled and the blink timer stopped before the base class tears
     * the activity down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the recreation for a configuration change; onPause clears the mark.
        configurationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores every track-info field, the spinner and refresh flags, and the status text under the
     * keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastCheckedUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is captured only while the info dialog is showing; otherwise no
        // scroll value is written.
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

    /**
     * Seeds the manager's static current playlist from an expander carrying this screen's path,
     * modes and id. It then starts an EXPAND request naming the resource arrays and the JSON file.
     * The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio41224_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio41224/playlist_351960_214224_41224";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio41224_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41224_track_files);
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41224_track_titles);
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41224_track_descriptions);
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41224_track_types);

        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41224_playlist.json");
        // Asks the manager to write the expanded list to the named file, so the next launch can
        // load it.
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter, scrolls to the saved first row, and then handles either a
     * launch track or a pending start request against the bound service.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // The adapter is created once. Later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio41224);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row saved by saveListState, or 0 when nothing was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play a track if requested to and playlist hasn't already been started
        if (playlist != null && audioService != null) {
            // Example: with AutoPlayTrack 2 and the service stopped, track 2 plays. If the service
            // is paused on this same list, nothing starts, so the paused track is kept. The
            // request is cleared either way.
            if (autoPlayTrack >= 0) {
                int index = autoPlayTrack;

                boolean samelist = playlist.matches(audioService.getPlaylist());

                boolean shouldStart = audioService.isStopped()
                        || (audioService.isPaused() && !samelist);

                if (shouldStart) {
                    playTrack(index);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no launch track and no pending start, the method returns before reaching
                // the line that clears the pending flag.
                if (!startPlaybackPending) {
                    return;
                }

                boolean samelist = playlist.matches(audioService.getPlaylist());

                boolean shouldStart = audioService.isStopped()
                        || (audioService.isPaused() && !samelist);

                if (shouldStart) {
                    playTrack(0);
                }
            }

            // the pending playback request has now been handled
            startPlaybackPending = false;
        }
    }

    /**
     * Negative positions are ignored. Any other index goes to playTrack with no range check here.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);

        Analytics.trackEvent(
                "Audio", "Play", "Audio41224");
    }

    /**
     * Selects the index, gives this list to the service and starts the service's play action for
     * that index. The item is read from the adapter, so an index the adapter cannot resolve starts
     * nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // make sure the title view gets reset
            trackTitleView = null;

            // If the service is not bound, the same play intent is used to bind it, and the UI
            // update waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes. It is separate from the
     * activity-private preferences used for list state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, and stores the name
     * under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local list every time. The service's list also gets the
     * mode, and it is shuffled unless it already has the same order as the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        // the service's playlist may be another instance, so it gets the same mode too
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Preferences decide the mode. The stored name is parsed with valueOf, which throws for a name
     * that is not a RepeatMode constant, and OFF is the default when nothing is stored. The list
     * and service fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, but under PLAYLIST_MODE with SEQUENTIAL as the default.
     * valueOf throws for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Example: when no row is fully visible, findFirstCompletelyVisibleItemPosition gives -1,
     * which is stored as 0. The player state name and current index are stored alongside when a
     * list exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as a toolbar action with its own icon; otherwise the entry is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the list can be refreshed. A spinner requested
        // earlier starts now that the item exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater and the edited menu go to the base class's createOptionsMenu, whose result
        // is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu submenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                item = submenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK : id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS : id = R.id.repeat_mode_all; break;
                    default : break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
            // This entry only shows the no-current-track message.
            case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;

            // The message is built from the service's now-playing text and the remote uri of its
            // current item. Failing that, it describes the list's current track, and failing that,
            // it uses the short label.
            case R.id.share :
            {
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        // Example: now-playing title T and remote uri U give the listening-to text
                        // for T, a space, then U.
                        if (message.length() > 0) message += " ";
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    // if nothing's playing just use the short version
                    message = getString(R.string.listening_to,
                            LabelFormatter.getLabel(Audio41224.this, selectedTrack));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            retval = true;
            break;

            // The shuffle entries leave retval false, so the base class also receives them.
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off :
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries are handled only when a list exists; otherwise they fall through
            // to the base class.
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.refresh :
                // this just triggers an expansion of the already-loaded playlist
                saveListState();
                expandPlaylist();

                Analytics.trackEvent(
                        "Audio", "Refresh", "Audio41224");
                // Two events are logged, one labelled with this screen and one with no label.
                Analytics.trackEvent("Audio", "Refresh", null);

                retval = true;
                break;

            // Sends the stop action only when the service is bound, but the entry counts as
            // handled either way.
            case R.id.stop :
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                retval = true;
                break;

        }
        // Items not handled here, or left with retval false, go to the base class.
        return (retval ? retval : super.onOptionsItemSelected(item));
    }

    // tell whether current playlist is the one playing in AudioService
    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a matching list, whether it is playing, paused or
        // stopped.
        return ((audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist())
        );
    }

    /**
     * Each added entry uses the row index as its item id, which onContextItemSelected reads back.
     * With no list or an invalid index, nothing is added.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its switch and a phone radio, which hasPhoneService
            // checks.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 is passed straight to the base class. Any known group returns true after
     * its handler runs, and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;
        PendingIntent pendingIntent;
        int requestCode;
        int id;
        Intent serviceIntent;

        id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case GROUP_RINGTONE :
                    if (ringtoneMenuEnabled) {
                        // Each sound type first needs system write-settings access. Without it,
                        // the settings page is offered and the action resumes in onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsThenSet(GROUP_RINGTONE, id);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION :
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsThenSet(GROUP_NOTIFICATION, id);
                        }
                    }
                    break;

                case GROUP_ALARM :
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(GROUP_ALARM, id);
                        }
                        else {
                            requestWriteSettingsThenSet(GROUP_ALARM, id);
                        }
                    }
                    break;

                // When no list or item is available, a toast is shown and no share is started.
                case GROUP_SHARE :
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null) {
                                String message = describeTrack(item2);
                                if (message.length() == 0) {
                                    // if description is empty just use the short version
                                    message = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(Audio41224.this, selectedTrack));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(Audio41224.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio41224.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Stream and file items take the same route: the item is stored and the progress
                // dialog is opened. onPrepareDialog then picks the fetch according to the item's
                // type.
                case GROUP_INFO :
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (item2.type.isLiveStream()) {
                                trackInfoItem = item2;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                            else {
                                trackInfoItem = item2;
                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    }
                    break;

                // Only downloadable, non-live items qualify. A PendingIntent that plays this index
                // through AudioService, carrying a nested PendingIntent that reloads the saved
                // JSON list, is handed to the cache service to fire after the download.
                case GROUP_CACHE_PLAY :
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator.
                                // PendingIntent matching ignores extras, so intents differing only
                                // in track index would otherwise share one PendingIntent.
                                requestCode = IdGenerator.next();

                                // This local copy shadows the field for the rest of the case.
                                Playlist playlist = this.playlist;
                                final String title = item2.title;

                                serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                        null, Audio41224.this, AudioService.class);
                                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", id);
                                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio41224_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio41224_PlaylistManager
                                        .createLoadIntent(Audio41224.this, "Audio41224_playlist.json");
                                pendingIntent = PendingIntent.getService(Audio41224.this,
                                        IdGenerator.next(), loadIntent,
                                        0);
                                serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

                                pendingIntent = PendingIntent.getService(Audio41224.this,
                                        requestCode, serviceIntent,
                                        0);

                                if (pendingIntent != null) {
                                    // With the cache service bound, the download is queued
                                    // directly. Otherwise a DOWNLOAD intent with autoplay on
                                    // carries the same PendingIntent to the service.
                                    if (audioCacheService != null) {
                                        // tell AudioCacheService to download this track and play it when done
                                        audioCacheService.enqueueDownload(item2.uri, false, true, pendingIntent);
                                    } else {
                                        serviceIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(serviceIntent);
                                    }

                                    Analytics.trackEvent(
                                            "Audio", "Play", "Audio41224");
                                }
                                else {
                                    Toast.makeText(Audio41224.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Queues a plain download for downloadable, non-live items, either directly or by
                // starting the cache service with autoplay off.
                case GROUP_CACHE_DOWNLOAD :
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            } else {
                                // tell AudioCacheService to download this track without playing it
                                Intent serviceIntent2 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                                serviceIntent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(serviceIntent2);
                            }
                        }
                    }
                    break;

                // Calls cancelDownload on the item's uri through the bound cache service, and does
                // nothing when the cache service is unbound.
                case GROUP_CACHE_RESUME :
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Both play groups start the track the same way a row click does.
                case GROUP_STREAM_PLAY : {
                    playTrack(id);

                    Analytics.trackEvent(
                            "Audio", "Play", "Audio41224");
                    break;
                }

                case GROUP_DOWNLOAD_PLAY : {
                    playTrack(id);

                    Analytics.trackEvent("Audio", "Play", "Audio41224");
                    break;
                }

                // Pause and stop act only on the service's current track of this list. Other
                // indexes are ignored, but the entry still counts as handled.
                case GROUP_CURRENT_PAUSE :
                    if (audioService != null && playlist != null) {
                        boolean handle = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (handle) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // pause the current track
                            serviceIntent = new Intent(audioService.getPauseAction(),
                                    null, Audio41224.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case GROUP_CURRENT_STOP :
                    if (audioService != null && playlist != null) {
                        boolean handle = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (handle) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // stop the current track
                            serviceIntent = new Intent(audioService.getStopAction(),
                                    null, Audio41224.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // For the current track, the service seeks to 0 and the cached progress is
                // cleared. For any other track only the cached progress is cleared, and only while
                // the cache service is bound. The list redraws when either happened.
                case GROUP_RESET_POSITION :
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            // rewind the current track to the start
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(id), 0);
                            }
                            retval = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(id), 0);
                                retval = true;
                            }
                        }
                        if (retval) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or by starting the service
                // with a DELETE intent.
                case GROUP_CACHE_DELETE :
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item2.uri);
                            } else {
                                // tell AudioCacheService to handle the delete
                                Intent serviceIntent2 = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent2.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", item2.uri);
                                startService(serviceIntent2);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every matched group returns true here, even when its handler did nothing.
            retval = true;
        }
        else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    /**
     * Records the pending request, then either asks for storage write permission, showing an
     * explanation first when the system suggests one, or sets the sound at once. The group value
     * is the permission request code, so onRequestPermissionsResult can tell which sound type was
     * wanted.
     */
    private void setRingtoneWithPermission(int type, int index) {

        pendingRingtoneType = type;
        pendingTrackIndex = index;
        boolean mayWrite = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!mayWrite) {
            boolean shouldShowExtra = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShowExtra) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Declining clears the pending request. Accepting asks for
                                // permission with the pending type as the request code, and the
                                // index stays stored for the result callback.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE :
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE :
                                        ActivityCompat.requestPermissions(
                                                Audio41224.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                    pendingRingtoneType
                                            );
                                        break;

                                    default :
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns while the explanation is showing; the answer continues through the
                // dialog listener.
                return;
            }
            ActivityCompat.requestPermissions(
                    Audio41224.this,
                    new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                            },
                    type
            );
            // now wait for permission result callback to handle it
            return;
        }

        // write permission has already been granted
        // so go directly to setting the ringtone
        switch (type) {
            // Maps each group to its RingtoneManager type. Any other type sets nothing, but the
            // pending values are still cleared afterwards.
            case GROUP_RINGTONE :
                setAudioAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case GROUP_NOTIFICATION :
                setAudioAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case GROUP_ALARM :
                setAudioAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;

            default :
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. Dismissing the
     * dialog without a button goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener canceler) {
        new AlertDialog.Builder(Audio41224.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(canceler)
                .create()
                .show();
    }

    /**
     * The request code is the group value passed to requestPermissions. The track comes from
     * pendingTrackIndex, which must still hold the index recorded before the request. The pending
     * values are cleared after every result, including those passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE : {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_NOTIFICATION : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_ALARM : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the pending request and offers to open the system write-settings page for this
     * package. onActivityResult retries the request once the page returns.
     */
    private void requestWriteSettingsThenSet(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE :
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE :
                                Intent serviceIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri limits the settings page to this application.
                                serviceIntent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(serviceIntent, ANDROID_M_WRITE_SETTINGS_REQUEST);
                                break;

                            default :
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 there is no write-settings check, so access is assumed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Clears the task state immediately and posts the dialog work to the handler, so it runs on
     * the thread that created the activity. The info dialog shows the item's title, plus any song
     * title and stream statistics, and clears artist, album and year.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio41224.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // show track and station info as received from the shoutcast stream
                    if (info != null && info != StreamMetadata.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title A and song title B give A, two line separators,
                            // and then B.
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Status reads online for any nonzero status and offline for 0. It is
                        // followed by lines for current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString(
                                ((info.status != 0)
                                        ?  R.string.metadata_status_online
                                        :  R.string.metadata_status_offline)
                        )
                                + lineEnd
                                + getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)
                        )
                                + lineEnd
                                + getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners)
                        )
                                + lineEnd
                                + getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners)
                        )
                                + lineEnd
                                + getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate)
                        );
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // The scroll resets to the top for each newly shown info dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The logged label depends on whether the item's url differs from
                    // lastCheckedUrl.
                    boolean isNew = isNewTrackInfo(item.uri);

                    if (isNew) {
                        Analytics.trackEvent(
                                "Audio",
                                "Show Track Info",
                                "Valid 7.html"
                        );
                        return;
                    }
                    Analytics.trackEvent(
                            "Audio",
                            "Show Track Info",
                            "Invalid 7.html"
                    );
                }
            });
        }
    }

    /**
     * A null url is never new. Any other url that differs from lastCheckedUrl is new, which
     * includes every url while lastCheckedUrl is null.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastCheckedUrl));
    }

    /**
     * Managed dialogs are created once and reused, so their content is filled in onPrepareDialog
     * rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO :
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so it
                // is rebuilt next time. With no task running, the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default :
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. It fills the info dialog's sections, or starts
     * the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section, made of a heading, a divider line and a text, is shown only
            // when its text is non-empty and is otherwise hidden as a unit.
            if (showingTrackInfo && trackInfoView != null) {
                TextView txtView;

                txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        txtView.setText(trackInfoTitle);
                    }
                    else {
                        // An empty or missing title shows the no-title text rather than a blank
                        // line.
                        txtView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoArtist);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoAlbum);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoYear);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoShoutcast);
                        txtView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (txtView != null) {
                        txtView.setText(trackInfoDescription);
                        txtView.setVisibility(View.VISIBLE);

                        // restore the scroll position saved with the instance state
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (txtView != null) txtView.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams fetch stream metadata unless their url equals lastCheckedUrl. Asset
            // items read the bundled file, and all other items are read from their url.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfo(item.uri)) {
                        trackInfoItem = item;
                        Audio41224MetadataTaskCallback streamListener = new Audio41224MetadataTaskCallback(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // A live stream whose url equals lastCheckedUrl shows its own title and
                    // description with empty metadata, and no fetch is started.
                    showTrackInfo(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                Audio41224MetadataListener fileListener = new Audio41224MetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder audio and file a.mp3 open audio/a.mp3. A null or empty
                        // folder opens a.mp3 as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset can't be opened, the fetch is dropped and the progress
                        // dialog is replaced by the item's own title and description. This is
                        // posted rather than done inside this prepare call.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio41224AssetErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                // An item that is neither a stream nor an asset is read by RemoteFetchTask from its
                // url.
                RemoteFetchTask fileTask = new RemoteFetchTask(fileListener);
                // The task is stored before execute so the progress dialog's cancel can reach it.
                trackInfoTask = fileTask;
                fileTask.execute(new String[] { item.uri });
                return;
            }

            // With no item to describe, the progress dialog is removed with a toast and the error is
            // logged.
            if (handler != null) {
                // The runnable is posted rather than run now, because this method is inside the
                // dialog's prepare step.
                handler.post(new Audio41224InfoErrorRunnable(this));
            }
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (R.id.play == id) {
                if (audioService != null) {
                    // The service is given this list before every play request.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // The current index may be -1 when nothing is selected; it is sent unchanged
                    // as the track index.
                    int position = (playlist != null) ? playlist.getCurrentIndex() : 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                    serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    Analytics.trackEvent(
                            "Audio", "Play", "Audio41224");
                }
            }

            else if (R.id.pause == id) {
                if (audioService != null) {
                    Intent serviceIntent  = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (R.id.stop == id) {
                if (audioService != null) {
                    Intent serviceIntent  = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }

            else if (R.id.prev == id) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent  = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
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
            }

            else if (R.id.next == id) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent  = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else {
                    if (playlist != null) {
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
            }

            else if (R.id.indicator_shuffle == id) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (R.id.indicator_repeat == id) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode()) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default :
                        break;
                }
            }
        }
    }

    /**
     * If there is no refresh item yet, the request is remembered in startProgressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner, if any, and the remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * When the service holds this list, the seek bar maximum is the track duration, the position
     * and times come from the service, and a one-second poll starts while playing. Otherwise
     * everything resets to zero, the no-track title shows and the list redraws.
     */
    private void updatePlaybackUi() {
        seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                String title;

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title view is cached or the status
                    // is missing or the no-track text. A message set earlier, such as an error, is
                    // therefore kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTime(TimeFormatter.format(pos));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Each call posts another poll. progressUpdater reposts itself every 1000
                        // ms until the service stops playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call. Only user drags seek, and
                // only while the service holds this list, but the time label follows any user drag
                // while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // allow seeking only when the current playlist's service is running
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                setPlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Polls the service position every 1000 ms and stops rescheduling once the service is not
     * playing, or once onStop has cleared the seek bar reference.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. In the second case the
     * receiver expands the list instead. onCreate passes 0 when track info was pending.
     */
    private void loadPlaylist(long maxage) {
        // read the cached playlist if it's not older than maxage
        Intent serviceIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.action.LOAD",
                null,
                this,
                Audio41224_PlaylistManager.class);

        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41224_playlist.json");
        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

        startService(serviceIntent);
    }

    /**
     * The list is handed to the manager through its static current playlist before the SAVE
     * request, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio41224.PlaylistManager.action.SAVE",
                null,
                this,
                Audio41224_PlaylistManager.class);

        serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41224_playlist.json");
        Audio41224_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service holds this list.
     */
    private void setPlayPauseVisibility(boolean bool) {
        // Is the AudioService currently playing one of our files?
        bool = bool && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            // When playing, hide the play button; otherwise show it.
            if (bool) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            // When playing, show the pause button; otherwise hide it.
            if (bool) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the active color. Every other mode
     * restores the shuffle icon in the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            switch (mode) {
                case SEQUENTIAL :
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default :
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
     * color. OFF and any other mode show the plain icon in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (mode) {
                case ONE_TRACK :
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF :
                default :
                    imgView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A single Toast is reused, so a quick second message replaces the text of the first instead
     * of queueing a new toast.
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
     * Both time setters look up their view once and cache it. A missing view makes the call do
     * nothing.
     */
    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the receivers'
     * checks always see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // stops the blinking of the current time and leaves it visible
    private void startBlink() {
        // Does nothing until setCurrentTime has found and cached the time view.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    /**
     * Returns a "listening to" message describing the provided track.
     */
    private String describeTrack(AudioItem track)
    {
        String result = "";

        boolean hasTitle, hasInfo, hasPerformer, hasDate;

        if (track != null) {
            String title = track.title;

            hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String performer, date, popInfo;

                performer = track.artist;
                date = track.year;
                popInfo = track.album;
                hasPerformer = (performer != null && performer.length() > 0);
                hasDate = (date != null && date.length() > 0);
                hasInfo = (popInfo != null && popInfo.length() > 0);

                // Example: title T, artist A, no year and album B give T (A, B), and a remote
                // track then gets a space and its uri. Without a title, the uri alone is used.
                // With neither, the listening-to text receives an empty string.
                if (hasPerformer || hasDate || hasInfo) {
                    title += " (";
                    if (hasPerformer) {
                        title += performer;
                        if (hasDate) {
                            title += ", " + date;
                            if (hasInfo) {
                                title += ", " + popInfo;
                            }
                        }
                        else if (hasInfo) {
                            title += ", " + popInfo;
                        }
                    }
                    else if (hasDate) {
                        title += date;
                        if (hasInfo) {
                            title += ", " + popInfo;
                        }
                    }
                    else if (hasInfo) {
                        title += popInfo;
                    }
                    title += ")";
                }

                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    result = title + track.uri;
                }
                else {
                    result = title;
                }
            }
            else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    result = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * After the write-settings page, granted access sends the stored request back into
     * setRingtoneWithPermission, which may still ask for storage permission. Without access, the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ANDROID_M_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing telephony service counts as having phone service; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Requires mounted external storage, a valid index, a non-stream item and, for ringtones only,
     * phone service. SetRingtoneService receives the item, the list folder and the type. Each
     * failed condition shows a toast naming the reason.
     */
    private void setAudioAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(Audio41224.this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        }
                        else {
                            // a ringtone can't be set on a device without phone service
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio41224.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio41224.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // external storage isn't mounted
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names. Any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(final int type)
    {
        String ringtoneName = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE :
                ringtoneName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                ringtoneName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                ringtoneName = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneName;
    }

    // tells whether the cache service has the given file on disk
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or with an empty name. Otherwise the service
        // resolves the name to a path, which is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, carrying over the current track and player state.
    private void reflectAudioService(Playlist list) {
        // With no service list, the new list is handed straight to the service. When the service
        // list matches neither the current field nor the new list, the method returns and the
        // service keeps its own list.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.matches(list)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // the same item and then by uri. A result of -1 is not applied.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = list.indexOf(current);
                            if (index == -1) {
                                index = list.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (list.isValidIndex(index)) {
                        list.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current player state before it is handed over.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
