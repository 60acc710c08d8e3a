/*
 * Drives the audio playlist screen. It shows the playlist in a RecyclerView, binds to the playback
 * service and the audio cache service in onStart and releases both in onStop, and mirrors playback
 * in the play/pause buttons, seek bar, time texts and title. The playlist is either built inline
 * from resource arrays or obtained by sending LOAD, EXPAND and SAVE intents to
 * Audio337456_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes arrive through AudioServiceReceiver, while user
 * actions go out to the service as intents. Repeat and shuffle modes live in shared preferences
 * and are reapplied to every new playlist, and context menu entries lead to track info dialogs,
 * sharing, cache downloads and a permission chain for setting ringtones.
 */
package com.dalvitix.dev22.hindiaudiobible;

import android.support.v7.app.AlertDialog;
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
 * Activity that is its own click listener for the transport buttons, and its own row click and row
 * context menu listener for the PlaylistAdapter. Most playback UI work is gated on
 * isPlayingPlaylist, so while the service plays a different playlist this screen shows the
 * no-track state and ignores the service's broadcasts.
 */
public class Audio337456 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Background pass that reconciles the cache service's per-URL records with the files on disk
     * and with the live playback state. It returns Boolean true when any record changed, and
     * onPostExecute then redraws the list. It reads everything through the activity field, so that
     * must refer to this activity before execute is called. Cancelling stops the loop at the start
     * of the next item.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio337456 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanged = false;

            // With no playlist or no bound cache service the task changes nothing and returns
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean syncWithCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // Two loops follow. This one runs while the playback service is bound and also
                // writes playing, streaming and paused statuses; the loop in the else branch only
                // checks files.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when both playlists match;
                    // otherwise isSameAs is checked against AudioItem.empty() and the status block
                    // at the end of the loop is skipped because samePlaylist is false.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked once per item, so cancel(true) from onStop ends the pass after
                        // the item in progress.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(current);

                            // Only URLs the cache service reports as ready are reconciled against
                            // disk; items that are not ready still reach the playback status block
                            // below.
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem citem = activity.audioCacheService.getItem(url);
                                // A record with the cached flag set keeps it only when cache sync
                                // is enabled and the named file exists under getFilePath. With
                                // sync disabled matchingM4a stays false, so every flagged record
                                // is cleared and the list is marked changed.
                                if (citem.cached) {
                                    // partially-downloaded
                                    boolean matchingM4a = false;
                                    if (syncWithCache && activity.audioCacheService != null) {
                                        String pathname = citem.fileName;
                                        if (pathname != null && pathname.length() > 0) {
                                            File cf = new File(activity.audioCacheService.getFilePath(pathname));
                                            matchingM4a = cf.exists() ? true : false;
                                        }
                                    }

                                    if (!matchingM4a) {
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean matchingM4a = false;
                                    if (syncWithCache && activity.audioCacheService != null) {
                                        String pathname = citem.fileName;
                                        if (pathname != null && pathname.length() > 0) {
                                            File cf = new File(activity.audioCacheService.getFilePath(pathname));
                                            matchingM4a = cf.exists() ? true : false;
                                        }
                                    }

                                    if (matchingM4a) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // cstate comes from the CacheItem read before the updates above,
                                // so a record just reset to NONE is still judged by its earlier
                                // state here.
                                CacheItem.CacheState cstate = citem.state;
                                // Auto-download starts queued items, skipping live streams and
                                // items that report they cannot be downloaded.
                                if (autoDownload && cstate == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if (cstate == CacheItem.CacheState.PLAYING || cstate == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // record as it is.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; playback statuses
                    // are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isReady(url)) {
                                CacheItem citem = activity.audioCacheService.getItem(url);

                                if (citem.cached) {
                                    // partially-downloaded
                                    boolean matchingM4a = false;
                                    if (syncWithCache && activity.audioCacheService != null) {
                                        String pathname = citem.fileName;
                                        if (pathname != null && pathname.length() > 0) {
                                            File cf = new File(activity.audioCacheService.getFilePath(pathname));
                                            matchingM4a = cf.exists() ? true : false;
                                        }
                                    }

                                    if (!matchingM4a) {
                                        activity.audioCacheService.setFlag(url, false);
                                        anyChanged = true;
                                    }
                                }
                                else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean matchingM4a = false;
                                    if (syncWithCache && activity.audioCacheService != null) {
                                        String pathname = citem.fileName;
                                        if (pathname != null && pathname.length() > 0) {
                                            File cf = new File(activity.audioCacheService.getFilePath(pathname));
                                            matchingM4a = cf.exists() ? true : false;
                                        }
                                    }

                                    if (matchingM4a) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can read it back from the raw AsyncTask result.
            return Boolean.valueOf(anyChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object r) {
            Boolean result = (Boolean)r;
            // A cancelled task skips the redraw; otherwise only a true result calls
            // notifyDataSetChanged.
            if (isCancelled()) {
                // do nothing
            } else if (result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playback service's local broadcasts, registered in onStart and removed in
     * onStop. Every action is dropped unless the service's playlist matches this screen's, so
     * playback started from elsewhere never rewrites this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String newstate = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant;
                // Enum.valueOf throws for any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newstate);
                switch (state) {
                    // Playing refreshes seek bar range, position and title from the service, swaps
                    // to the pause button and stops any blinking of the elapsed time.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;

                    // Paused shows the play button and starts the blink timer, which toggles the
                    // elapsed time view on and off until hideTitleBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                        break;

                    // seekBar may have been nulled by onStop, so it is looked up again before the
                    // reset to zero.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTitleBlink();

                        // A title other than the no-track string is blanked to empty text after a
                        // stop; the no-track string itself is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                        break;

                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, with position and elapsed time reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so their state display follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while seekBar is null, e.g. between onStop and the
                // next updatePlaybackUi.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newtext = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // Null or empty text means no track. Non-empty text arriving while the service is
                // stopped becomes an empty title when a real title is currently shown, the same
                // result as the Stopped case above.
                if (newtext != null && newtext.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newtext = "";
                        }
                    }
                } else {
                    newtext = getString(R.string.no_track);
                }

                setTrackTitle(newtext);
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // A non-null error message goes to the title view and, through setTrackTitle, into
                // statusText, so it is also saved across a restart.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio337456_PlaylistManager. Loaded and expanded playlists are read
     * from the manager's static current playlist, not from the intent, so the manager must have
     * set it before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isplaying is computed before playlist is replaced. It is true when the service
                // has no playlist or its playlist matches the old one, so the service receives the
                // new list only if it was idle or on this screen's list. With no bound service it
                // is false.
                boolean isplaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(
                        playlist);

                // Modes come from preferences, so the user's saved choices override those of the
                // loaded playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newplaylist = Audio337456_PlaylistManager.getCurrentPlaylist();
                if (newplaylist != null) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncPlaylistInline carries the service's current track and player state into
                    // the new list before the adapter shows it.
                    syncPlaylistInline(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The newly loaded list is written back through the manager's SAVE action.
                    savePlaylistToFile();
                    if (isplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, blinking resumes exactly as after a
                    // Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinkTimer != null) {
                            titleBlinkTimer.start();
                        }
                    }
                }
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt by expansion; the outcome
                // returns as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
                startPlaylistExpand();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, except nothing is saved from here, since the
                // expand request already sets SAVE_AFTER_EXPANDING, and the refresh spinner is
                // stopped even when no playlist came back.
                boolean isplaying = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().matches(
                        playlist);

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newplaylist = Audio337456_PlaylistManager.getCurrentPlaylist();
                if (newplaylist != null) {
                    playlist = newplaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylistInline(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (isplaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS must be a PlaylistStatus constant name. Only ERROR_EXPANDING has a
                    // visible effect: it stops the refresh spinner started by startPlaylistExpand.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio playback service
     */
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the UI and reconciles playlists. An empty
        // service receives this list without autoplay; a service holding a matching list is kept,
        // and its Playlist object is adopted by the activity and the adapter so both share one
        // current index.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // serviceBinding stays true after a successful bind; onStop resets it together with
            // serviceBound.
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinkTimer != null) {
                    titleBlinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                // A non-empty service list that does not match is left alone, so binding never
                // replaces a playlist started from another screen.
                if (service_playlist == null || service_playlist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.matches(service_playlist)) {
                        playlist = service_playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }
                // A track index from the AutoPlayTrack extra wins over the plain autoplay flag.
                // Both are cleared so the request plays only once. As in refreshPlaylistAdapter,
                // autoplay never interrupts a list that is playing or paused here.
                if (autoPlayTrackIndex >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Buttons are refreshed from preferences once the service is known.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connect to Cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Switches the cache service to the shared audio_cache.dat and merges this activity's
            // own records file into it. The binding is made in onStart, and onStop unbinds and
            // nulls audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio337456_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The track info loader is dropped together with the cache connection.
            trackInfoLoader = null;
        }
    };

    /**
     * Blinks the current time text by toggling its visibility
     */
    private BlinkTimer titleBlinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each BlinkTimer tick flips the elapsed time view. Because titleBlinkOn starts false,
            // the first tick hides it; hideTitleBlink forces it visible again.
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
     * Runnable for updating the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service once a second while it plays and reposts itself; the chain ends as
            // soon as isPlaying is false. A position of -1 from the service shows 0:00.
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Item whose track info is being fetched. It is set when the info dialog is requested, cleared
     * when showTrackInfo runs or the fetch is cancelled, and saved as GettingTrackInfo so a
     * restart resumes the request.
     */
    AudioItem pendingTrackItem = null;
    /**
     * URL compared by isNewTrackInfo; a live stream whose URI equals it skips the metadata fetch.
     * Being volatile, a write made on another thread is seen by main thread reads.
     */
    volatile String lastBadHtml = null;

    private static boolean firstRun = true;

    /**
     * True when the track arrays need expansion by the playlist manager; the list is then loaded,
     * saved and refreshed through the manager instead of being built inline.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both playlist and service exist; consumed by whichever of
     * refreshPlaylistAdapter and onServiceConnected first sees both.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu then shows the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it tracks playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * Content view of the track info dialog (id 2), read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Text sections of the track info dialog; onPrepareDialog shows each only when it is
     * non-empty, and all are saved across restarts.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, saved while it shows and reapplied after its text is laid
     * out.
     */
    int trackInfoScrollY;
    /**
     * List shown by this screen; after onServiceConnected adopts a matching service list it is the
     * same object the service plays.
     */
    private Playlist playlist;
    /**
     * Index handed to LabelFormatter.getLabel when share text comes out empty.
     */
    int currentTrackIndex = -1;

    /**
     * Ringtone request carried through the permission dialogs: type 1 ringtone, 2 notification, 3
     * alarm. -1 in both fields means no request is in progress.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Running fetch for dialog 3; cancelled when that dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    private CacheListener trackInfoLoader;

    /**
     * Background last applied to the music controls by applyToolbarColors.
     */
    private int musicControlsColor;

    private static AndromoActivity.ActivityHelper adHelper = new AndromoActivity.ActivityHelper();

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * In-process broadcasts; all three receivers are registered on it in onStart and removed in
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle. It is compared with the no-track string to decide whether
     * the title needs refreshing, and saved across restarts.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;

    /**
     * One Toast instance reused by showToast; only its text changes between calls.
     */
    private Toast toast = null;

    /**
     * Alpha 0xDF is 223 of 255, about 87 percent opacity. applyThemeColors replaces both values
     * from the theme or the toolbar color.
     */
    private int primaryColor = 0xDFFFFFFF; // 87% white
    private int secondaryColor = 0xDFFFFFFF; // 87% white

    private boolean serviceBound = false;
    /**
     * Marks a bind request in flight, so onStart does not bind a second time before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These views are looked up lazily on first use; onStop nulls trackTitleView and seekBar, so
     * they are found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * With these values the ringtone, notification and alarm entries are left out of the context
     * menu, while both share entries are kept.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean titleBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; played once as
     * described in onServiceConnected.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up controls and list, restores saved UI state, then picks how to get the playlist:
        // build it inline, ask the manager to load it, or wait for a load or expansion already
        // running. Service binding is left to onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337456_activity_title);

        // The stub is inflated with the music_controls layout; NO_ID as inflated id keeps the
        // inflated root's own id instead of overwriting it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons missing from the layout are skipped; each one found sends its clicks to onClick.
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

        // recyclerView is used without a null check here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // track info was being shown or fetched before the restart
        boolean trackInfoPending;

        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // running (GettingTrackInfo present); it forces a zero max age for the playlist load
        // below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only the AutoPlayTrack extra of the launch intent is used.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, e.g. after a rotation mid-load, no
        // new request is sent; the result arrives through PlaylistManagerReceiver once it is
        // registered in onStart.
        if (!Audio337456_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337456_track_types, R.array.Audio337456_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms is passed as the maximum age; it drops to 0
                // when track info must be restored.
                long interval = 24 * 60 * 60 * 1000; // 1 day in milliseconds
                if (showingTrackInfo || trackInfoPending) {
                    interval = 0;
                }
                loadPlaylist(interval);
            } else {
                // Non-expandable playlist: built synchronously from the four track arrays under a
                // fixed path, with this class's name as playlist id, which case 11 of the context
                // menu later forwards as PLAYLIST_ID.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio337456/playlist_351960_214224_337456";
                Playlist.PlaylistExpander tracks = builder.addTracks(this, R.array.Audio337456_track_files, R.array.Audio337456_track_titles, R.array.Audio337456_track_descriptions, R.array.Audio337456_track_types);
                tracks.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the expandable flag is recomputed; with it, the restored value
            // stands. The refresh spinner is reshown only while expanding, not while loading.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio337456_track_types, R.array.Audio337456_track_files);
            }
            if (Audio337456_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects colors derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Apply primary and secondary colors derived from the current theme or a specified color index as a backgroundColor value
     */
    private void applyThemeColors(int backgroundColor) {
        // With -1, the primary color is the toolbar theme's foreground, or the default 87 percent
        // white when no toolbar theme is set; any other value is used as given. The secondary
        // color is the theme's inactive variant of primary, or primary itself without a theme.
        // Transport buttons and texts take primary; shuffle and repeat indicators start with
        // secondary.
        if (backgroundColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = backgroundColor;
        }

        secondaryColor = primaryColor;

        // Resolved again because the branch above skips the lookup when a color is passed in.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageButton = (ImageView) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageButton = (ImageView) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int htmlBackgroundColor, int toolbarBackgroundColor) {
        // -1 means no HTML background color and leaves the controls background unchanged; the
        // toolbar color goes on to applyThemeColors, where -1 likewise selects theme colors.
        if (htmlBackgroundColor != -1) {
            musicControlsColor = htmlBackgroundColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(musicControlsColor);
            }
        }

        applyThemeColors(toolbarBackgroundColor);
    }

    private static String getEventKey() {
        // "Audio".toLowerCase() + "_event" yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337456_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return adHelper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onStart() {
        // Binds the playback service unless bound or binding, binds the cache service, registers
        // the three receivers, then refreshes the UI. Each step is guarded, so a repeated onStart
        // without onStop neither binds twice nor registers twice.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with player type 0 is used for the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(i, playServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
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

        // While audioService is still null this shows the no-track state; onServiceConnected
        // refreshes it once the service arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        // Returning to the screen refreshes ads and, for expandable playlists, re-syncs with the
        // manager: status EXPANDED starts a new expansion, status SAVED reloads the file with a
        // one-day max age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio337456_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day in milliseconds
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

    private void startPlaylistExpand() {
        // Seeds the manager with a playlist built without tracks but with this screen's path, id
        // and modes, then asks it to expand the four track arrays into it and save the result to
        // Audio337456_playlist.json. The spinner started at the end is stopped by the EXPANDED
        // broadcast, ERROR_EXPANDING, or onStop.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337456_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio337456/playlist_351960_214224_337456";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Playlist x = builder.build();
        Audio337456_PlaylistManager.setCurrentPlaylist(x);

        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337456_track_files);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337456_track_titles);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337456_track_descriptions);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337456_track_types);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337456_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private void refreshPlaylistAdapter() {
        // Creates the adapter on the first call and later only swaps its playlist, scrolls to the
        // row stored by savePlaylistPosition (0 when none), then handles pending autoplay.
        // Autoplay needs both a playlist and a service, so whichever of this method and
        // onServiceConnected sees both first consumes the request.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337456));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on a different list.
                // Paused on this list keeps the user's paused track, and playing anything is not
                // interrupted; the request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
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
        getString(R.string.Audio337456_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337456");
    }

    private void playTrack(int index) {
        // Marks index current in the activity playlist, hands the whole playlist to the service
        // and sends the play action with TRACK_INDEX. The adapter lookup only confirms the index
        // holds an item; without a bound service nothing plays.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                startService(i);
                // Clearing trackTitleView makes updatePlaybackUi take the title from the service,
                // and makes setTrackTitle look the view up again.
                trackTitleView = null;
                // When unbound, the play intent doubles as the bind intent, and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding REPEAT_MODE and PLAYLIST_MODE; distinct from getPreferences,
        // which stores the list position and is private to this activity.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMsg) {
        // Applies the mode to the service and the activity playlist, updates the button, persists
        // REPEAT_MODE with a synchronous commit, then shows toastMsg when non-empty. Menu
        // selections pass null, so they show no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        updateRepeatButton(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastMsg) {
        // Turning shuffle on reshuffles the activity list first, then reshuffles the service list
        // only when its order differs from the activity list's, or when no activity list exists.
        // SEQUENTIAL only sets the mode field; nothing is reordered here.
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = audioService != null ? audioService.getPlaylist() : null;
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle;
            if (service_playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!service_playlist.hasSameOrder(playlist)) {
                        service_playlist.shuffle();
                    }
                } else {
                    service_playlist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffle);

        // Persisted as PLAYLIST_MODE, which getShuffleMode reads back on every call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Preferences decide the mode, with OFF when REPEAT_MODE is unset. Enum.valueOf either
        // returns a constant or throws, so the fallback chain below runs only if getPrefs returns
        // null.
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode: PLAYLIST_MODE with SEQUENTIAL as default, and the fallback
        // chain reached only without preferences.
        Playlist.ShuffleMode shuf = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuf = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuf == null) {
            if (playlist != null) {
                shuf = playlist.shuffleMode;
            } else if (audioService != null) {
                shuf = audioService.getShuffleMode();
            } else {
                shuf = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuf;
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file, accepting it only up to maxAge
        // milliseconds old; the outcome returns as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.LOAD", null, this, Audio337456_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337456_playlist.json");
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistToFile() {
        // The manager saves its static current playlist, so that is set to this screen's list just
        // before the SAVE request.
        Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337456.PlaylistManager.action.SAVE", null, this, Audio337456_PlaylistManager.class);
        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337456_playlist.json");
        Audio337456_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistPosition() {
        // Stores the first fully visible row, plus the playlist's player state and current index,
        // in activity preferences. NO_POSITION (-1), e.g. for an empty list or a row taller than
        // the view, is stored as 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * Hands the given playlist to the audio service, keeping the current track selected
     */
    private void syncPlaylistInline(Playlist newPlaylist) {
        // When the service already holds a list, the new list takes the service's player state. If
        // the service list matches neither the activity list nor the new one, the method returns
        // and the service keeps its own list. If it matches the new list but not the activity
        // list, the current index is carried over: the service list's index while it still points
        // at the playing item, else the playing item's position in the new list, found by identity
        // and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Without a service list, or after the checks above, the new list replaces the
            // service's and startPosition is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored on every pause, so refreshPlaylistAdapter can scroll back to the same row later.
        savePlaylistPosition();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainedInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Reverses onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
        // drops views that are looked up again on the next start.
        super.onStop();

        if (playlistExpandable && !Audio337456_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            // cancel(true) makes the task's per-item isCancelled check end the loop and skips the
            // redraw in onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Nulled so no later call reaches an unbound cache service; context actions then fall
            // back to starting AudioCacheService with intents.
            audioCacheService = null;
        }

        if (serviceBound) {
            unbindService(playServiceConnection);
            serviceBound = false;
            // Both flags are reset so the next onStart binds again.
            serviceBinding = false;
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

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch and stops the blink timer; audioService is dropped
        // only here, so between onStop and onDestroy it can still refer to the last bound service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        titleBlinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves what onCreate restores. The dialog's scroll offset is read from the live view only
        // while track info is showing; otherwise no offset is written and onCreate restores 0.
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar while shareActionEnabled holds, otherwise removed.
        // Refresh is kept only for expandable playlists, and a spinner requested earlier through
        // startProgressWhenReady is shown now that the item exists.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(mi, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Each time the menu opens, the shuffle and repeat submenus check the entry matching the
        // mode stored in preferences; repeat defaults to the OFF entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemid = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(itemid);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemid = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemid = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemid = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = submenu.findItem(itemid);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave result false go on to super.onOptionsItemSelected, including the
        // shuffle entries and repeat entries chosen without a playlist.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
            }
            break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing title, unless it is the no-track
                // string, plus the URL of a remote current item. Without a service track it
                // describes the activity's current item, and if still empty it uses the label for
                // currentTrackIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String url = currentItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeItem(currentItem);
                }

                if (shareText.length() == 0) {
                    String title = LabelFormatter.getLabel(this, currentTrackIndex);
                    shareText = getString(R.string.listening_to, title);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
            }
            break;

            case R.id.refresh: {
                // The list position is saved before expansion, so the refreshed list can reopen at
                // the same row.
                savePlaylistPosition();
                startPlaylistExpand();
                getEventKey();
                getString(R.string.Audio337456_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337456");
                Analytics.trackEvent("Audio", "Refresh", null);
                result = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
            }
            break;

            default:
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds a playlist matching this screen's.
        // AudioServiceReceiver, the play/pause buttons, seeking and prev/next all depend on it.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as item id and the action as group id: 6 track info, 1
        // ringtone (only on devices with a phone), 2 notification, 3 alarm, 4 share.
        // onContextItemSelected decodes them in that form.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The item id carries the row position; -1 goes straight to super.
        int track_index = item.getItemId();
        if (track_index != -1) {
            int group = item.getGroupId();
            Intent shareIntent = null;

            switch (group) {
                // Groups 1 to 3 first need WRITE_SETTINGS, granted by the user on a system screen,
                // and then storage permission. The group number doubles as the request type and
                // the permission request code.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, track_index);
                        } else {
                            requestWriteSettingsPermission(1, track_index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, track_index);
                        } else {
                            requestWriteSettingsPermission(2, track_index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, track_index);
                        } else {
                            requestWriteSettingsPermission(3, track_index);
                        }
                    }
                    break;

                case 4:
                    // Shares a description of the chosen row; a missing item or playlist shows an
                    // error toast instead.
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track_index);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);

                                if (shareText.length() == 0) {
                                    String title = LabelFormatter.getLabel(this, currentTrackIndex);
                                    shareText = getString(R.string.listening_to, title);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                // Stores the row's item and shows progress dialog 3; its onPrepareDialog starts
                // the matching fetch, and showTrackInfo later swaps in dialog 2.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11: {
                    // Download-then-play for downloadable, non-live items: a PLAY intent for the
                    // service is wrapped in a PendingIntent and handed over with the download
                    // request. It carries track index, player type 0, playlist id, the manager's
                    // action prefix, the title and a nested PendingIntent for loading
                    // Audio337456_playlist.json, so everything needed travels inside the intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh IdGenerator request code, so a new
                            // request does not resolve to an earlier PendingIntent with an equal
                            // intent.
                            int requestID = IdGenerator.next();

                            // Refers to the same Playlist object as playlist, not a copy.
                            Playlist clonePlaylist = playlist;
                            String audioTitle = audioItem.title;

                            // construct the intent that plays the track once it is cached
                            Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", track_index);
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                            if (clonePlaylist != null) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", clonePlaylist.id);
                            }
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio337456_PlaylistManager.getActionPrefix());

                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", audioTitle);
                            }

                            Intent loadIntent = Audio337456_PlaylistManager.createLoadIntent(this, "Audio337456_playlist.json");
                            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestID, playIntent, 0);

                            if (pi != null) {
                                // Without a bound cache service the request goes out as a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, pi);
                                } else {
                                    Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pi);
                                    startService(i);
                                }

                                getEventKey();
                                getString(R.string.Audio337456_activity_title);
                                Analytics.trackEvent("Audio", "Play", "Audio337456");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    // Plain download with no autoplay, either directly through the bound cache
                    // service or through a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                }
                break;

                case 14: {
                    // Groups 14 and 15 both play the row exactly as a tap does, including the
                    // analytics event.
                    playTrack(track_index);
                    getEventKey();
                    getString(R.string.Audio337456_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337456");
                }
                break;

                case 15: {
                    playTrack(track_index);
                    getEventKey();
                    getString(R.string.Audio337456_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337456");
                }
                break;

                case 16: {
                    // Pause (16) and stop (17) act only when the row is the current track of the
                    // list the service is playing; for any other row they do nothing.
                    boolean updatePlayingTrack = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(track_index)) {
                            updatePlayingTrack = true;
                        }
                    }

                    if (updatePlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

                case 17: {
                    boolean updatePlayingTrack = false;
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(track_index)) {
                            updatePlayingTrack = true;
                        }
                    }

                    if (updatePlayingTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;

                case 18: {
                    // Rewinds a row. The current track also seeks to 0 in the service, and in both
                    // branches the cache service's stored progress for that URI is reset to 0
                    // before the rows redraw.
                    if (audioService != null && playlist != null) {
                        boolean updatePlayingTrack = false;
                        if (playlist.matches(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(track_index)) {
                                updatePlayingTrack = true;
                            }
                        }

                        boolean needsUpdate = false;
                        if (updatePlayingTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(track_index), 0);
                            }
                            needsUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(track_index), 0);
                            needsUpdate = true;
                        }

                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track_index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                }
                break;

                default:
                    // Unknown groups go to super; for every handled group result stays true and
                    // consumes the click.
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    private void requestRingtonePermission(int requestType, int trackIndex) {
        // Second step of the chain. With WRITE_EXTERNAL_STORAGE granted it calls setAsRingtone at
        // once; otherwise it requests the permission, through a rationale dialog when Android
        // suggests one, and onRequestPermissionsResult finishes using requestType as the request
        // code.
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission; Cancel, any other button, or dismissing the
                        // dialog clears the pending request.
                        switch (which) {
                            case Dialog.BUTTON_NEUTRAL:
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio337456.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio337456.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is done, so the pending fields return to -1.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(Audio337456.this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 map to ringtone, notification and alarm. An empty grantResults (a
        // cancelled request) or a denial does nothing, and the pending request is cleared in every
        // case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setAsRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // First step of the chain: after the explanation, OK opens the system write-settings
        // screen for this package with request code 50, and onActivityResult re-checks and
        // continues with requestRingtonePermission.
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEUTRAL:
                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;

                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Completion callback for the fetch started in onPrepareDialog. The work is posted to
        // handler so that dialog and field updates run on the main thread: it closes progress
        // dialog 3, fills the info fields and opens dialog 2.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Metadata other than the empty value adds the song title below the item
                    // title, two line breaks apart, and a five-line listener summary in which a
                    // nonzero status picks the online string. Otherwise only the item title shows.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the URL differed from lastBadHtml.
                    if (isNewTrackInfo(item.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean isNewTrackInfo(String url) {
        // False for a null URL or one equal to lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 is track info, id 3 the progress dialog. Both close paths of
        // dialog 2 clear showingTrackInfo, so a later restart does not reopen it.
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // builds a fresh one; with no task running, the dialog simply closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs on every showDialog. For id 2 it fills the view from the trackInfo fields; for id 3
        // it starts the fetch that matches the item type.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section, made of heading, divider line and text, is shown only for
                    // non-empty text; otherwise all three are GONE.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the new text is laid
                            // out, reapplying the offset saved by onSaveInstanceState.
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams fetch stream metadata unless the URL equals lastBadHtml, in
                    // which case title-only info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new Audio337456MetadataTaskCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        Audio337456MetadataListener listener = new Audio337456MetadataListener(this, item);

                        // Assets are opened from the app's assets with the playlist folder
                        // prefixed: folder audio and uri a.mp3 open audio/a.mp3. Items that are
                        // neither live nor assets are fetched by RemoteFetchTask.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String pathname = item.uri;
                                String base = playlist != null ? playlist.folder : null;
                                if (base != null && !"".equals(base)) {
                                    pathname = base + "/" + pathname;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(pathname);
                                task.execute(afd);
                            } catch (IOException e) {
                                // On a failed open, the task and pending item are cleared and the
                                // title-only info is shown.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio337456AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteFetchTask task = new RemoteFetchTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed with a toast.
                    if (handler != null) {
                        handler.post(new Audio337456InfoErrorRunnable(this));
                    }
                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen. resultCode is ignored and the
        // permission is checked directly; when granted and a request is pending, the chain moves
        // to the storage step, otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestRingtonePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasPhone() {
        // Assumes a phone when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
        // phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasPhone = true;
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    private void setAsRingtone(int track_index, int ringtoneType) {
        // Last step: it needs mounted external storage, a valid index, a non-live item and, for
        // ringtones, a phone. SetRingtoneService then receives the item, the playlist folder and
        // the type; each failure shows a toast, several naming the sound type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track_index) ? playlist.getItem(track_index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names and throws for any other; the
        // callers here pass only those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private String describeItem(AudioItem item) {
        // Builds title (album, artist, year) with only the parts present, appends the URI for
        // remote items, falls back to the bare URI when the title is empty, and wraps the result
        // in listening_to. For example title A, no album, artist B and year C gives A (B, C).
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String performer = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasPerformer = performer != null && performer.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasPerformer || hasYear) {
                    String titleText = title + " (";
                    if (hasAlbum) {
                        titleText += album;
                        if (hasPerformer) {
                            titleText += ", " + performer;
                        }
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasPerformer) {
                        titleText += performer;
                        if (hasYear) {
                            titleText += ", " + year;
                        }
                    } else if (hasYear) {
                        titleText += year;
                    }
                    title = titleText + ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        // Routes the control buttons. Play hands the playlist to the service and plays its current
        // index, or 0 without a playlist.
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventKey();
                    getString(R.string.Audio337456_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337456");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, prev and next go through it; otherwise only
                // the activity playlist's selection moves and rows redraw, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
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
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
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
    }

    private void showRefreshAction() {
        // If the refresh item does not exist yet, the request is remembered in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Clearing the action view restores the plain refresh icon; the pending flag is cleared as
        // well.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Rebuilds the controls from the service; seekBar is looked up again because onStop nulls
        // it. When the service plays this list it sets max to the duration, position and times,
        // the title if needed, polling while playing, and a seek listener; otherwise everything
        // resets to 0:00 and no-track.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when the view was dropped or no real
                    // title is shown, so a message such as an error is not overwritten on each
                    // refresh.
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

                    int dur = audioService.getDuration();
                    // A duration of -1 from the service shows 0:00.
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only while it plays this list; the
                        // elapsed time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // playing counts only when the service plays this list; exactly one of play and pause ends
        // up visible, and missing buttons are skipped.
        boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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

    private void updateShuffleButton(Playlist.ShuffleMode shuffle) {
        // SHUFFLE keeps the current icon and tints it primary; SEQUENTIAL and any other value
        // reset the icon and tint it with the dimmer secondary color.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeat) {
        // OFF uses the repeat icon with secondary tint, ONE_TRACK the repeat-one icon and
        // ALL_TRACKS the repeat icon, both ending tinted primary.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeat) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; otherwise the single Toast instance is reused with
        // the new text.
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

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTrackTitle(String value) {
        // statusText mirrors every title set here, so it can be compared with the no-track string
        // and saved across restarts.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    private void hideTitleBlink() {
        // Stops blinking and forces the elapsed time visible; does nothing until currentTimeView
        // has been looked up.
        if (titleBlinkTimer != null && currentTimeView != null) {
            titleBlinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

}
