/*
 * Shows a list of audio tracks and drives playback by binding to AudioService and
 * AudioCacheService and sending them intents. The playlist comes from one of two places. It is
 * built at once from resource arrays, or, when the track list is expandable,
 * Audio337426_PlaylistManager loads or expands it into a JSON file and reports back through local
 * broadcasts. PlaylistManagerReceiver turns those broadcasts into the shared currentPlaylist
 * field. AudioServiceReceiver and a once-a-second runnable keep the seek bar, times, title and
 * play/pause buttons in step with the service, but only while the service's playlist matches
 * currentPlaylist. Services and receivers are bound and registered in onStart and released in
 * onStop, while repeat and shuffle modes are kept in shared preferences. Per-track context menus
 * lead to sound setting, sharing, cache actions and a track-info dialog, through permission checks
 * and background tasks.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener that PlaylistAdapter calls back for each row.
 */
public class Audio337426 extends AndromoActivity implements View.OnClickListener,
                                          PlaylistAdapter.ContextMenuListener,
                                          PlaylistAdapter.ItemClickListener {
    /**
     * Launch-intent extra with the index of the track to start; onCreate copies it into
     * autoPlayTrack, and a missing extra gives -1, meaning no autoplay.
     */
    private static final String EXTRA_AUTOPLAY_TRACK =
        "AutoPlayTrack";

    /**
     * Handles replies from Audio337426_PlaylistManager and adopts the manager's static current
     * playlist as currentPlaylist. It then reapplies the repeat and shuffle modes read from
     * preferences, so the stored modes override whatever modes the loaded or expanded list holds.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // shouldPlay is worked out before currentPlaylist is replaced. It is true only
                // when the service is bound and either has no playlist or is already on the old
                // currentPlaylist, so a service busy with some other playlist is not handed the
                // new one here.
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(currentPlaylist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's result is read from a static slot, not from the intent; a null
                // result leaves the old playlist and every view untouched.
                Playlist playlist = Audio337426_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The service gets the new list, keeping its current track where it can,
                    // before the list view, icons and file are updated.
                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Only the LOADED branch saves here; the EXPANDED branch skips this step, and
                    // the expand request sent by expandPlaylist already asks the manager to save
                    // after expanding.
                    savePlaylist();

                    if (shouldPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    // Update Controls.
                    updatePlaybackUi();

                    // A paused service on this list makes the elapsed-time label blink, the same
                    // way a Paused state broadcast does.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the list is rebuilt from the resource arrays
                // through an expand request, whose reply arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same adoption steps as PLAYLIST_LOADED, with the same shouldPlay rule, but
                // without saving or touching the blink timer.
                boolean shouldPlay = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(currentPlaylist)) {
                    shouldPlay = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio337426_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updatePlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (shouldPlay) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // Expansion is over whether or not a playlist came back, so the refresh spinner
                // started by expandPlaylist stops on both paths.
                stopRefreshAnimation();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws on an
                // unknown name. Of the error kinds, only ERROR_EXPANDING changes the screen, by
                // stopping the refresh spinner.
                String statusStr = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
            // Not registered by this activity; nothing to handle.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service's playlist matches currentPlaylist, so playback of another list never moves this
     * screen's seek bar, buttons or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                // Broadcasts are only relevant while the service plays this playlist.
                return;
            }
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState name; a null or unknown value makes
                // valueOf throw.
                String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Preparing counts as playing for the buttons, stops any blink, and zeroes the
                    // bar and elapsed time for the incoming track after taking the title from the
                    // service.
                    case Preparing :
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    case Stopped :
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // the position is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // The title is blanked only when it shows real text; a title that already
                        // reads as the no-track string, or no title at all, is left as it is.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing rebuilds the whole control set through updatePlaybackUi, which also
                    // schedules progressRunnable for the once-a-second position updates.
                    case Playing :
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // Paused leaves the bar at its position, shows the play button and starts the
                    // elapsed-time blink.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so each can show the new playback
                // state. recyclerView is used without a null check; onCreate assigns it before
                // onStart registers this receiver.
                RecyclerView view = recyclerView;
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as getDuration, which updatePlaybackUi sets
                    // as the bar's max, so progress and max stay comparable; a missing extra gives
                    // 0.
                    int seekPos = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. A real text is
                // blanked instead when the service is stopped and the title already shows
                // something other than no-track, matching what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                                 statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update on a track change.

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; an error broadcast without a
                // message keeps the current title.
                String errorMsg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService's record for each track with the files on
     * disk and with the service's playback state. It returns whether any record changed so
     * onPostExecute redraws the list only then. The owner field must be set before execute, since
     * doInBackground reads owner's fields, off the UI thread, without a null check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337426 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.currentPlaylist;
            boolean changed = false;
            // With no playlist or no bound cache service the pass does nothing and reports no
            // change.
            if (playlist != null && owner.cacheService != null) {
                // filesReadable gates every existence check below, so while caching is disabled
                // every cached record is treated as having no file.
                boolean filesReadable = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean playingCurrentList = owner.currentPlaylist.matches(owner.audioService.getPlaylist());
                    // currentlyPlaying is only ever used together with playingCurrentList, so when
                    // the service is on another playlist no row is treated as the playing one.
                    AudioItem currentItem = playingCurrentList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.currentPlaylist.size();
                    // The loop tests isCancelled on each step, so the cancel(true) issued in
                    // onStop ends the pass between two tracks.
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String albumItem = item.uri;
                            boolean currentlyPlaying = item.isSameAs(currentItem);
                            if (owner.cacheService.isReady(albumItem)) {
                                CacheItem cacheItem = owner.cacheService.getItem(albumItem);

                                // A record flagged as cached loses the flag when its file is gone
                                // or caching is off, and the pass records a change.
                                if (cacheItem.cached) {
                                    // Drop the cached flag if the file is gone.
                                    if (! (filesReadable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setFlag(albumItem, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (filesReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(albumItem, true);
                                    } else {
                                        owner.cacheService.setStatus(albumItem, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued records start downloading only when auto-download is on
                                // and the track is downloadable and not a live stream. A record in
                                // PLAYING or STREAMING for a track other than the one the service
                                // is playing from this list is set to STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! playingCurrentList || ! currentlyPlaying)) {
                                    owner.cacheService.setStatus(albumItem, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track then gets STREAMING or PLAYING while the
                            // player runs, PAUSED while paused. In any other player state the loop
                            // moves to the next track without recording a change.
                            if (playingCurrentList && currentlyPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(albumItem, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setStatus(albumItem, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (! owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    owner.cacheService.setStatus(albumItem, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag-versus-file reconciliation runs
                    // and playback states in the cache records are left as they are.
                    int n = owner.currentPlaylist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String albumItem = item.uri;
                            if (owner.cacheService.isReady(albumItem)) {
                                CacheItem cacheItem = owner.cacheService.getItem(albumItem);
                                if (cacheItem.cached) {
                                    if (filesReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setFlag(albumItem, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (filesReadable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(albumItem, true);
                                    } else {
                                        owner.cacheService.setStatus(albumItem, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes an Object result to
            // onPostExecute, which unboxes it again.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task never touches the views, and a pass that changed nothing skips the
            // redraw.
            if (! isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView view = owner.recyclerView;
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Preference keys
    private static final String EXTRA_LIST_INDEX = "listIndex";
    /**
     * savePlaylistState writes the playlist's player-state name and current index under these
     * keys, next to the scroll index under EXTRA_LIST_INDEX.
     */
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares it; isHelperEnabled queries it with this
     * activity.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Background colour last applied to the controls bar by applyToolbarColors.
     */
    private int controlsColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track-info dialog is open; it is saved across recreation, and when set,
     * onCreate reloads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private MenuItem refreshItem;

    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate clears
     * it, and onServiceConnected or updatePlaylistView consume it.
     */
    private boolean pendingAutoPlay;
    /**
     * Index handed to LabelFormatter to label the share text when no other text could be built.
     */
    int currentIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound action that is
     * waiting on a permission dialog or the write-settings screen. Both go back to -1 once the
     * action is applied, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list this screen shows. Loads and expansions replace it. On binding, it is swapped for
     * the service's own instance when the two match, so activity and service then work on one
     * object.
     */
    private Playlist currentPlaylist;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected. bindingService marks a bind already requested, so
     * onStart does not request a second one while the connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;

    /**
     * Cancelled and cleared in onStop when one is held.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Switches for the context-menu entries; each entry is added in onCreateItemContextMenu and
     * acted on in onContextItemSelected only when its switch is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * activeColor tints enabled controls and text; inactiveColor tints the shuffle and repeat
     * indicators in their off states. applyColors derives both from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Contents of the track-info dialog, filled by setTrackInfo and saved in onSaveInstanceState
     * so a recreated dialog shows the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until the
     * result or an error arrives, and its presence in saved state forces a fresh playlist load on
     * recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Fetch task behind the progress dialog; cancelling that dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose metadata last failed, which isNewTrackInfo refuses to fetch again. It is declared
     * volatile, so a write from another thread becomes visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager. That choice
     * enables loading and saving the JSON file, reloading on restart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * Set when the instance is retained across a configuration change, cleared again on the next
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    // Set when the refresh animation is requested before the refresh menu item exists.
    private boolean startProgressWhenReady;

    /**
     * Last text passed to setTrackTitle, kept even while no title view exists and saved across
     * recreation. Several checks compare it with the no-track string to decide whether a title is
     * showing.
     */
    private String statusText;

    /**
     * On connection, takes the AudioService from the binder, refreshes the controls, reconciles
     * the service's playlist with currentPlaylist, and runs any pending autoplay request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // If serviceRef.get() returns null, audioService stays null and the playlist block
            // below is skipped by its null check.
            audioService = (AudioService)serviceBinder.serviceRef.get();

            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Reconciliation needs both a playlist and a service; with either missing, only the
            // mode icons are refreshed at the end.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist: hand it the current one.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // The service already plays this playlist: adopt its instance.
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launch intent starts only when the service is stopped,
                // or paused on another playlist, so a service already on this list keeps its
                // track. The request is consumed either way.
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Update Controls.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connection, the cache service is pointed at audio_cache.dat and then given
     * Audio337426_cache.dat to load and merge, in that order, before any cache action uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337426_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private CacheListener cacheListener;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Views found lazily on first use; onStop clears trackTitleView and seekBar so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Single Toast reused by showToast, which replaces its text instead of making a new toast for
     * every call.
     */
    private Toast toast = null;

    /**
     * Visibility the next blink tick applies to the elapsed-time label; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launch intent, -1 when none. It is consumed once, by whichever of
     * onServiceConnected or updatePlaylistView first has both a service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick toggles the elapsed-time label between visible and invisible, so a paused track's
     * time blinks; resetBlink stops the timer and forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the bar and the elapsed label, then reschedules itself
     * one second later only while the service is playing, so it stops by itself after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Fields are copied to locals once, so a field cleared between two checks cannot be
            // dereferenced as null within this tick.
            AudioService svc = audioService;
            if (svc != null) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    int millis = svc.getPosition();
                    if (millis != -1) {
                        bar.setProgress(millis);
                        setTimeCurrent(TimeFormatter.format(millis));
                    } else {
                        bar.setProgress(millis);
                        setTimeCurrent("0:00");
                    }
                    if (svc.isPlaying()) {
                        bar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected final boolean isHelperEnabled() {
        return activityHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337426_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and the list and restores saved dialog and status state. It then
     * obtains the playlist one of three ways: wait for a manager job already running, ask the
     * manager to load the saved file when the list is expandable, or build it at once from the
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337426_activity_title);

        // The controls layout is inflated into the stub; when inflation yields no view, the stub
        // is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons may already be cached; each listener is attached only when the view exists in
        // this layout.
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
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in several later methods, so the
        // layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Track info was showing or being fetched: reload the playlist without delay.
        boolean forceRefresh;

        // forceRefresh becomes true when the info dialog was open or a fetch was pending; it sets
        // the load's maximum age to 0 below.
        if (savedInstanceState != null) {
            forceRefresh = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = forceRefresh;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                forceRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // The saved status text is put back into the title view straight away.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            forceRefresh = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (! Audio337426_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                      R.array.Audio337426_track_types,
                                                      R.array.Audio337426_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Saved playlists up to one day old are accepted: 60 * 1000 * 60 * 24 = 86,400,000
                // ms, the same value onRestart passes. An open or pending info dialog drops the
                // limit to 0.
                long maxAge = 60 * 1000 * 60 * 24;  // 24 hours
                if (showingTrackInfo || forceRefresh) {
                    maxAge = 0;
                }
                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with the
                // stored shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio337426/playlist_351960_214224_337426";
                Playlist.PlaylistExpander resourceExpander =
                    expander.addTracks(this,
                                      R.array.Audio337426_track_files,
                                      R.array.Audio337426_track_titles,
                                      R.array.Audio337426_track_descriptions,
                                      R.array.Audio337426_track_types);
                resourceExpander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name is the playlist id here and in expandPlaylist, so both ways of
                // building the list give the same id.
                resourceExpander.id = getClass().getName();
                currentPlaylist = resourceExpander.build();

                updatePlaylistView();
            }
        } else {
            // On a fresh launch while a manager job runs, expandability is worked out again; after
            // recreation, the values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                          R.array.Audio337426_track_types,
                                                          R.array.Audio337426_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion restarts the spinner; a load in progress does not.
            if (Audio337426_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE tells applyColors to take the control colour from the toolbar theme.
        applyColors(Color.WHITE);
    }

    // Color.WHITE (-1) means: derive the control color from the toolbar theme.
    private void applyColors(int color) {
        // When the toolbar theme attribute does not resolve, activeColor keeps its current value.
        // inactiveColor starts equal to activeColor and may then be dimmed by the theme, and it
        // tints shuffle and repeat because both indicators start out drawn as off.
        if (color == Color.WHITE) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                activeColor = ThemeUtils.getForegroundColor(themedContext);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int backgroundColor, int textColor) {
        if (backgroundColor != Color.WHITE) {
            controlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColors(textColor);
    }

    // Analytics.
    //

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingService) {
            bindingService = true;

            Intent startIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START",
                                                      null, this, AudioService.class);
            startIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected receives it
            // asynchronously.
            bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected; its connection callback sets
        // cacheBound.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when none is held; onStop unregisters them and sets the
        // fields back to null, so the next onStart registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, f);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio337426_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // List scroll position and playback state go to preferences on every pause, so
        // updatePlaylistView can scroll back later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding the same file.
        if (playlistExpandable && ! Audio337426_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // bindingService is reset together with serviceBound here, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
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

        // Cleared so the next updatePlaybackUi or setTrackTitle looks the views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled before the activity goes, and the blink timer is
        // stopped so it no longer touches timeCurrentView.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true /*mayInterruptIfRunning*/);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves dialog state, refresh-menu flags and status text for onCreate to read back. The
        // scroll offset is saved only while the info dialog shows; otherwise onCreate falls back
        // to 0.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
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
     * Puts a playlist built with only path, load policy, modes and id into the manager's static
     * slot, then asks the manager service to expand the resource arrays into it. The request also
     * asks it to save the result to Audio337426_playlist.json, and the refresh spinner starts. The
     * receiver handles the PLAYLIST_EXPANDED or ERROR reply.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.action.EXPAND",
                                                   null /*uri*/,
                                                   getApplicationContext(),
                                                   Audio337426_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337426/playlist_351960_214224_337426";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337426_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio337426_track_files);
        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio337426_track_titles);
        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio337426_track_descriptions);
        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio337426_track_types);
        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
            "Audio337426_playlist.json");
        expandIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Binds currentPlaylist to the list, creating the adapter the first time, and scrolls back to
     * the saved row. If the service is connected it runs pending autoplay: a requested track, or
     * track 0, starts only when the service is stopped, or paused on another list, and the request
     * is consumed either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter a =
                new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio337426);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Row saved by savePlaylistState; 0 when none was saved.
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;

            } else if (pendingAutoPlay) {
                boolean playingCurrentPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingCurrentPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack and is logged as a
        // play event.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio337426_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337426");
    }

    /**
     * Marks the row current, hands the playlist to the service and starts a play intent carrying
     * the index. Nothing is sent when the adapter has no item at that position or the service is
     * not connected, though the playlist's current index has already moved.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Clearing the view makes updatePlaybackUi treat the title as unset and fetch the
            // now-playing text from the service.
            trackTitleView = null;
            // Between the bind request and the connection, binding again leaves the control
            // refresh to onServiceConnected.
            if (! serviceBound) {
                bindingService = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || ! currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6,                // groupId
                     position,         // itemId
                     0,                // order
                     R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its switch and a phone radio, as reported by
        // hasCellularService.
        if (ringtoneEnabled && hasCellularService()) {
            menu.add(1,  // groupId
                position,                  // itemId
                0,                         // order
                R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(2,  // groupId
                position,                  // itemId
                0,                         // order
                R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(3,  // groupId
                     position,                  // itemId
                     0,                         // order
                     R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4,  // groupId
                     position,                  // itemId
                     0,                         // order
                     R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean result = true;
        switch(item.getGroupId()) {
            case 1:
                // Each sound type first needs the write-settings grant. Without it,
                // requestWriteSettings opens the system screen and onActivityResult picks the
                // action up again.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share builds plain text for the chosen track and hands it to the system
                    // chooser; a missing playlist or item shows a toast instead.
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem itemTrack = currentPlaylist.getItem(trackIndex);
                        if (itemTrack != null) {
                            String trackText = getListeningToText(itemTrack);
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackText);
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
            case 6:
                if (currentPlaylist != null) {
                    AudioItem itemTrack = currentPlaylist.getItem(trackIndex);
                    if (itemTrack != null) {
                        itemTrack.type.isLiveStream();
                        // The item is stored before showDialog so onPrepareDialog can find it and
                        // start the matching fetch.
                        pendingTrackItem = itemTrack;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                        // Queues a download whose completion fires a PendingIntent for a PLAY
                        // service intent on this track. That intent carries the playlist id, the
                        // manager's action prefix and another PendingIntent that reloads
                        // Audio337426_playlist.json. Each PendingIntent gets its own IdGenerator
                        // request code, so it is not matched to an earlier one.
                        int id = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String trackTitle = playlistItem.title;
                        Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                                                 null,
                                                                 this /*context*/,
                                                                 AudioService.class);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                                                      trackIndex);
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID",
                                                          playlist.id);
                        }
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio337426_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE",
                                                          trackTitle);
                        }
                        Intent loadPlaylistIntent =
                            Audio337426_PlaylistManager.createLoadIntent(this, "Audio337426_playlist.json");
                        playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if (pIntent != null) {
                            // With the cache service bound, the download is queued directly;
                            // otherwise an intent to the service carries the same URI, the
                            // autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(playlistItem.uri, false, true, pIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                                          null,
                                                                          getApplicationContext(),
                                                                          AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                                               playlistItem.uri);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                                               true);
                                cacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT",
                                                               pIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getString(R.string.Audio337426_activity_title);
                            Analytics.trackEvent("Audio", "Play", "Audio337426");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                    if (playlistItem != null && playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
                        // Plain download with autoplay off, sent directly or by intent depending
                        // on whether the cache service is bound.
                        if (cacheService != null) {
                            cacheService.download(playlistItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                                          null,
                                                                          getApplicationContext(),
                                                                          AudioCacheService.class);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                                                 playlistItem.uri);
                            downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY",
                                                                 false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; with none, the action does nothing.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio337426_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337426");
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getString(R.string.Audio337426_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337426");
                break;
            case 16:
                // Pause and stop reach the service only when it is on this playlist and the chosen
                // row is its current track, so the same entry on any other row does nothing.
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                        currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    // Resets stored progress to 0. For the track now playing, the service also
                    // seeks to the start; for any other track only the cache record is reset,
                    // which needs the cache service. The list is redrawn only when something was
                    // reset.
                    boolean clearedListPosition = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) &&
                                    currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        clearedListPosition = true;

                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(trackIndex), 0);
                        clearedListPosition = true;
                    }

                    if (clearedListPosition) {
                        RecyclerView view = recyclerView;
                        RecyclerView.Adapter adapter = view.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem playlistItem = currentPlaylist.getItem(trackIndex);
                    if (playlistItem != null) {
                        // Deletes the cached file directly, or by an intent to the cache service
                        // when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(playlistItem.uri);
                        } else {
                            Intent uncacheIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                                                        null,
                                                                        getApplicationContext(),
                                                                        AudioCacheService.class);
                            uncacheIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI",
                                                        playlistItem.uri);
                            startService(uncacheIntent);
                        }
                    }
                }
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Applies a ringtone (1), notification (2) or alarm (3) sound once storage write permission is
     * present. Without it, the code and track are parked in the pending fields and the permission
     * request reuses the same code, so onRequestPermissionsResult can finish the action. A
     * rationale dialog comes first when the platform asks for one.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is read at click time; it still holds the
                                    // code stored above unless something reset it in between.
                                    ActivityCompat.requestPermissions(Audio337426.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending fields are cleared after applying, so a later permission result cannot
            // repeat the action.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; the
        // cancel listener covers back-press or a touch outside the dialog.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound-type codes passed through setSoundWithPermission, and the
        // track comes from pendingTrackIndex. The pending fields are cleared afterwards in every
        // case, including codes passed to the superclass.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Same values as the sound entries' group ids and the codes handled by setSoundWithPermission,
     * so one number follows the action from menu to permission result.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Parks the action, explains the need, and on OK opens the system screen for this package's
     * write-settings grant; onActivityResult resumes the action from there. Declining or
     * cancelling clears the pending fields.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * The write-settings grant exists from API 23; on older versions it is treated as always
     * given.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    /**
     * Content view of the track-info dialog, created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Finishes a track-info request. The fetch fields are cleared at once; on the UI thread, the
     * progress dialog is swapped for the info dialog, and an analytics event records whether the
     * URL differs from the last failed one.
     */
    void showTrackInfo(final AudioItem item,
                               final StreamMetadata downloadResult) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // Post to the UI thread before touching the dialogs.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not only dismissed, so its next showDialog
                    // rebuilds it through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, downloadResult);
                    // New info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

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
     * With a metadata result, the song title is added after a blank line, e.g. item title A and
     * song title B give A, a blank line, then B. The shoutcast text lists status, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always emptied, so only title,
     * shoutcast and description sections can show.
     */
    private void setTrackInfo(AudioItem item, StreamMetadata downloadResult) {
        // A result identical to StreamMetadata.empty() is treated like no result.
        if (downloadResult != null && downloadResult != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (downloadResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + downloadResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline; any other value reads as online.
            sb.append(getString(downloadResult.status != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline));
            sb.append(separator);
            sb.append(getString(R.string.metadata_current_listeners,
                                        downloadResult.currentListeners, downloadResult.uniqueListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_peak_listeners, downloadResult.peakListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_max_listeners, downloadResult.maxListeners));
            sb.append(separator);
            sb.append(getString(R.string.metadata_bitrate, downloadResult.bitrate));

            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Hands the current playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist playlist) {
        // When the service's list matches neither currentPlaylist nor the new list, the method
        // returns without changing the service. When it matches only the new list, the service's
        // current track carries over. Its index is reused if it still names the service's current
        // item, otherwise the item is looked up by identity and then by URI, e.g. an item that
        // moved from index 4 to 2 is found at 2.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches((Object) currentPlaylist)) {
                    if (! servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int track = servicePlaylist.getCurrentIndex();

                    // The track's index may differ in the new playlist: look it up again.
                    if (track == -1 || ! AudioItem.areSame(servicePlaylist.getItem(track),
                                                                     audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = playlist.indexOf(item);
                            if (track == -1) {
                                track = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (playlist.isValidIndex(track)) {
                        playlist.setCurrentIndex(track);
                    }
                }
                // The new list takes the service's current playback state before it is handed
                // over.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * False with no cache service or a null or empty name; otherwise checks the file at the path
     * the cache service gives for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having service; only an explicit PHONE_TYPE_NONE means
     * none.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * Before that it checks, in order: external storage mounted, a playlist present, a valid
     * index, a track that is not a live stream, and a phone radio for ringtones. Each failed check
     * shows its own toast.
     */
    private void applySound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                }
                if (item != null) {
                    boolean isRemote = item.type.isLiveStream();
                    if (! isRemote) {
                        if (hasCellularService() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this,
                                                                            SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM",
                                item);
                            setRingtoneIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER",
                                currentPlaylist.folder);
                            setRingtoneIntent.putExtra(
                                "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE",
                                type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other type throws.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Builds the share text. The title is followed by album, artist and year in parentheses,
     * comma-separated and skipping empty ones, with the URI added for remote items; with no title,
     * the text is just the URI. Example: title T, no album, artist X, year Y gives T (X, Y). The
     * result always goes through the listening_to string, even when empty.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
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
                            title += (", " + artist);
                        }
                        if (hasYear) {
                            title += (", " + year);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += (", " + year);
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
                text = title;
            } else {
                String from = item.uri;
                if (from != null && from.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // MusicControls
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A playlist with no current track passes its index through unchanged; without a
                // playlist, index 0 is sent.
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                                              currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio337426_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio337426");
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView view1 = recyclerView;
                RecyclerView.Adapter adapter = view1.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView view1 = recyclerView;
                RecyclerView.Adapter adapter = view1.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
                ).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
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
        }
    }

    /**
     * When the menu has not been built yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner once the refresh item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a remembered request, so a later menu build does not start a spinner for a job
     * that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the controls from the service. With no service, or a service on another playlist,
     * everything resets to an idle no-track state. Otherwise the bar's range is the track
     * duration, and position, times and title come from the service. The seek listener is
     * installed each time and progressRunnable is scheduled while playing; without a seek bar in
     * the layout, nothing happens.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || ! isPlayingCurrentPlaylist()) {
                // Nothing of this playlist is playing: reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView view = recyclerView;
                RecyclerView.Adapter adapter = view.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // With no track loaded, the bar is only zeroed and keeps its previous max.
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title is replaced only when none is shown yet or it reads as no-track, so a
                // text set earlier, such as an error, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int millis = audioService.getPosition();
                if (millis != -1) {
                    seekBar.setProgress(millis);
                    setTimeCurrent(TimeFormatter.format(millis));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                // A duration of -1 shows 0:00 as the total.
                millis = audioService.getDuration();
                if (millis != -1) {
                    setTimeTotal(TimeFormatter.format(millis));
                } else {
                    setTimeTotal("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is the service's; the
                    // elapsed label follows the thumb in both cases.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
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
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing is true and the service
     * is on this playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to load Audio337426_playlist.json, passing maxAgeMillis as the
     * maximum age; the receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.action.LOAD",
                                                 null,
                                                 this,
                                                 Audio337426_PlaylistManager.class);
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
            "Audio337426_playlist.json");
        loadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * currentPlaylist is put into the manager's static slot before the save request for the same
     * JSON file is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337426.PlaylistManager.action.SAVE",
                                                 null,
                                                 this,
                                                 Audio337426_PlaylistManager.class);
        saveIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME",
            "Audio337426_playlist.json");
        Audio337426_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * True only when the service is connected and its playlist matches this screen's; most control
     * updates and receiver work are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                    currentPlaylist != null &&
                    currentPlaylist.matches(audioService.getPlaylist()));
    }

    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * SHUFFLE only recolours the icon with activeColor; any other mode restores the shuffle icon
     * and dims it with inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(mode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in colour, inactive for OFF and active for ALL_TRACKS.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch(mode) {
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int highlightColor = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    button.setColorFilter(highlightColor);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores its name under
     * KEY_REPEAT_MODE where getRepeatMode reads it, and shows the toast when given. commit writes
     * synchronously on the calling thread.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on both this playlist and the service's. Turning shuffle on reshuffles the
     * local list, and also the service's list unless it already has the same order as the local
     * one. The mode name is stored under KEY_PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = (currentPlaylist != null) ? ! playlist.hasSameOrder(currentPlaylist) : true;
                if (differentPlaylist) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons and saved state
     * see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Does nothing until timeCurrentView has been looked up at least once.
     */
    private void resetBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Named preferences file, unlike the activity-private getPreferences used for the scroll
     * position; it holds the repeat and shuffle mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name is used, OFF when absent, and an unknown stored name makes valueOf throw.
     * The playlist, then the service, then OFF are used only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name, SEQUENTIAL when absent, then the playlist, the
     * service or SEQUENTIAL only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, 0 when none is, and with a playlist also its
     * player-state name and current index, in this activity's private preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Options Menu
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu,
                                       menu);

        if (showShareAction) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(menuInflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off :
                             R.id.shuffle_mode_on;
                MenuItem subitem = subMenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subitem = subMenu.findItem(id);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                savePlaylistState();

                expandPlaylist();

                getEventName();
                getString(R.string.Audio337426_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337426");
                Analytics.trackEvent("Audio", "Refresh", null);
                break;
            case R.id.share: {
                handled = true;

                String trackText = "";
                // Share text prefers the service's now-playing text, unless it is the no-track
                // string, and adds the URI of a remote item. Without a service track it uses the
                // playlist's current item, and failing both, a label made for currentIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                                                 ! title.equals(getString(R.string.no_track))) {
                        trackText =
                            getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    trackText = getListeningToText(currentPlaylist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            }

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Dialogs
    //

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Preference key for the shuffle mode name in getPrefs.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Preference key for the repeat mode name in getPrefs.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog progressDialog = (ProgressDialog)dialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true /*mayInterruptIfRunning*/);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // A dialog prepared again after it was closed is left as it was.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (view != null) {
                String title = trackInfoTitle;
                if (title != null && title.length() > 0) {
                    view.setText(trackInfoTitle);
                } else {
                    view.setText(getString(R.string.track_has_no_title));
                }
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView)trackInfoView.findViewById(R.id.artist_text);
            String artist = trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = (TextView)trackInfoView.findViewById(R.id.album_text);
            String album = trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = (TextView)trackInfoView.findViewById(R.id.year_text);
            String year = trackInfoYear;
            if (year != null && year.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            String shoutcast = trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = (TextView)trackInfoView.findViewById(R.id.description_text);
            String description = trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the new text has been laid out; it
                    // restores the saved offset, which is 0 for fresh info.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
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
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            // Without a pending item, an error runnable is posted, the failure is logged, and no
            // fetch starts.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio337426ToastRunnable(this));
                }
                Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                return;
            }

            if (item.type.isLiveStream()) {
                String metadataURL = item.uri;
                // A live stream whose URL last failed is not fetched again; the empty result opens
                // the info dialog with just title and description.
                if (isNewTrackInfo(metadataURL)) {
                    pendingTrackItem = item;

                    MetadataFetchTask.Listener stationCallback = new Audio337426MetadataFetchListener(this, item);
                    MetadataFetchTask stationTask = new MetadataFetchTask(stationCallback);
                    trackInfoTask = stationTask;
                    stationTask.execute(new String[]{metadataURL});
                } else {
                    showTrackInfo(item, StreamMetadata.empty());
                }
                return;
            }

            pendingTrackItem = item;
            MetadataListener callback = new Audio337426MetadataCallback(this, item);
            // Bundled tracks open their asset under the playlist folder when one is set, e.g.
            // folder audio and uri a.mp3 give audio/a.mp3. A failed open clears the fetch fields
            // and posts an error runnable.
            if (item.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                trackInfoTask = task;
                try {
                    String albumItem = item.uri;
                    String filepath = currentPlaylist != null ? currentPlaylist.folder : null;
                    if (filepath != null && ! "".equals(filepath)) {
                        albumItem = filepath + "/" + albumItem;
                    }
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(albumItem)});
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null) {
                        handler.post(new Audio337426ErrorInfoRunnable(this, item));
                    }
                }
                return;
            }

            // Any other track has its metadata fetched from its URI.
            RemoteFetchTask task = new RemoteFetchTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
        }
    }

    /**
     * False for null and for the URL recorded as the last failure; every other URL counts as new.
     */
    boolean isNewTrackInfo(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }
}
