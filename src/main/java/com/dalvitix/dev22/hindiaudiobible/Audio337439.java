/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and elapsed and total times, and drives playback through a bound
 * AudioService. The playlist is either built at once from resource arrays or, when those arrays
 * mark it as expandable, loaded or expanded by Audio337439_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver; playback changes reach AudioServiceReceiver
 * the same way. onStart binds the audio and cache services and registers the receivers, and onStop
 * undoes all of it, so audioService and audioCacheService can be null at almost any call and most
 * methods check them. Shuffle and repeat modes live in shared preferences and are pushed to both
 * the local playlist and the service's playlist. Per-track context menus lead to a track-info
 * dialog, sharing, cache actions and setting a track as ringtone, notification or alarm sound
 * behind a two-step permission flow.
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

public class Audio337439 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean startupFlag = true;

    /**
     * Ad helper.
     */
    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it is
     * true between a retain call and the next pause of the following activity instance.
     */
    private boolean configurationRetained;

    /**
     * Looked up in onCreate and treated as present from then on: playTrackAt, refreshSeekBar, the
     * prev and next handlers and AudioServiceReceiver call getAdapter() on it with no null check,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * Used both to scroll to the saved row in refreshAdapter and to read the first fully visible
     * row in savePlaybackState; both methods tolerate it being null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's own playlist. It is null until built in onCreate or delivered by the playlist
     * manager, and it can be replaced by the service's instance in onServiceConnected when the two
     * match, after which both share one object and index changes made here are seen by the
     * service.
     */
    private Playlist playlist;

    /**
     * True when the track resource arrays say the playlist must go through the playlist manager.
     * It is saved in instance state and decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both a playlist and the service are available; onCreate resets
     * it to false, and refreshAdapter and onServiceConnected clear it again after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and is kept across recreation through instance state.
     */
    private boolean needRefreshAction;

    /**
     * Remembers that the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found; saved and restored with the
     * instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Null when the menu has not been built yet or the refresh item was removed; startRefreshing
     * and stopRefreshing test it before changing the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Starts at -1 and is passed to LabelFormatter.getLabel to build fallback share text when no
     * title could be found.
     */
    int playingIndex = -1;

    /**
     * Obtained in onCreate before any receiver is registered; onStart registers and onStop
     * unregisters all three receivers through it, so they only get broadcasts sent inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Receiver for intents sent by the AudioService.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for playlist intents.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reacts to the playlist manager's result actions. LOADED and EXPANDED install the manager's
     * current playlist, NOT_LOADED falls back to expanding from resources, and the ERROR case for
     * a failed expansion only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced: the service is handed the new list only
                // when it is bound and either holds no playlist or holds one that matches the old
                // local list. If it is playing some other playlist, it is left alone here.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                // Modes are read from preferences before the swap so the incoming playlist takes
                // the user's current shuffle and repeat choice rather than whatever the stored
                // file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist newPlaylist = Audio337439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    // Runs after the field already points to newPlaylist, so inside
                    // syncServicePlaylist the comparison with the field and with the argument see
                    // the same list.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaybackMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path writes the playlist back here; the EXPANDED path relies
                    // on the SAVE_AFTER_EXPANDING extra that expandPlaylist sends with its
                    // request.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // If the service is paused on this same playlist, the elapsed-time text starts
                    // blinking again, as it would after a pause broadcast.
                    refreshSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy exists, so the playlist is rebuilt from the resource arrays
                // through the manager; the reply comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same service rule as the LOADED case: only a bound service with no playlist, or
                // with one matching the previous local list, receives the expanded list.
                boolean updateService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                Playlist newPlaylist = Audio337439_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaybackMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Outside the null check so the spinner stops even when the manager had no
                // playlist to hand back.
                stopRefreshing();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The extra holds the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any name that is not a constant, and a missing
                // extra is skipped by the null check.
                String status = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Of the three error kinds only ERROR_EXPANDING triggers an action, because
                    // only expansion starts the refresh spinner.
                    PlaylistStatus mediaStatus = PlaylistStatus.valueOf(status);
                    if (mediaStatus == PlaylistStatus.ERROR_SAVING) {
                    } else if (mediaStatus == PlaylistStatus.ERROR_LOADING) {
                    } else if (mediaStatus == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshing();
                    }
                }
            }
        }
    }

    /**
     * Receiver for intents from the set ringtone service.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Matches the two result actions that SetRingtoneService broadcasts, RINGTONE_SET and ERROR;
     * neither branch takes any action on them.
     */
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
     * Only written by applyToolbarColors when it is given a background colour other than -1.
     */
    private int controlsBackgroundColor;

    /**
     * Status string.
     */
    private String statusText;

    /**
     * Audio service interface.
     */
    private AudioService audioService;

    /**
     * {@code true} if bound to the audio service; {@code false} otherwise.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService so a second onStart cannot bind again while the first binding is
     * still pending; onStop clears it together with serviceBound after unbinding, and playTrackAt
     * sets it when it binds.
     */
    private boolean bindingInProgress = false;

    /**
     * Binds this Activity to the AudioService.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on the main thread once the AudioService binding completes; it syncs the controls,
        // reconciles the two playlists, then plays any track requested at launch.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; if get() yields null,
            // audioService stays null and the null checks below skip the playlist work.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done first so the seek bar, times and buttons reflect what the service is already
            // doing before any playlist is handed over.
            refreshSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // Reconciliation: an empty service gets the local list, while a service already
            // holding a matching list keeps its own instance, which the activity and adapter then
            // adopt so current index and shuffle order are shared.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launch intent. The track is started only if the
                // service is stopped, or paused on a different playlist, so a track of this
                // playlist that is already playing or paused is not restarted; the request is
                // consumed either way.
                if (autoPlayTrack >= 0) {
                    final boolean isPlayingSelf = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingSelf)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are refreshed last so they reflect the preference-backed modes after any
            // playlist swap above.
            updateShuffleIndicator(getPlaybackMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, which makes onStop skip unbindService.
            serviceBound = false;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other value load the shuffle icon and tint it with the dimmer secondary colour. Nothing
     * happens when the layout has no shuffle button.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playbackMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Active modes use the accent colour and OFF uses the secondary colour; ONE_TRACK switches to
     * the repeat-one icon, and the other two modes use the plain repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getThemeColor(this,
                                    R.attr.colorPrimary));
                    repeatButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(
                            accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * BlinkTimer task and runnable used to blink the currentTimeView when the
     * audio is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each timer tick flips the elapsed-time view between visible and invisible. Because
            // blinkVisible starts false, the first tick hides the text; resetTitleBlink stops the
            // timer and forces the view visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag always holds the state for the next tick, so the view alternates on
                // every run.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Current time view blink state: {@code true} if visible; {@code false} if
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Seek bar updater objects and runnable.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Reads the service position once per run and reposts itself on the seek bar every 1000 ms
     * only while the service reports playing, so the loop ends by itself on pause or stop and is
     * restarted by refreshSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service or no seek bar, for example after onStop nulls seekBar, the runnable
            // neither updates nor reposts, which ends the loop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position; the text then shows 0:00
                    // instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Display rotation value.
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, taken from the launching {@link Intent}.
     */
    private int autoPlayTrack = -1;

    /**
     * Pending permission request and the track it applies to.
     */
    private int pendingRequestCode = -1;

    /**
     * Together with pendingRequestCode this keeps the chosen action and track index across the
     * permission dialog, the system permission request and the write-settings screen; -1 in both
     * means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * True while the track-info dialog (id 2) is shown; it is cleared by the dialog's OK button or
     * by cancelling, and it is saved so onCreate knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog; captured in onSaveInstanceState and re-applied in
     * onPrepareDialog, while loadTrackInfo resets it to 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track-info dialog; onPrepareDialog hides the heading, line and text
     * of any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;

    /**
     * Item whose info is being fetched for dialog 3; it is parcelled into instance state so a
     * rotation during the fetch can restart it in onPrepareDialog.
     */
    AudioItem pendingAudioItem;
    /**
     * The fetch in flight, if any; it is cancelled by the progress dialog's cancel handler and by
     * onDestroy, and cleared by loadTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to instance state and compared in isNewTrackInfo; a live stream
     * whose uri equals it is not fetched again, and empty metadata is shown instead.
     */
    volatile String lastInvalidInfoUrl;

    /**
     * Set to null whenever the cache service disconnects.
     */
    private CacheListener trackInfoLoader;

    /**
     * These switches decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; with the values here, only sharing and track info
     * appear.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When true the share item is forced onto the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Returns whether ads are enabled for this activity.
     *
     * @return {@code true} if ads should be enabled; {@code false} otherwise.
     */
    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    /**
     * {@link AudioCacheService} interface.
     */
    private AudioCacheService audioCacheService;

    /**
     * {@code true} if bound to the {@link AudioCacheService}; {@code false}
     * otherwise.
     */
    private boolean cacheServiceBound;

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef; the fields set here are what
            // onStop checks before unbinding.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Each time the binding completes, the service first switches to the common cache data
            // file and then merges this screen's own cache file, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337439_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cleared together with the bound flag; onStop also sets audioCacheService to null
            // after unbinding.
            trackInfoLoader = null;
        }
    };

    /**
     * Brings the cache states of the playlist items in line with the cached
     * files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(): doInBackground and onPostExecute read the activity's
         * playlist, services and list without checking this reference.
         */
        Audio337439 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            // With no playlist or no cache service nothing is checked, and the task reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoCache = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingSelf = activity.playlist.matches(
                            activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item, and isCurrentItem is computed against it for every row.
                    AudioItem currentItem = playingSelf ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Items for which the cache service is not ready are skipped for file checks
                    // but still get the play-state update further down.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Cache records are only read and changed once the service reports the
                            // url as ready.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A cached record stays cached only if caching is enabled, the
                                    // record names a non-empty file, and that file exists. For
                                    // example, with caching disabled autoCache is false, so every
                                    // cached record is unflagged and changed becomes true.
                                    boolean hasCacheFile = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (!hasCacheFile) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state without the cached flag is
                                    // settled either way: flagged cached if its file exists,
                                    // otherwise reset to NONE. Both outcomes count as a change.
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = autoCache &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                        .exists();
                                        if (hasCacheFile) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Auto-download only fires for QUEUED items that are downloadable
                                // and not live streams; starting a download does not mark the list
                                // as changed.
                                if (downloadAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingSelf || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on an item that is not the
                                    // service's current item of this playlist is turned into
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the
                            // record as it is.
                            if (playingSelf && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file reconciliation runs; no play
                    // states or downloads are touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean hasCacheFile = autoCache &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists();
                                    if (!hasCacheFile) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasCacheFile = autoCache &&
                                                activity.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                new File(activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                        .exists();
                                        if (hasCacheFile) {
                                            activity.audioCacheService.setFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object to onPostExecute, which
            // casts it back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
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
     * Cache service receiver class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every intent it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Cancelled and cleared in onStop before the cache service is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Main title time TextView reference.
     */
    private TextView currentTimeView;

    /**
     * Total audio length TextView reference.
     */
    private TextView totalTimeView;

    /**
     * Status ("now playing") TextView reference.
     */
    private TextView trackTitleView;

    /**
     * Play button reference.
     */
    private ImageButton playButton;

    /**
     * Pause button reference.
     */
    private ImageButton pauseButton;

    /**
     * SeekBar reference.
     */
    private SeekBar seekBar;

    /**
     * Status toast instance.
     */
    private Toast statusToast = null;

    /**
     * Accent color.
     */
    private int accentColor = 0xdfffffff;

    /**
     * Secondary color.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * Returns the activity class names.
     *
     * @return Activity class array.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets the content view layout for this {@link AndromoActivity}.
     */
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns the title of this {@link AndromoActivity}.
     *
     * @return Title.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337439_activity_title);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen. It inflates the controls, wires click listeners, restores track-info
        // and menu state from the bundle, then either asks the playlist manager for the playlist
        // or builds it directly from resources, and finally reads the display rotation and applies
        // theme colours.
        super.onCreate(savedInstanceState);
        // Must be obtained before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        final int titleId = R.string.Audio337439_activity_title;
        setActivityTitle(titleId);

        // The controls are inflated into the stub; with an inflated id of -1 the inflated view
        // keeps the id from its own layout, and a failed inflate hides the stub.
        final ViewStub stubViewControlsLayout =
                (ViewStub) findViewById(R.id.music_controls);
        if (stubViewControlsLayout != null) {
            stubViewControlsLayout.setLayoutResource(R.layout.music_controls);
            stubViewControlsLayout.setInflatedId(-1);

            final View inflatedView = stubViewControlsLayout.inflate();
            if (inflatedView == null) {
                stubViewControlsLayout.setVisibility(View.GONE);
            }

        }

        // Play and pause buttons are cached in fields, and updatePlayPauseButtons reuses them and
        // looks them up again only when null.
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
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view and its linear layout manager are set here, before refreshAdapter
        // attaches the adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the activity is being recreated with the track-info dialog open or a fetch
        // pending; it forces the playlist to be loaded with a maximum age of 0.
        boolean trackInfoDialogShowable = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoDialogShowable = showingTrackInfo;

            // All keys read here mirror the ones written in onSaveInstanceState; missing strings
            // come back as null, and TrackInfoScrollY falls back to 0.
            lastInvalidInfoUrl =
                    savedInstanceState.getString("LastBad7Html");

            pendingAudioItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoDialogShowable = true;
            }

            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                    "StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Menu state is restored so onCreateOptionsMenu can rebuild the refresh item and
            // spinner exactly as before recreation.
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean(
                            "NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning nothing to auto-play; a value of 0 or more is
        // consumed once the service connects or the adapter is refreshed.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                    false);
        }

        // Reset on every creation so only an explicit request later can start track 0.
        autoPlayPending = false;

        // When the manager is idle the activity starts the work itself; when it is already loading
        // or expanding, its broadcast will deliver the playlist and nothing is started twice.
        if (!Audio337439_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio337439_track_types,
                    R.array.Audio337439_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms. That limit applies on a normal
                // start, while restoring the track-info dialog or a pending fetch passes 0
                // instead.
                final long maxAge = !showingTrackInfo &&
                        !trackInfoDialogShowable ?
                        24 * 60 * 60 * 1000 : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that does not need expanding is built synchronously from the title,
                // file, description and type arrays, takes the stored modes and uses the class
                // name as its id, and is then shown at once.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio337439/playlist_351960_214224_337439";
                Playlist.PlaylistExpander tracks = expander
                        .addTracks(this, R.array.Audio337439_track_files,
                                R.array.Audio337439_track_titles,
                                R.array.Audio337439_track_descriptions,
                                R.array.Audio337439_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getPlaybackMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity already restored
            // both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio337439_track_types,
                                R.array.Audio337439_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or defers it through
            // startProgressWhenReady until the menu exists.
            if (Audio337439_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The default display's rotation is stored once at creation; a missing display leaves -1.
        WindowManager windowMgr =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Computes accentColor and secondaryColor and tints the controls: play, pause, previous, next,
     * title and both times use the accent colour, and the shuffle and repeat indicators use the
     * secondary colour.
     */
    private void applyThemeColors(int themeColor) {
        // -1 is also the int value of opaque white (0xFFFFFFFF), so passing white selects the
        // theme-derived colour. If the toolbar theme attribute does not resolve (0), accentColor
        // keeps its previous value.
        if (themeColor == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveResourceId(this,
                            R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this,
                                toolbarTheme));
            }
        } else {
            accentColor = themeColor;
        }

        // secondaryColor equals the accent colour unless the toolbar theme resolves, in which case
        // it becomes that theme's inactive variant of the accent colour.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    accentColor);
        }

        // Views are looked up again here rather than taken from the fields, because this also runs
        // from applyToolbarColors after onCreate.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(
                    secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Applies the specified colors to this activity.
     *
     * @param backgroundColor Background color.
     * @param themeColor      Theme color.
     */
    @Override
    protected final void applyToolbarColors(int backgroundColor,
            int themeColor) {

        // A background of -1 leaves the controls' background as it is; as with the theme colour,
        // opaque white has the same int value and is treated the same way.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;

            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }


        }

        applyThemeColors(themeColor);

    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Returns the analytics event prefix, in lower case.
     *
     * @return Event prefix.
     */
    private static String getEventPrefix() {
        // Lower-casing "Audio" gives "audio", so the method always returns "audio_event".
        final String identifier = "Audio".toLowerCase();
        return identifier + "_event";
    }
    
    @Override
    protected void onStart() {
        // Binds the audio service unless already bound or binding, binds the cache service,
        // registers the three local receivers, then refreshes the seek bar.
        super.onStart();

        // The player type is read from preferences on every start.
        mediaMode = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 0 both creates the service if needed and binds to it;
        // onServiceConnected completes the setup.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent intent = new Intent(
                        "com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                        0);
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start where it is not bound; its connection callback
        // sets cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The receiver fields are null after onStop, so each receiver is registered once per
        // visible period and never twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                                filter);
            }
        }

        // Before the audio service connects this resets the controls to the no-track state;
        // onServiceConnected calls it again with the service available.
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        // Only for a manager-backed playlist: ads are refreshed and the manager's status decides
        // whether to re-expand (EXPANDED) or reload the saved copy with a one-day limit (SAVED);
        // any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus mediaStatus =
                    Audio337439_PlaylistManager.getStatus(this);
            if (mediaStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (mediaStatus == PlaylistStatus.SAVED) {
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
    protected void onPause() {
        // The list position and player state are written on every pause, so refreshAdapter can
        // scroll back to the same row.
        super.onPause();

        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again if a configuration
        // change follows.
        configurationRetained = false;
    }

    /**
     * Refreshes the content ad.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only a manager-backed playlist is written to its file.
        if (playlistExpandable) {
            // The playlist is written only when the manager is neither saving nor expanding it.
            if (!Audio337439_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only when a binding completed; the service references are dropped so
        // later code sees null.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        // All receivers are unregistered and nulled, matching the null checks in onStart.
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

        // Nulling trackTitleView makes the next refreshSeekBar set the title from the service
        // again; nulling seekBar stops progressUpdater at its next tick.
        trackTitleView = null;

        seekBar = null;

        // Also clears any deferred spinner request, since refreshMenuItem may be rebuilt later.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled before the activity goes away so its results are not delivered to
        // a dead screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;

        audioService = null;
        // Stops the blink timer so it no longer toggles the time view.
        blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being recreated for a configuration change.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingAudioItem);
        }

        outState.putString(
                "LastBad7Html",
                lastInvalidInfoUrl);

        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is captured only while the info dialog is up and its scroll view
        // exists; otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollViewView =
                        trackInfoView.findViewById(
                                R.id.scrollview);
                if (scrollViewView != null) {
                    trackInfoScrollY = scrollViewView.getScrollY();
                    outState.putInt("TrackInfoScrollY",
                            trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        // statusText is restored in onCreate and written straight to the title view.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager an empty playlist shell with path, load policy, modes and id, then asks it
     * to expand the tracks from the resource arrays named in the intent and to save the result to
     * the JSON file. The answer comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337439_PlaylistManager.class);
        
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.path = "Audio337439/playlist_351960_214224_337439";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The shell must be registered with the manager before the service starts, since the
        // manager works on its current playlist.
        Audio337439_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio337439_track_files);
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio337439_track_titles);
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio337439_track_descriptions);
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio337439_track_types);
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                "Audio337439_playlist.json");
        expandIntent.putExtra(
                "com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PlaylistManagerReceiver sees EXPANDED or an expansion error, or
        // until onStop.
        startRefreshing();
    }

    /**
     * Attaches the playlist to the list and scrolls to the saved row, then carries out a pending
     * auto-play once both playlist and service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as context, context-menu listener
        // and click listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audio337439));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex comes from the activity-private preferences written by savePlaybackState and
        // defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex =
                    prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play waits until both the playlist and the service exist; without them the requests
        // stay pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean isPlayingSelf =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingSelf)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Track 0 is started only if the service is stopped or paused on another playlist.
                // For example, a service paused on this playlist plays nothing, yet the pending
                // flag is still cleared below.
                final boolean isPlayingSelf =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingSelf)) {
                    playTrackAt(0);
                }
            } else {
                // Nothing pending: return without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }

    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventPrefix();
        getString(R.string.Audio337439_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337439");
    }

    /**
     * Plays the playlist track at the specified index.
     *
     * @param playIndex Track index to play.
     */
    private void playTrackAt(int playIndex) {
        // Selects the track in the local playlist, looks it up through the adapter, hands the
        // whole playlist to the service and starts playback at that index with a service intent.
        // If there is no adapter or no item at the index, it stops after changing the index; with
        // no service, nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(playIndex);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(playIndex);
        }
        if (item == null) {
            return;
        }

        // The playlist is handed over before the PLAY intent, so the TRACK_INDEX extra refers to
        // this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                    playIndex);
            startService(playIntent);

            // Forces refreshSeekBar to set the title from the service for the new track.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position and player
     * state go to getPreferences(MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.dalvitix.dev22.hindiaudiobible.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, stores the
     * mode's name, and shows the toast text when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                // commit() writes synchronously, so getRepeatMode reads the new value at once.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling where needed,
     * then updates the indicator, stores the mode's name and shows the optional toast.
     */
    private void setPlaybackMode(Playlist.ShuffleMode playbackMode,
                                 String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playbackMode;
            // Each switch to SHUFFLE reshuffles the local playlist, even when it was already
            // shuffled.
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playbackMode;
            if (playbackMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when there is no local playlist or when
                // hasSameOrder reports an order different from the local one.
                final boolean updateShuffle =
                        playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (updateShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playbackMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        playbackMode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored name defaults to OFF when absent, and valueOf either returns a constant or throws
     * IllegalArgumentException for an unknown name. The fallback chain below therefore runs only
     * when getPrefs returns null: the local playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode playbackMode = null;
        SharedPreferences prefs =
                getPrefs();
        if (prefs != null) {
            String name = prefs
                    .getString(
                            "PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL
                                    .name());
            playbackMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (playbackMode == null) {
            if (playlist != null) {
                playbackMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackMode = audioService.getShuffleMode();
            } else {
                playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Saves the state of playback to preferences.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, the player state name and the current track index.
        // Without a layout manager nothing is saved.
        if (layoutManager == null) {
            return;
        }

        // -1 means no row is fully visible, for example with an empty list; it is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // Player state and current track are saved only when a playlist exists; otherwise
                // the previous values stay in the preferences.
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareMenuItem =
                    menu.findItem(R.id.share);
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

        // The refresh item is captured for the spinner; a spinner requested earlier through
        // startRefreshing is started here now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on so the base class can add its own entries.
        return super.createOptionsMenu(inflater, menu);
    }


    /**
     * Prepares the Options menu.
     *
     * @param menu Menu.
     *
     * @return {@code true} if the menu was prepared; {@code false} otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown and checks the submenu entries matching the stored
        // modes. For example, ALL_TRACKS checks repeat_mode_all and SHUFFLE checks
        // shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode playbackMode = getPlaybackMode();
                int shuffleModeId = playbackMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(shuffleModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId =
                        repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                                R.id.repeat_mode_single :
                                repeatMode == Playlist.RepeatMode.ALL_TRACKS ?
                                        R.id.repeat_mode_all :
                                        R.id.repeat_mode_off;
                MenuItem menuItem = submenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true. The shuffle cases set it to false so the base class also sees them,
        // and the repeat cases do so only when there is no playlist.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share:
                String what = "";
                // A service holding a track supplies the share text: the now-playing text
                // formatted with listening_to (skipped when it is empty or equal to the no_track
                // string), plus the item's uri when it is remote.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                        what = title;
                    }
                    // The uri is appended with a separating space only when some text already
                    // exists.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        what += (what.length() > 0 ? " " : "") +
                                audioItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the local current item is used; -1 means no track
                    // is selected, which leaves the text empty.
                    final int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        what = buildTrackTitle(audioItem);
                    }
                }
                // Empty text falls back to the listening_to string formatted with the label for
                // playingIndex.
                if (what.length() == 0) {
                    what = getString(R.string.listening_to,
                            LabelFormatter.getLabel(this, playingIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(shareIntent);
                break;
            // This entry always shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Saves the list position first, then re-expands the playlist from resources with the
            // spinner shown.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio337439_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337439");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // The three repeat entries need a playlist; without one they fall through to the base
            // class.
            case R.id.repeat_mode_off:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist == null) {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            default:
                handled = false;
                break;
        }
        // The base class is consulted only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both service and local playlist exist and the service's playlist matches the
     * local one; the seek bar, buttons and receivers all depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions or a missing playlist produce no menu entries at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise the generic header title
            // is used.
            menu.add(6, position,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * This hook is called whenever an item in a context menu is selected.
     *
     * @param item The context menu item that was selected.
     * @return Boolean Return false to allow normal context menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Routes a context menu choice by group id, using the item id as the track index set in
        // onCreateItemContextMenu.
        int itemId = item.getItemId();
        // -1 is not a track index, so such items go to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent OptionChosenIntent = null;

        // Groups 1 to 3 share a two-step flow: without the write-settings permission the settings
        // screen is requested first, and onActivityResult resumes with the storage-permission
        // step, which finally calls setRingtoneFromTrack.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, itemId);
                    }
                }

                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND,
                                itemId);
                    }
                }

                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, itemId);
                    }
                }

                break;

            // Sharing builds its text with buildTrackTitle and sends it as plain text through
            // ACTION_SEND; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String what = buildTrackTitle(audioItem);
                            if (what.length() == 0) {
                                what = getString(R.string.listening_to,
                                        LabelFormatter.getLabel(this, playingIndex));
                            }
                            OptionChosenIntent =
                                    new Intent(Intent.ACTION_SEND);
                            OptionChosenIntent.setType(("text/plain"));
                            OptionChosenIntent.putExtra(Intent.EXTRA_TEXT,
                                    what);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                    if (OptionChosenIntent != null) {
                        startActivity(OptionChosenIntent);
                    }
                }

                break;

            // Stores the item and shows dialog 3; onPrepareDialog then starts the fetch that
            // matches the item's type.
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Downloads the track and plays it afterwards: a PLAY intent carrying track index,
            // player type, playlist id, the manager's action prefix, title and a pending intent to
            // reload the saved playlist is wrapped in a PendingIntent and given to the cache
            // service.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code from IdGenerator makes each PendingIntent distinct;
                        // PendingIntents with the same request code and an equal intent are
                        // otherwise shared by the system.
                        final int pendingIntentRequestCode =
                                IdGenerator.next();
                        final Playlist itemPlaylist = playlist;
                        final String notificationTitle = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null,
                                Audio337439.this, AudioService.class);
                        playIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                                itemId);
                        playIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                                0);
                        if (itemPlaylist != null) {
                            playIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337439_PlaylistManager.getActionPrefix());
                        if (notificationTitle != null &&
                                !notificationTitle.isEmpty()) {
                            playIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
                                    notificationTitle);
                        }
                        // The load intent lets the service reload the playlist from the JSON file
                        // before playing.
                        Intent loadIntent = Audio337439_PlaylistManager.createLoadIntent(
                                Audio337439.this,
                                "Audio337439_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        Audio337439.this,
                                        IdGenerator.next(),
                                        loadIntent, 0));
                        // If the cache service is bound, the download is queued directly;
                        // otherwise a DOWNLOAD intent with AUTOPLAY true and the pending intent
                        // starts it.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(
                                        Audio337439.this,
                                        pendingIntentRequestCode,
                                        playIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false,
                                        true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getString(R.string.Audio337439_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337439");
                        } else {
                            Toast.makeText(Audio337439.this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }

                break;

            // Download only, with AUTOPLAY false when sent as an intent; live streams and items
            // that are not downloadable are skipped.
            case 12:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }

                break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            case 14:
                playTrackAt(itemId);
                getEventPrefix();
                getString(R.string.Audio337439_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337439");
                break;

            case 15:
                playTrackAt(itemId);
                getEventPrefix();
                getString(R.string.Audio337439_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337439");
                break;

            // Pause (16) and stop (17) act only when the service is playing this playlist and the
            // chosen row is its current index; any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null, Audio337439.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null, Audio337439.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }

                break;

            // Restarting from zero: for the current track the service seeks to 0 and the stored
            // progress is reset, for any other track only the stored progress is reset, which
            // needs the cache service. The list is repainted only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistUpdated = false;
                    if (playlist.matches(
                            audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        playlistUpdated = true;
                    } else if (audioCacheService != null) {
                        // For a track that is not current, only the cache service's stored
                        // progress changes.
                        final String cacheUrl = playlist.getUri(itemId);
                        audioCacheService.setProgress(cacheUrl, 0);
                        playlistUpdated = true;
                    }
                    if (playlistUpdated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached copy either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the event.
        return true;
    }

    /**
     * These values are context-menu group ids, permission request codes echoed back to
     * onRequestPermissionsResult, and pendingRequestCode values; they are mapped to
     * RingtoneManager types in requestRingtonePermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1;

    private static final int NOTIFICATION_SOUND = 2;

    private static final int ALARM_SOUND = 3;

    /**
     * Records the request, then either asks for storage write permission, showing a rationale
     * dialog first when the platform asks for one, or, when it is already granted, sets the sound
     * at once and clears the pending state.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission the actual work happens later in onRequestPermissionsResult,
        // which reads pendingTrackIndex.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which still holds
                                // requestCode unless a cancel cleared it.
                                ActivityCompat.requestPermissions(Audio337439.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: RINGTONE to TYPE_RINGTONE,
            // NOTIFICATION_SOUND to TYPE_NOTIFICATION, ALARM_SOUND to TYPE_ALARM.
            switch (requestCode) {
                case RINGTONE:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the work is done, so a later onActivityResult does not repeat it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(msg)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel,
                                clickListener)
                        .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] grantedPermissions, int[] permissionResults) {
        // Only the first result is checked, since each request asks for a single permission; a
        // denial does nothing.
        switch (requestCode) {
            case RINGTONE:
                if (permissionResults.length > 0 &&
                        permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND:
                if (permissionResults.length > 0 &&
                        permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND:
                if (permissionResults.length > 0 &&
                        permissionResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, grantedPermissions,
                        permissionResults);
        }

        // Pending state is cleared for every request code, including ones passed to the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why the settings screen is needed and, on OK, opens the system write-settings page
     * for this package; the result returns to onActivityResult under WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent changeWriteSettingIntent =
                                new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        changeWriteSettingIntent.setData(Uri.parse(
                                "package:com.dalvitix.dev22.hindiaudiobible"));
                        // The request code lets onActivityResult recognise the return from the
                        // settings page.
                        startActivityForResult(changeWriteSettingIntent ,
                                WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * Before API 23 (M) this permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Called when a metadata fetch finishes, possibly off the main thread; the work is posted to
     * uiHandler so dialog and field updates happen on the main thread.
     */
    void loadTrackInfo(final AudioItem item, final StreamMetadata result) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the progress dialog and discards it so the next request builds a
                    // new one.
                    removeDialog(3);
                    // No result or the empty metadata object shows just the item title, with no
                    // stream statistics.
                    if (result == null || result == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator =
                                System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after two line
                        // separators. For example, item "Station" and song "Song" give "Station",
                        // a blank line, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = new StringBuilder()
                                    .append(item.title)
                                    .append(separator).append(separator)
                                    .append(result.getSongTitle())
                                    .toString();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder shoutcastInfoBuilder
                                = new StringBuilder();
                        // Stream statistics are one line each: online or offline status (online
                        // for any non-zero status), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastInfoBuilder
                                .append(getString(
                                        result.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(
                                        R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners))
                                .append(separator)
                                .append(getString(
                                        R.string.metadata_peak_listeners,
                                        result.peakListeners))
                                .append(separator)
                                .append(getString(
                                        R.string.metadata_max_listeners,
                                        result.maxListeners))
                                .append(separator)
                                .append(getString(
                                        R.string.metadata_bitrate,
                                        result.bitrate));
                        trackInfoShoutcast = shoutcastInfoBuilder.toString();
                    }
                    // Artist, album and year are cleared, so their sections stay hidden; only the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top, and showingTrackInfo marks the dialog
                    // for saving across rotation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the uri differs from
                    // lastInvalidInfoUrl.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                        return;
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                }
            });
        }
    }

    /**
     * A null url is never new; any other url is new unless it equals lastInvalidInfoUrl.
     */
    private boolean isNewTrackInfo(String url) {
        return url != null && !url.equals(lastInvalidInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is the track-info dialog and id 3 the progress dialog shown during
        // a fetch. Each is created once and reused until removeDialog discards it.
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView for onPrepareDialog and for saving the
            // scroll offset.
            case 2:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(
                                trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(
                                            DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            // Cancelling the progress dialog cancels a running fetch and discards the dialog; with
            // no task running, the cancel does nothing more.
            case 3:
                final ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingAudioItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the stored strings, or, for dialog 3, starts the fetch for
        // pendingAudioItem each time the progress dialog is shown.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View trackInfoArtistHeadingView =
                        trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLineView =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoArtistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view; all three show
                // together for non-empty text and are removed from layout (GONE) otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setText(trackInfoArtist);
                        trackInfoArtistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeadingView != null) {
                        trackInfoArtistHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLineView != null) {
                        trackInfoArtistLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistTextView != null) {
                        trackInfoArtistTextView.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumHeadingView =
                        trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLineView =
                        trackInfoView.findViewById(R.id.album_line);
                TextView trackInfoAlbumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setText(trackInfoAlbum);
                        trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeadingView != null) {
                        trackInfoAlbumHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLineView != null) {
                        trackInfoAlbumLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumTextView != null) {
                        trackInfoAlbumTextView.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearHeadingView =
                        trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLineView =
                        trackInfoView.findViewById(R.id.year_line);
                TextView trackInfoYearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setText(trackInfoYear);
                        trackInfoYearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeadingView != null) {
                        trackInfoYearHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLineView != null) {
                        trackInfoYearLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoYearTextView != null) {
                        trackInfoYearTextView.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastHeadingView =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLineView =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView trackInfoShoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setText(trackInfoShoutcast);
                        trackInfoShoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeadingView != null) {
                        trackInfoShoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLineView != null) {
                        trackInfoShoutcastLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastTextView != null) {
                        trackInfoShoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View trackInfoDescriptionHeadingView =
                        trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLineView =
                        trackInfoView.findViewById(R.id.description_line);
                TextView trackInfoDescriptionTextView =
                        (TextView) trackInfoView.findViewById(
                                R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(
                                View.VISIBLE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setText(
                                trackInfoDescription);
                        trackInfoDescriptionTextView.setVisibility(
                                View.VISIBLE);

                        // Scroll restoration sits inside the description branch, so without a
                        // description the saved offset is not applied.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout; a scrollTo before the
                            // content is measured would have nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoDescriptionHeadingView != null) {
                        trackInfoDescriptionHeadingView.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoDescriptionLineView != null) {
                        trackInfoDescriptionLineView.setVisibility(
                                View.GONE);
                    }
                    if (trackInfoDescriptionTextView != null) {
                        trackInfoDescriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a local because the fetch paths below reset the field.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried only if their uri differs from lastInvalidInfoUrl;
                    // otherwise the dialog is filled at once with empty metadata.
                    if (isNewTrackInfo(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        final MetadataFetchTask.Listener listener =
                                new Audio337439MetadataTaskCallback(this, audioItem);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        loadTrackInfo(audioItem, StreamMetadata.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    final MetadataListener listener =
                            new Audio337439MetadataListener(this, audioItem);
                    // Bundled assets are opened through the AssetManager, while other items are
                    // fetched remotely by uri.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task =
                                new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String trackAsset = audioItem.uri;
                            final String trackAssetPath =
                                    playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes the asset path. For example, folder
                            // "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                            // folder leaves "a.mp3".
                            final String fileName =
                                    ((trackAssetPath == null ||
                                            "".equals(trackAssetPath)) ?
                                            trackAsset :
                                            trackAssetPath + "/" + trackAsset);
                            final AssetFileDescriptor fd
                                    = getAssets().openFd(fileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            // A missing asset clears the pending fetch and posts the asset error
                            // runnable instead of showing info.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler .post(
                                        new Audio337439AssetErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        final RemoteFetchTask task = new RemoteFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // A null item, for example after recreation without a pending item, posts the info
                // error runnable and logs the case.
                if (uiHandler != null) {
                    uiHandler.post(new Audio337439InfoErrorRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Request code for the write-settings screen; it must differ from the permission codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings page: with the permission granted and both pending values set,
        // the flow continues to the storage step, otherwise the request is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; otherwise a phone type other than
        // PHONE_TYPE_NONE is needed, so a device without a radio returns false.
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;
        } else {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Checks that external storage is mounted, that the index is valid and that the track is not a
     * live stream, then starts SetRingtoneService with the item, the playlist folder and the sound
     * type. Each failure shows a toast instead.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    String type2 = playlist.folder;
                    // A live stream cannot become a sound; the message names the requested type
                    // through getTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio337439.this, getString(R.string.unable_to_set_live_stream,
                                        getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        final boolean hasTelephony = hasTelephony();
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are set on devices without a radio too.
                        if (!hasTelephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio337439.this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service reports back with RINGTONE_SET or ERROR broadcasts.
                            Intent setRingtoneIntent = new Intent(
                                    Audio337439.this,
                                    SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                    type2);
                            setRingtoneIntent.putExtra(
                                    "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(Audio337439.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio337439.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio337439.this, getString(R.string.unable_to_set_no_external_storage,
                            getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, so callers may pass only those three.
     */
    private String getTypeName(int type) {
        String audioTypeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                audioTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                audioTypeName = getString(
                        R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                audioTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return audioTypeName;
    }

    /**
     * Builds share text as the title followed by present fields in parentheses, and the uri for
     * remote items. For example, title "T", album "A", no artist, year "Y" gives "T (A, Y)", then
     * wrapped with listening_to.
     */
    private String buildTrackTitle(AudioItem audioItem) {
        String what = "";
        if (audioItem != null) {
            final String audioItemTitle = audioItem.title;
            // Without a title the uri is used alone, and no details or remote suffix are added.
            if (audioItemTitle == null || audioItemTitle.length() == 0) {
                final String itemUrl = audioItem.uri;
                if (itemUrl != null && itemUrl.length() > 0) {
                    what = audioItem.uri;
                }
            } else {
                what = audioItemTitle;
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;

                final boolean hasAlbum =
                        album != null && album.length() > 0;
                final boolean hasArtist =
                        artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Album, artist and year appear in that order, joined with ", ", and the
                // parentheses are written only when at least one is present.
                if (hasAlbum || hasArtist || hasYear) {
                    what += " (";
                    if (hasAlbum) {
                        what += album;
                        if (hasArtist) {
                            what += ", " + artist;
                        }
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasArtist) {
                        what += artist;
                        if (hasYear) {
                            what += ", " + year;
                        }
                    } else if (hasYear) {
                        what += year;
                    }
                    what += ")";
                }

                if (audioItem.isRemote()) {
                    what += (what.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
        }
        // The result is always passed through the listening_to format, including when what is
        // still empty.
        what = getString(R.string.listening_to, what);
        return what;
    }

    @Override
    public void onClick(View view) {

        // Handles the player controls and indicators; a null view is ignored.
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the local playlist to the service and starts it at the playlist's current
        // index, or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio337439.this,
                        audioService.getClass());
                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventPrefix();
                getString(R.string.Audio337439_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337439");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null, Audio337439.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(
                        audioService.getStopAction(),
                        null, Audio337439.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the list is repainted, with nothing
            // played.
            if (isPlayingCurrentPlaylist()) {
                final Intent prevIntent =
                        new Intent(audioService.getPreviousAction(),
                                null, Audio337439.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio337439.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent nextIntent =
                        new Intent(audioService.getNextAction(),
                                null, Audio337439.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null){
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio337439.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
            // the new state.
            if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Without the menu item the request is remembered in startProgressWhenReady and honoured in
     * onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu build does not start the spinner.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void refreshSeekBar() {
        // The seek bar is looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service playing another playlist, the seek bar is disabled and
            // the controls are reset to the no-track state.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false /* disabled */);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true /* enabled */);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service when no title view is cached yet
                    // (playTrackAt and onStop clear it), when no status exists, or when the status
                    // is the no-track text.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormatter.format(total));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress loop starts one second later, and only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; it reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // The service seeks only while it plays this playlist, but the
                        // elapsed-time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio337439.this.isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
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
            }
        }
    }

    /**
     * Starts the playlist manager to load the saved playlist.
     *
     * @param maxAge Maximum age, in milliseconds, of the saved playlist.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON playlist if it is not older than maxAge
        // milliseconds; replies arrive as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, which triggers
        // expansion, or ERROR.
        final Intent loadIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.LOAD", null, this,
                            Audio337439_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio337439_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Starts the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager saves whatever is its current playlist, so the local playlist is registered
        // just before the SAVE intent starts; this includes a null playlist.
        final Intent saveIntent = new Intent(
                "com.dalvitix.dev22.hindiaudiobible.Audio337439.PlaylistManager.action.SAVE", null, this,
                            Audio337439_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
                        "Audio337439_playlist.json");
        Audio337439_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or a null list nothing happens. A service without a playlist simply
        // receives the new list; otherwise the service's current track is carried over when its
        // list matches the new one, and the player state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list differs from the field playlist and also from newPlaylist,
                // the method returns and the service keeps its list.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // Only a valid index is applied, so a track not found (-1) leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new list reports the same playing, paused or
                // stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Handing the list over always resets the start position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playback is active and on
     * this playlist. For example, a service playing another playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isPlayingSelf = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlayingSelf ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlayingSelf ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * One toast instance is reused, so repeated taps replace its text instead of queuing several
     * toasts; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(Audio337439.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Both time setters find their view lazily and ignore the call when the layout has no such
     * view.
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
     * statusText is updated even when there is no title view, because it is saved in instance
     * state and compared against the no-track text elsewhere.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The blink may have left the time text hidden, so it is forced visible after stopping;
     * nothing happens before the time view is known.
     */
    private void resetTitleBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service's state, position, now-playing text and error broadcasts;
            // TRACK_CHANGED is matched but needs no action.
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is bound and playing this playlist, so
            // another screen's playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE",
                        0);

                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets time and progress,
                    // before the track has started.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true /* playing */);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the whole seek bar, which also sets the duration and
                    // restarts the progress loop.
                    case Playing:
                        refreshSeekBar();
                        updatePlayPauseButtons(true /* playing */);
                        resetTitleBlink();
                        break;
                    // Paused shows the play button and starts the time blink.
                    case Paused:
                        updatePlayPauseButtons(false /* playing */);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    // Stopped resets progress and time, stops the blink and blanks the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false /* playing */);
                        resetTitleBlink();
                        // The no-track text stays visible after a stop, while any real title is
                        // replaced by an empty string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows may show play state, so the list is repainted after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra is read as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title =
                        intent.getStringExtra(
                                "com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and a real
                // title is shown, the new text is blanked so a stopped player does not show a
                // title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() ==
                                AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                final String errorText = intent.getStringExtra(
                        "com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // A missing error message leaves the title unchanged.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Audio service media mode.
     */
    private PlayerType mediaMode = PlayerType.STREAM;
}
