/*
 * Shows one fixed list of audio tracks defined in resource arrays, plays them through a bound
 * AudioService, and keeps a transport bar of title, seek bar, times and buttons in step with that
 * service. The list is built in memory in onCreate, or, when Playlist.isExpandable says so, loaded
 * or expanded by Audio337458_PlaylistManager. That manager leaves the result in its static
 * current-playlist slot and announces it with a local broadcast, which PlaylistManagerReceiver
 * turns into a swap of both the activity's list and the service's list. onStart binds the audio
 * and cache services and registers three local receivers; onStop saves the list and undoes the
 * binds and registrations. Shuffle and repeat choices persist in a named preferences file and are
 * applied to both lists. Row context menus lead to track-info dialogs filled by background
 * metadata tasks, sharing, cache downloads and a two-step permission flow that ends in
 * SetRingtoneService.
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.AdapterView;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu listener. Row taps arrive in onItemClick and long-press menus in
 * onCreateItemContextMenu and onContextItemSelected, all keyed by the row's position in playlist.
 */
public class Audio337458 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**************************************************************************
     * Member variables.
     *************************************************************************/

    protected RecyclerView recyclerView;
    /**
     * Scrolls the list to the row saved under listIndex in refreshList and reports the first fully
     * visible row to savePlaybackState, so the list reopens where it was left.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True between cacheConnection's onServiceConnected and the unbind in onStop; onStart binds
     * the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Whether the track arrays need the PlaylistManager path instead of an in-memory build. It is
     * kept across rotation in the saved bundle, and it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made while refreshItem was still null; onCreateOptionsMenu shows
     * the spinner once the item exists, and both showing and hiding the spinner clear the flag.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
     * action and refreshItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * When true and no autoPlayTrack is set, refreshList or onServiceConnected plays track 0 and
     * then clears the flag; onCreate starts it at false.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * The list this screen shows and plays. It is null until onCreate builds it or a
     * PlaylistManager broadcast delivers it, and it is swapped for the service's own instance in
     * onServiceConnected when the two match.
     */
    private Playlist playlist;
    private CacheListener cacheListener;

    /**
     * The refresh menu item, found in onCreateOptionsMenu. It is null before the menu exists or
     * when the action was removed, which is why the spinner helpers check it.
     */
    private MenuItem refreshItem;
    /**
     * Looked up lazily, so updatePlayPauseButtons works even before onCreate has found them; once
     * that method has run with both found, exactly one of the two is visible.
     */
    private ImageButton playButton, pauseButton;

    private static boolean initialized = true;
    private static ActivityHelper helper = new ActivityHelper();

    int currentTrack = -1;

    // Pending set-as-sound request, kept while the needed permissions are requested.
    private int pendingRequestType = -1;
    /**
     * Both pending values go back to -1 on every exit from the permission flow, and
     * onActivityResult only resumes the flow when neither is -1.
     */
    private int pendingTrackIndex = -1;

    private PlayerType streamMode = PlayerType.STREAM;

    /***
     * Receiver that listens to broadcast intents from the media player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignored unless the service's list matches this screen's list. State changes update the
         * buttons, bar, clock and blinking; position changes move the bar; text changes update the
         * title; errors show the message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Disregard broadcasts from the main player if it isn't playing
            // the list associated with this activity.
            if (!isPlayingPlaylist()) {
                return;
            }

            // The state extra is parsed with PlaybackState.valueOf, so it must be the exact name
            // of a constant; a missing extra or an unknown name throws instead of being ignored.
            if ("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button at once and resets the bar and clock to
                    // zero, so the previous track's position does not linger while the new one
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:

                        // Playing goes through updatePlaybackUi, which reads the new duration into
                        // the seek bar maximum and posts progressUpdater for once-a-second
                        // position updates.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    // Paused leaves the position as it is and starts the blinker, which toggles
                    // the current-time label until stopBlinking runs on a later state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again here. The title
                        // is blanked only when it does not already read the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the adapter can show which row is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra feeds the seek bar directly, so it must be in the same units
                // as getDuration, which sets the bar's maximum in updatePlaybackUi; a missing
                // extra moves the bar to 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Sanitize/override empty strings
                String nml = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track label. A non-empty text is blanked
                // when the service is stopped and the label currently shows something other than
                // no-track. For example, a stopped service with the label reading a track name
                // turns the incoming text into an empty string.
                if ((nml == null) || (nml.length() == 0)) {
                    nml = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nml = "";
                        }
                    }
                }
                setTrackTitle(nml);

            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action)) {


            } else if ("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action)) {
                // A null error message changes nothing; otherwise the message replaces the track
                // title and also becomes statusText.
                String msg = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /***
     * Broadcast receiver that listens for AudioCacheService intents.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /***
     * Broadcast receiver that listens for SetRingtone intents.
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
     * Null means not registered: onStart creates and registers each receiver only when its field
     * is null, and onStop unregisters it and clears the field, so a start after a stop registers a
     * fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /***
     * Broadcast receiver that listens for PlaylistManager intents.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the playlist left in Audio337458_PlaylistManager's static
         * slot. NOT_LOADED falls back to expanding from resources. ERROR only matters for a failed
         * expansion, which stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old activity list. It is true when the service has no list or was holding
                // this screen's list, and then the new list is forced onto the service below.
                boolean adjustServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().matches(playlist))));

                // Modes are read from preferences first so the loaded list cannot override the
                // user's saved shuffle and repeat choices.
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio337458_PlaylistManager.getCurrentPlaylist();
                // A null slot leaves the current list, adapter and service untouched.
                if (pl != null) {
                    playlist = pl;

                    // Override PlaylistManager version of playlist with our own
                    // versions for shuffle and repeat (created from saved
                    // preferences).
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    // syncServicePlaylist carries the service's current track and player state
                    // into the new list before the adapter is refreshed.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back with the saved modes. The expansion branch
                    // sends no save request of its own; the EXPAND intent from expandPlaylist
                    // carries SAVE_AFTER_EXPANDING set to true.
                    savePlaylist();

                    if (adjustServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The playback bar is refreshed for the new list, and a service that is paused
                    // on it restarts the blinking clock.
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlayingPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays;
                // expandPlaylist also turns on the refresh spinner.
                expandPlaylist();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for PLAYLIST_LOADED, again taken before the field is replaced.
                boolean adjustServicePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().matches(playlist))));

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();

                Playlist pl = Audio337458_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;

                    // Override PlaylistManager version of playlist with our own
                    // versions for shuffle and repeat (created from saved
                    // preferences).
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (adjustServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops whether or not the slot held a list.
                hideRefreshIndicator();

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus constant name, since valueOf throws
                // otherwise. Only ERROR_EXPANDING has an effect: it stops the spinner started by
                // expandPlaylist.
                String statusText = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the same register-when-null, clear-on-stop rule as the other receiver fields.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * set after onStop unbinds; each use checks it for null first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, the menu
     * actions send DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * Found lazily by setTrackTitle. Nulling it in onStop and playTrack also makes
     * updatePlaybackUi rewrite the title from the service on its next call.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Replaced with a fresh lookup on every updatePlaybackUi call and nulled in onStop, so the
     * other users check it for null.
     */
    private SeekBar seekBar;

    // Track to play automatically, taken from the launching intent.
    private int autoPlayTrack = -1;

    // Display rotation when the activity was created.
    private int rotation = -1;

    /**
     * One toast is reused for every status message, so quick presses of shuffle or repeat replace
     * its text instead of queueing several toasts.
     */
    private Toast statusToast = null;
    private LocalBroadcastManager broadcastManager;

    /**
     * bindRequested covers the gap between bindService and onServiceConnected, so a repeated
     * onStart does not bind twice; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /***
     * Handler used to show the track info dialogs on the GUI thread.
     */
    private final Handler handler = new Handler();

    /***
     * Callback that retrieves and binds to the media player service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread once the bind completes. It takes the service from the binder
        // and refreshes the bar. It then settles which list the service and the screen share, and
        // performs any pending autoplay.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceRef.get() may give null, which the later null checks on audioService allow
            // for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null &&
                    isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null) {
                    blinker.start();
                }
            }

            // Give the service our playlist if it has none, or adopt the
            // service's playlist if it is the same list.
            if (playlist != null) {
                if (audioService != null) {

                    Playlist sp = audioService.getPlaylist();

                    // An empty or missing service list is replaced by this screen's list with
                    // autoplay off, so connecting alone does not start playback.
                    if ((sp == null) || (sp.size() == 0)) {

                        // The service playlist is null/empty so set it from our list
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.matches(sp)) {

                        // Attach to the list from AudioService to make sure we're
                        // using the same version
                        playlist = sp;

                        // After adopting the service's instance, index changes made by the service
                        // show in this list directly, and the adapter is pointed at that same
                        // instance.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }

                    // Intent autoplay runs once. It plays only when the service is stopped, or
                    // paused on a different list, and it is cleared either way. For example, a
                    // service paused on this same list keeps its paused position instead of
                    // jumping to the requested track.
                    if (autoPlayTrack >= 0) {
                        final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(autoPlayTrack);
                        }

                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);

                        autoPlayPending = false;
                    }
                }
            }

            // The icons follow the saved preferences, because getShuffleMode and getRepeatMode
            // read those before looking at the list or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /***
     * Callback that retrieves and binds to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Runs when the cache bind completes. Until then cacheService is null, and cache actions
        // fall back to startService intents.
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio337458_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag so the next onStart binds the cache service again.
            cacheBound = false;
            cacheListener = null;
        }
    };

    /***
     * Toggle the visibility of the track time view (used to blink while paused).
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label. blinkOn starts false, so the first tick hides
        // the label and the next shows it. stopBlinking stops the timer and forces the label
        // visible without resetting blinkOn.
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /***
     * Runnable that updates the progress bar with the current play time.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the bar and clock, then reposts itself one second later
        // while the service is playing. Once playback stops or seekBar is null, the chain ends
        // until updatePlaybackUi posts it again. A position of -1 shows 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * True while the track info dialog is meant to be open. It is cleared by the dialog's OK
     * button or by cancelling, saved across rotation, and it makes onCreate request the saved list
     * with a zero age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description. It is taken in onSaveInstanceState and applied again
     * after the dialog is filled; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The dialog's content view, inflated in onCreateDialog and searched by onPrepareDialog for
     * each section.
     */
    private View trackInfoView;
    /**
     * The six trackInfo strings are set by showTrackInfo, saved in the bundle, and shown by
     * onPrepareDialog, which hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Mirrors the last text given to setTrackTitle, even when no title view exists. It is saved
     * across rotation and compared with the no-track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * The starting values are replaced by applyToolbarColors; accentColor marks active controls
     * and tintColor marks inactive shuffle and repeat indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Set only from a non-white toolbar background, and painted onto the music controls strip.
     */
    private int backgroundColor;

    /**
     * Phase of the blinking clock: true means the next blinker tick shows the label.
     */
    private boolean blinkOn = false;
    private CacheSyncTask loadTask;

    /**
     * These flags decide which set-as-sound and share entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**************************************************************************
     * Overrides.
     *************************************************************************/

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio337458_activity_title);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pins the share action to the action bar; false removes it from the options menu.
     */
    private boolean showShareAction = true;
    /***
     * Creates the custom application and initializes settings.
     *
     * @param savedInstanceState a Bundle with state information if the
     *  activity is restarting.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Kept for the whole life of the activity, because onStart registers and onStop
        // unregisters all three local receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio337458_activity_title);

        // Inflate the music_controls using the ViewStub
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. With an inflated id of -1
        // (View.NO_ID), the new view keeps the id from its own layout. If the stub is absent, the
        // buttons below are simply not found.
        if (vs != null) {
            // Set the layout id for the inflation.
            vs.setLayoutResource(R.layout.music_controls);
            // Set the id for the view after inflation
            vs.setInflatedId(-1);
            // Inflate
            View inflated = vs.inflate();
            if (inflated == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Get initial references to the player buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            // All transport buttons share this activity as their listener, and onClick tells them
            // apart by view id; any missing button is skipped.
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

        // set up views for the RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so updates to the
        // list contents need no new layout of the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores what onSaveInstanceState wrote; the key strings must match those in that method
        // exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            // getParcelable gives null when no fetch was pending, because onSaveInstanceState
            // writes this key only for a non-null item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // A restored title is shown right away, before any service connection can supply
                // one.
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay parameter from the intent
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no autoplay. Any index of 0 or more is played once
            // the service connects or the list is refreshed.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Check whether the list needs to be loaded
        if (!Audio337458_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track type and file arrays; an expandable list is loaded through
            // PlaylistManager and gets the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio337458_track_types,
                    R.array.Audio337458_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Accept a saved list up to a day old, unless the track info
                // dialog was showing or loading.
                final long loadAge = (showingTrackInfo || (pendingItem != null)) ? 0 :
                        86400000;
                // 86400000 ms is the same one-day span as the DateUtils.DAY_IN_MILLIS used by
                // onRestart. A track info dialog that was showing or loading makes the age 0
                // instead.
                loadPlaylist(loadAge);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays and
                // shown at once, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Keep this equal to the asset folder in expandPlaylist; both build this activity's list.
                expander.path = "Audio337458/playlist_351960_214224_337458";
                Playlist.PlaylistExpander expanded = expander.addTracks(this, R.array.Audio337458_track_files,
                        R.array.Audio337458_track_titles,
                        R.array.Audio337458_track_descriptions,
                        R.array.Audio337458_track_types);
                expanded.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                // The id is this class's name. It is the same value expandPlaylist gives, and the
                // one sent as PLAYLIST_ID in the cache-and-play intent.
                expanded.id = getClass().getName();
                playlist = expanded.build();
                refreshList();
            }

        } else {
            // After rotation these values came from the bundle, so they are only computed on a
            // fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio337458_track_types,
                        R.array.Audio337458_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Check whether the list is being expanded
            if (Audio337458_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshIndicator only sets refreshPending, and
                // onCreateOptionsMenu shows the spinner later.
                showRefreshIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // White means the colors are derived from the toolbar theme rather than set to white.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * White selects the theme: the accent comes from the toolbar theme's foreground, and without
     * that theme attribute accentColor keeps its earlier value. Any other value becomes the
     * accent. tintColor is the theme's inactive shade of the accent, or the accent itself when the
     * attribute is missing. Play, pause, previous, next and the time and title labels then take
     * the accent, while shuffle and repeat take the tint.
     */
    private void applyToolbarColors(@ColorInt int bg) {
        if (bg == Color.WHITE) {
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, resid));
            }
        } else {
            accentColor = bg;
        }
        tintColor = accentColor;
        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resid), accentColor);
        }

        // Force update
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        i = (ImageView) findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the accent when a mode is on.
        i = (ImageView) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int bg, int actionColor) {
        // A white background leaves the controls strip alone. Any other color is stored and
        // painted on the strip before the action color is applied.
        if (bg != Color.WHITE) {
            backgroundColor = bg;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarColors(actionColor);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /***
     * Bind to the media player service and register the broadcast receivers.
     * Called when the activity is starting.
     */

    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the media player when activity starts.
        if (!serviceBound && !bindRequested) {
            // Set before binding, so a second onStart before onServiceConnected does not bind
            // again.
            bindRequested = true;
            final Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null,
                    this, AudioService.class);
            i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false; the flag only turns true in the
        // connection callback.
        if (!cacheBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the media player.
        if (audioServiceReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; a broadcast that carries no categories
            // still matches a filter that has one.
            f.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, f);
            }
        }

        // Listen for SetRingtoneService intents
        if (ringtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, f);
            }
        }

        // Listen for PlaylistManager intents
        if (playlistReceiver == null) {
            IntentFilter f = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_LOADED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_SAVED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            f.addAction("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, f);
            }
        }

        // Before the service connects, this puts the bar in its idle state: disabled seek bar,
        // 0:00 times and the no-track title.
        updatePlaybackUi();
    }

    /***
     * Called after onStop, onStart, and before onResume.
     */
    @Override
    protected void onRestart() {
        // Only an expandable list is refreshed here. An EXPANDED status leads to expandPlaylist, a
        // SAVED status leads to a load that accepts a copy up to a day old, and any other status
        // does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Check if the list has already been expanded into memory
            PlaylistStatus status = Audio337458_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /***
     * Called after onStart or onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /***
     * Handles back presses.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the user is about to start a new activity or leave the app.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /***
     * Save the list position and playback state to SharedPreferences.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row and player state are stored before the activity
        // stops.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /***
     * Save the playlist and unbind from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped for a non-expandable list and while the manager reports saving or expanding.
        if (playlistExpandable && !Audio337458_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // bindRequested is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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

        // Dropping the cached views makes setTrackTitle and the state receiver look them up again,
        // and a null titleView lets updatePlaybackUi rewrite the title from the service.
        titleView = null;
        seekBar = null;

        hideRefreshIndicator();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track-info fetch and drops the pending item before the service
        // reference and the blinker are released.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        // Note: this is called AFTER onPause
        return super.onRetainCustomNonConfigurationInstance();
    }

    /***
     * Handle saving non-persistent information across orientation changes
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back. Only the pending item is skipped when null;
        // every other value is written even when it is null or false.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtmlUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts an asynchronous rebuild of the list from the resource arrays. A list carrying this
     * screen's folder path, load policy, modes and id, built with no tracks added, goes into the
     * manager's static slot. An EXPAND request then names the four arrays and the JSON file name,
     * with saving after expansion requested. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio337458_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio337458/playlist_351960_214224_337458";
        expander.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio337458_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337458_track_files);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337458_track_titles);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337458_track_descriptions);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337458_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent in the
        // cache-and-play menu action.
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337458_playlist.json");
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshIndicator();
    }

    /**************************************************************************
     * Methods.
     *************************************************************************/

    /***
     * Refreshes the song list when the playlist has been (re)loaded.
     */
    private void refreshList() {
        // Returns without effect until the recycler exists.
        if (recyclerView == null) {
            return;
        }

        // Select an adapter for the list
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, as context-menu
            // listener and as click listener; later calls only hand the adapter the current list.
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio337458));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Read the last list position from SharedPreferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Scrolls to the row that savePlaybackState stored in this activity's own preferences, or
        // to row 0 when nothing was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay is handled here only when the service is already connected; otherwise
        // onServiceConnected does it. Both the intent track and the pending track-0 request play
        // only when the service is stopped, or paused on another list.
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        // Unless the service is paused and the service playlist
                        // is the same as the activity/fragment UI playlist.
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    final boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist)) {
                        // Unless the service is paused and the service playlist
                        // is the same as the activity/fragment UI playlist.
                        playTrack(0);
                    }
                } else {
                    // With no autoplay request the method ends here.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    /***
     * Moves the service's track pointer onto a newly loaded playlist and
     * hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist pl) {
        // Hands pl to the service and gives pl the service's player state. With no service list,
        // pl is simply set. With a service list matching playlist, only the state is copied. With
        // one matching pl but not playlist, the current track is first located in pl. With one
        // matching neither, the service is left untouched. startPosition goes back to 0 whenever
        // the list is handed over.
        if ((audioService != null) && (pl != null)) {

            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.prepare();

                if (!sp.matches((Object) playlist)) {

                    if (!sp.matches(pl)) {
                        return;
                    }

                    // 1. Keep the current track if it still matches the
                    //    service's current item.
                    // 2. Otherwise look for the same item, then the same URI.
                    int newpos = sp.getCurrentIndex();
                    if ((newpos == -1) ||
                            !AudioItem.areSame(sp.getItem(newpos), audioService.getCurrentItem())) {
                        AudioItem af = audioService.getCurrentItem();
                        if (af != null) {
                            newpos = pl.indexOf(af);
                            if (newpos == -1) {
                                newpos = pl.indexOfUri(af.uri);
                            }
                        } else {
                            newpos = -1;
                        }
                    }

                    // Set track pointer if we found it
                    if (pl.isValidIndex(newpos)) {
                        pl.setCurrentIndex(newpos);
                    }
                }

                // Sync up state
                pl.playerState = audioService.getState();
            }

            // Swap in the new playlist
            audioService.setPlaylist(pl);
            // startPosition is reset whenever this class gives the service a list.
            audioService.startPosition = 0;
        }
    }

    /***
     * Handle a song selection from the song list
     */
    @Override
    public final void onItemClick(int position) {

        // Exit if no song was selected.
        if (position < 0) {
            return;
        }

        // Select and play the song
        playTrack(position);

        // Analytics
        getEventName();
        getString(R.string.Audio337458_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio337458");
    }

    /***
     * Plays a track from the playlist.
     *
     * @param position index of track to start playing in playlist
     */
    private void playTrack(final int position) {

        // The list's current index moves even when no item or service is available, so the
        // selection is kept for a later press of the play button.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        // The item comes from the adapter, not from playlist, so nothing plays until refreshList
        // has created the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {

                // The service gets this list before the play intent, so TRACK_INDEX refers to
                // positions in this list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // Start the service with startService so that it can outlive
                // the activity.
                final Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                startService(i);

                // Make sure to bind to the newly created service
                titleView = null;
                // Clearing titleView makes the next updatePlaybackUi replace the title with the
                // service's now-playing text. Without a binding, the play intent doubles as the
                // bind intent; with one, the bar is refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(i, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, apart from the activity's
     * getPreferences, which holds the list row and the player state.
     */
    private static final String PREFS_NAME = "com.dalvitix.dev22.hindiaudiobible.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to this list, updates the icon, and stores the mode
     * under REPEAT_MODE with a synchronous commit. statusText is shown only when non-empty, and
     * menu selections pass null so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * Sets the mode on both lists and shuffles this screen's list when turning shuffle on;
     * switching back to SEQUENTIAL only changes the mode field. The choice is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;

            // The service list is shuffled separately only when there is no screen list, or when
            // hasSameOrder reports a different order from it. A service list already in the screen
            // list's order is therefore not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !sp.hasSameOrder(playlist))) {
                sp.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((statusText != null) && (statusText.length() > 0)) {
            showToast(statusText);
        }
    }

    /**
     * Preferences come first, with OFF as the default when nothing is stored; the list and then
     * the service are consulted only when preferences are unavailable. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String rm = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(rm);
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

    /**
     * Same lookup as getRepeatMode, with PLAYLIST_MODE as the key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String ms = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(ms);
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

    /***
     * Saves the list position and playback state to SharedPreferences.
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, the list's player state name and its current index
        // in this activity's own preferences. AdapterView.INVALID_POSITION and the layout
        // manager's no-position result are both -1, so an empty or not yet laid out list saves row
        // 0.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == AdapterView.INVALID_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; with showShareAction false
        // it is removed.
        if (showShareAction) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh action (add if necessary)
        if (refreshNeeded) {
            // As soon as the menu gets created, start the progress indicator
            // if PlaylistManager is still expanding playlist.
            refreshItem = menu.findItem(R.id.refresh);
            // The refresh item is captured here because showRefreshIndicator needs it to swap in
            // the progress view; a spinner requested earlier is shown now.
            if (refreshPending) {
                showRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat entries follow the
        // stored preferences. For example, a stored ONE_TRACK checks repeat_mode_single, while OFF
        // and any other mode check repeat_mode_off.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /***
     * Handles option menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat choices need a list and are reported as handled. Shuffle choices apply even with
        // no list but leave handled false, so the base class also sees them.
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.repeat_mode_all:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if ((playlist != null)) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.goto_current_track:
                Toast
                        .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // Stop is sent to the service as a startService intent with its stop action, and is
            // reported handled even when there is no service.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved first so refreshList can return to it once the expanded
                // list arrives.
                savePlaybackState();

                expandPlaylist();

                // Analytics
                getEventName();
                getString(R.string.Audio337458_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio337458");
                Analytics.trackEvent("Audio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                // The text is chosen in this order. First comes the service's now-playing text
                // plus the remote uri, when the service has a track. Next comes the share text of
                // this list's current item. If the text is still empty, the listening-to string
                // with the label for currentTrack is used.
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) &&
                            (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && (ai.isRemote())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += ai.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = getShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, LabelFormatter.getLabel(this, currentTrack));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /***
     * Returns whether the main player is playing the song list associated
     * with this activity.
     */
    private boolean isPlayingPlaylist() {
        // The main guard for service-driven UI: true only when the service and the list both exist
        // and the service's list matches this one.
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id is the action, which is how
        // onContextItemSelected recovers both. An invalid position adds nothing.
        if ((playlist != null) && (playlist.isValidIndex(position))) {

            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);

                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry needs a telephony radio as well as the flag.
                if (hasPhoneService()) {
                    menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The position comes back as the item id set in onCreateItemContextMenu; -1 goes to the
        // base class.
        final int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {

                case MENU_GROUP_INFO:

                    // Early exit if no playlist is attached yet.
                    if (playlist == null) {
                        break;
                    }

                    AudioItem ai = playlist.getItem(position);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        // The item is parked in pendingItem and the progress dialog is opened.
                        // onPrepareDialog for that dialog starts the fetch, and showTrackInfo
                        // later swaps in the info dialog.
                        pendingItem = ai;
                        showDialog(3);
                    }
                    break;

                case MENU_GROUP_RINGTONE:

                    if (ringtoneEnabled) {
                        // Setting a sound takes two grants: write-settings first, through the
                        // system screen, then storage. checkStoragePermission does the actual set
                        // once both are held.
                        if (canWriteSettings()) {
                            checkStoragePermission(MY_PERMISSIONS_REQUEST_RINGTONE, position);
                        } else {
                            checkWriteSettings(MY_PERMISSIONS_REQUEST_RINGTONE, position);
                        }
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:

                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                        } else {
                            checkWriteSettings(MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:

                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(MY_PERMISSIONS_REQUEST_ALARM_SOUND, position);
                        } else {
                            checkWriteSettings(MY_PERMISSIONS_REQUEST_ALARM_SOUND, position);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:

                    // With no list or no item, a toast explains why nothing is shared.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            ai = playlist.getItem(position);
                            if (ai != null) {
                                String shareText = getShareText(ai);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            LabelFormatter.getLabel(this, currentTrack));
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

                // Download then play: the PLAY intent for this row is wrapped in a PendingIntent.
                // It is handed to the cache service together with the download, or carried in the
                // DOWNLOAD intent as AUTOPLAY_INTENT when the cache service is not bound. Live
                // streams and non-downloadable items do nothing.
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {

                                // Each PendingIntent gets a request code from IdGenerator. With
                                // flags 0, getService returns an existing PendingIntent when an
                                // equal intent, extras aside, was registered with the same code,
                                // and that one would keep an older TRACK_INDEX.
                                final int autoPlayRequestCode = IdGenerator.next();

                                // Handle the play intent with the play
                                // list's index.
                                final Playlist spl = playlist;
                                final String sTitle = ai.title;
                                Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY",
                                        null, this, AudioService.class);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", position);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                                if (spl != null) {
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", spl.id);
                                }
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio337458_PlaylistManager.getActionPrefix());

                                if ((sTitle != null) && (!sTitle.isEmpty())) {
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", sTitle);
                                }

                                // A pending LOAD request for this list's JSON file travels with
                                // the play intent.
                                Intent loadIntent = Audio337458_PlaylistManager.createLoadIntent(this,
                                        "Audio337458_playlist.json");
                                PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                PendingIntent action = PendingIntent.getService(this, autoPlayRequestCode,
                                        i, 0);
                                // A null PendingIntent means nothing can be scheduled, so an error
                                // toast is shown and no download starts.
                                if (action != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(ai.uri, false, true, action);
                                    } else {
                                        i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", ai.uri);
                                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", action);
                                        startService(i);
                                    }

                                    // Analytics
                                    getEventName();
                                    getString(R.string.Audio337458_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio337458");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case MENU_GROUP_ADD_TO_CACHE:
                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            if (ai.isDownloadable() && !ai.type.isLiveStream()) {

                                // Downloads without autoplay, directly when the cache service is
                                // bound and through a DOWNLOAD intent otherwise.
                                if (cacheService != null) {
                                    cacheService.download(ai.uri);
                                } else {
                                    Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", ai.uri);
                                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;

                case MENU_GROUP_REMOVE_FROM_CACHE:

                    // Needs the bound cache service; with none the choice is ignored.
                    if ((playlist != null) && (cacheService != null)) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            cacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY:

                    // The play and stream entries both go through playTrack, like a row tap.
                    playTrack(position);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio337458_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337458");
                    break;
                case MENU_GROUP_STREAM:

                    playTrack(position);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio337458_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337458");
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service holds this list and the row is its
                    // current track; for any other row nothing is sent.
                    if ((audioService != null) && (playlist != null)) {
                        final boolean sameList = playlist.matches(audioService.getPlaylist());
                        if ((sameList) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        final boolean sameList = playlist.matches(audioService.getPlaylist());
                        if ((sameList) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case MENU_GROUP_RESTART:

                    // Restart on the current row of a service playing this list seeks to 0 and
                    // resets the row's cached progress. Any other row only has its cached progress
                    // reset, which needs the cache service. Rows are redrawn only when something
                    // changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean dirty = false;
                        boolean sameList = playlist.matches(audioService.getPlaylist());
                        if ((sameList) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            dirty = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            dirty = true;
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE_CACHED_FILE:

                    if (playlist != null) {
                        ai = playlist.getItem(position);
                        if (ai != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ai.uri);
                            } else {
                                Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", ai.uri);
                                startService(i);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to the base class; every handled group returns true, even
                    // when its checks skipped the action.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private boolean hasPhoneService() {
        // Assumes a phone when no TelephonyManager is available; otherwise a phone type of NONE
        // means there is no radio.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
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

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for a remote
     * item, and falls back to the uri alone when there is no title. Example: title Song, artist A,
     * no album and year 2001 give "Song (A, 2001)". The result is always wrapped in the
     * listening_to string.
     */
    private String getShareText(AudioItem ai) {
        String shareText = "";
        if (ai != null) {
            String fullTitle = ai.title;
            if (fullTitle != null && fullTitle.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean aok = ((artist != null) && (artist.length() > 0));
                boolean alok = ((album != null) && (album.length() > 0));
                boolean yok = ((year != null) && (year.length() > 0));
                if (aok || alok || yok) {
                    fullTitle += " (";
                    if (aok) {
                        fullTitle += artist;
                        if (alok) {
                            fullTitle += ", " + album;
                        }
                        if (yok) {
                            fullTitle += ", " + year;
                        }
                    } else if (alok) {
                        fullTitle += album;
                        if (yok) {
                            fullTitle += ", " + year;
                        }
                    } else if (yok) {
                        fullTitle += year;
                    }
                    fullTitle += ")";
                }
                if (ai.isRemote()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    fullTitle += ai.uri;
                }
                shareText = fullTitle;
            } else {
                final String s = ai.uri;
                if ((s != null) && (s.length() > 0)) {
                    shareText = ai.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareText);
    }

    /**
     * Request codes passed to requestPermissions and switched on in onRequestPermissionsResult;
     * they also serve as the setAs values kept in pendingRequestType. The write-settings screen
     * reports back under 50 in onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM_SOUND = 3;
    private static final int MY_PERMISSIONS_WRITE_SETTINGS = 50;

    /**
     * Group ids for the context menu entries; onContextItemSelected switches on them while the
     * item id carries the row.
     */
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STREAM = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Records the request, then either asks for storage access or, when access is already granted,
     * sets the sound at once. The request goes through a rationale dialog first if the system
     * advises one. The pending values outlive the asynchronous paths and are read back in
     * onRequestPermissionsResult.
     */
    private void checkStoragePermission(final int setAs, int position) {
        pendingRequestType = setAs;
        pendingTrackIndex = position;

        // Here, we ask for runtime permission if we don't have it already. If we do
        // have permission, we'll start the process to set the ringtone immediately.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // If we haven't and we should display the rationale,
            // ask the user if they want to grant permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // OK requests the permission using the stored request type; Cancel, dismissal or
                // any other button clears the pending request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for permission
                                        ActivityCompat.requestPermissions(Audio337458.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // Ask for permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setAs);
            }

        } else {

            // We have permission, so set the ringtone immediately.
            switch (setAs) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM_SOUND:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared even for an unknown setAs value, which sets nothing.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {

        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // without a button goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The track index comes from pendingTrackIndex, stored before the request, not from the
        // result. An empty result array means the request was cancelled and nothing is set. The
        // pending values are cleared after any result.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // If the request was cancelled, the result arrays will be empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION_SOUND: {
                // If the request was cancelled, the result arrays will be empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM_SOUND: {
                // If the request was cancelled, the result arrays will be empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void checkWriteSettings(final int setAs, int position) {
        pendingRequestType = setAs;
        pendingTrackIndex = position;

        // OK opens the system write-settings screen for this package, and the answer comes back in
        // onActivityResult under MY_PERMISSIONS_WRITE_SETTINGS. Any other outcome clears the
        // pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                                startActivityForResult(intent, MY_PERMISSIONS_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below VERSION_CODES.M there is no per-app grant to check, so write-settings access
        // counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /***
     * Shows the track info dialog for the item, using the stream metadata
     * if there is any.
     */
    void showTrackInfo(final AudioItem ai, final StreamMetadata metadata) {
        // Can be called from the metadata task callbacks, so it clears the task fields at once.
        // The UI work runs in a runnable posted to the handler, which was created on the main
        // thread: the progress dialog is removed and the info dialog is shown with the fields
        // filled here.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Show the info dialog.
                    removeDialog(3);
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line; for example, item
                        // title Radio and song Tune give Radio, two line breaks, then Tune. Empty
                        // metadata leaves just the item title and blanks the status section.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + newline +
                                    newline +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        // Five lines: online or offline from a non-zero status, then current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString((metadata.status != 0) ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for every item shown through here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = ai.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so that onPrepareDialog fills the sections.
                    showingTrackInfo = true;
                    showDialog(2);

                    if (isNewTrackInfo(ai.uri)) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    /**
     *
     * @return True if the URL doesn't match the last known bad URL, false otherwise
     */
    private boolean isNewTrackInfo(final String s) {
        // False for a null uri or for one equal to lastBadHtmlUrl.
        return (s != null) && !s.equals(lastBadHtmlUrl);
    }

    /**
     * These match the literal dialog ids 2 and 3 used with showDialog and removeDialog elsewhere.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_DIALOG_IN_PROGRESS = 3;

    /**
     * The item whose info is being fetched. It is kept across rotation as a parcelable and cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * volatile, so a value written off the main thread is seen by later reads on the main thread.
     */
    volatile String lastBadHtmlUrl;

    /**
     * Built once per id and reused by showDialog until removeDialog drops it; the content for each
     * show is filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:

                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so onPrepareDialog and onCreate stop
                // treating the dialog as open.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       showingTrackInfo = false;
                                   }
                               }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_DIALOG_IN_PROGRESS:
                final ProgressDialog prog = new ProgressDialog(this);

                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, forgets the item and
                // removes the dialog; with no running task it only closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // If user cancels the dialog, kill the task as well.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_DIALOG_IN_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills in the track info dialog, or starts loading the track info.
     * @param id
     * @param dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every show, including when a managed dialog comes back after rotation, so
        // the info dialog is refilled from the saved fields and a progress dialog starts its fetch
        // again.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:

                // Each of the five sections shows its heading, divider and text only when its
                // string is non-empty; the title falls back to the no-title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle;
                        if ((title != null) && (title.length() > 0)) {
                            tv.setText(title);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View vw = trackInfoView.findViewById(R.id.artist_heading);
                    View vl = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vw = trackInfoView.findViewById(R.id.album_heading);
                    vl = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vw = trackInfoView.findViewById(R.id.year_heading);
                    vl = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vw = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vl = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    vw = trackInfoView.findViewById(R.id.description_heading);
                    vl = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (vw != null) {
                            vw.setVisibility(View.VISIBLE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore previous scroll position if we had a non-empty description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (vw != null) {
                            vw.setVisibility(View.GONE);
                        }
                        if (vl != null) {
                            vl.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_DIALOG_IN_PROGRESS:
                // A live stream fetches stream metadata for the item's uri, unless that uri equals
                // lastBadHtmlUrl, in which case the dialog goes straight to empty metadata. Other
                // items read their tags in a background task, from an asset or from the uri.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        final String lastGoodUrl =
                                pending.uri;
                        if (isNewTrackInfo(lastGoodUrl)) {
                            pendingItem = pending;

                            // Use a background task to fetch StreamMetadata from 7.html.
                            final Audio337458MetadataTaskCallback listener = new Audio337458MetadataTaskCallback(this, pending);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{lastGoodUrl});
                        } else {
                            // We've already tried this track - don't try again.
                            showTrackInfo(pending, StreamMetadata.empty());
                        }
                    } else {
                        pendingItem = pending;

                        final AudioItem ai = pending;

                        // Shows the tags read from the file once the task is done.
                        final Audio337458MetadataListener listener = new Audio337458MetadataListener(this, ai);
                        if (ai.isAsset()) {
                            AssetInfoTask at = new AssetInfoTask(listener);
                            metadataTask = at;
                            try {
                                // Assets are opened relative to the list's folder: folder "audio"
                                // and uri "a.mp3" give "audio/a.mp3"; a null playlist uses the
                                // uri alone.
                                String relativeUrl = ai.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    relativeUrl = folder + '/' + relativeUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relativeUrl);
                                at.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed asset open clears the task and the item, and posts an
                                // error runnable instead of showing the info dialog.
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio337458AssetErrorRunnable(this, ai));
                                }
                            }
                        } else {
                            // Not an asset: read the tags from the file or URI.
                            RemoteFetchTask at = new RemoteFetchTask(listener);
                            metadataTask = at;
                            at.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // No item to show, so the progress dialog is dropped with a toast. This is
                    // posted, so it runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Audio337458InfoErrorRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: with the grant and a complete pending request, the
        // flow moves on to the storage step; without the grant, the request is dropped.
        if (requestCode == MY_PERMISSIONS_WRITE_SETTINGS) {
            if (canWriteSettings()) {

                // Advance to the next step
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    checkStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /***
     * Sets the selected song as a ringtone, notification or alarm sound.
     *
     * @param trackIndex index of the selected item in the playlist to use as the ringtone
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION, or TYPE_ALARM
     */
    private void setAsSound(final int trackIndex, final int type) {

        // Handle ringtone request here
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Checks run in this order: storage mounted, a list, a valid index, not a live stream,
            // and for ringtones a phone radio; each failure shows its own toast. A passing item is
            // sent to SetRingtoneService with the list folder and the sound type.
            if (playlist != null) {

                AudioItem ai = null;
                if (playlist.isValidIndex(trackIndex)) {
                    ai = playlist.getItem(trackIndex);
                }
                if (ai != null) {

                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", ai);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the seek bar up again on every call and does nothing when there is no seek bar view.
     * When the service is playing this list, the bar is enabled, sized to the duration, positioned
     * and given a seek listener, and the updater is posted if the service is playing. Otherwise
     * the whole bar is reset to idle.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no title view is cached,
                    // nothing was shown, or the title reads no-track, so an error message stays
                    // visible.
                    if ((titleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Start progress updater.
                    int newPos = audioService.getPosition();
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTime(TimeFormatter.format(newPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 rather than a formatted negative time.
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Each call while playing posts another updater run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set up the OnSeekBarChangeListener to handle changes
                // of the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Ignore programmatic changes.
                        if (!fromUser) {
                            return;
                        }
                        // Update the UI
                        if (audioService != null) {
                            // Only user drags reach here. They seek only while the service still
                            // plays this list, and the clock follows the drag either way.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Initialize the play/pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            } else {

                // Disable the seek bar
                seekBar.setEnabled(false);

                // Reset the seek bar
                seekBar.setProgress(0);

                // Reset the play/pause buttons
                updatePlayPauseButtons(false);

                // Reset the time views and stop the blinking time.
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
    }

    /***
     * Loads the saved playlist, accepting a copy up to the given age.
     */
    private void loadPlaylist(long loadAgeWeb) {
        // Asks the manager to load the JSON list, accepting a saved copy no older than the given
        // age. The answer arrives as PLAYLIST_LOADED, as PLAYLIST_NOT_LOADED (which triggers
        // expansion) or as ERROR.
        Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.action.LOAD",
                null, this, Audio337458_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337458_playlist.json");
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAgeWeb);
        startService(i);
    }

    /***
     * Saves the current playlist.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio337458.PlaylistManager.action.SAVE",
                null, this, Audio337458_PlaylistManager.class);
        i.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio337458_playlist.json");
        // The list is placed in the manager's static slot before the SAVE request starts, so the
        // slot holds it when the request is handled.
        Audio337458_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /***
     * Shows the pause button while this playlist is playing, otherwise the play button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only when playing is true and the service holds this list; for
        // example, a service playing another list still leaves the play button showing here.
        final boolean playWhilePausing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playWhilePausing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playWhilePausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /***
     * Update the shuffle button to match the shuffle mode
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
        // SHUFFLE keeps the current drawable and colors it with the accent; SEQUENTIAL and any
        // other mode reset the drawable and use the inactive tint.
        ImageButton ms = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ms != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    ms.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ms.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ms.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ms.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ms.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /***
     * Update the repeat button to match the repeat mode
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        // OFF shows the plain repeat icon in the tint, ONE_TRACK shows the repeat-one icon in the
        // accent, and ALL_TRACKS shows the plain icon in the accent.
        ImageView mr = (ImageView) findViewById(R.id.indicator_repeat);
        if (mr != null) {
            switch (repeat) {
                case OFF:
                    mr.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    mr.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    mr.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    mr.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    mr.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    mr.setColorFilter(color);
                    mr.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    mr.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    mr.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /***
     * Shows a toast notification with the specified message
     */
    private void showToast(String message) {
        // Null or empty messages are ignored; the single statusToast is created on first use and
        // afterwards only has its text replaced.
        if ((message != null) && (message.length() > 0)) {
            boolean bad = false;
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (statusToast == null) {
                    bad = true;
                }
            }
            if (!bad && (statusToast != null)) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /***
     * Sets the label for the total time of the song.
     */
    private void setTotalTime(String labelText) {
        // Found on first use and kept afterwards.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(labelText);
        }
    }

    /***
     * Sets the label for the current play time of the song.
     */
    private void setCurrentTime(String labelText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(labelText);
        }
    }

    /***
     * Sets the song title label and remembers it as the status text.
     */
    private void setTrackTitle(String titleText) {
        // statusText is updated even when no title view exists, so later checks and the saved
        // state see the latest text.
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /***
     * Stops the blinking of the track time and leaves it visible.
     */
    private void stopBlinking() {
        // Does nothing until the current-time view has been found; afterwards the label is left
        // visible whatever phase the blinker was in.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the service this list and asks it to play the list's current index, or
            // index 0 when there is no list. For example, a row chosen earlier through playTrack
            // while no service was connected is the one played.
            if (id == R.id.play) {
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent i = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                    startService(i);

                    // Analytics
                    getEventName();
                    getString(R.string.Audio337458_activity_title);
                    Analytics.trackEvent("Audio", "Play", "Audio337458");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service. Otherwise
                // only the list's pointer moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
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
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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

            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Set the repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                switch (mode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With the menu item present, its action view becomes the spinner; otherwise the request is
     * kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears both the spinner and any deferred spinner request.
     */
    private void hideRefreshIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        refreshPending = false;
    }

    /**
     * Background pass that checks the cache service's record for every track against the files on
     * disk and the service's playback state, and returns whether anything changed. activity must
     * be set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio337458 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean dirty = false;
            if ((list != null) && (activity.cacheService != null)) {
                // With the cache setting off, no file counts as valid, so every flagged entry
                // loses its flag and every unflagged DOWNLOADED entry goes back to NONE.
                boolean enforceMemoryLimit = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentTrack;
                    // The service's current item is compared with the rows only when the service
                    // plays this list; otherwise an empty item is used for the comparison.
                    if (playingList) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    final int size = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel stops the loop at the
                    // next item.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            final String uri = ai.uri;
                            final boolean match = ai.isSameAs(currentTrack);

                            // If the audio item has been cached at some point before,
                            // update its status.
                            boolean hasEntry = activity.cacheService.isReady(uri);
                            if (hasEntry) {

                                final CacheItem ci = activity.cacheService.getItem(uri);

                                // Sync up the downloaded flags with the files on disk.
                                if (ci.cached) {
                                    // A flagged entry keeps its flag only if its file exists at
                                    // the cache service's path.
                                    boolean validFile = false;
                                    if (enforceMemoryLimit &&
                                            (activity.cacheService != null) &&
                                            ci.fileName != null &&
                                            (ci.fileName.length() > 0)) {
                                        File inCacheFile = new File(
                                                activity.cacheService.getFilePath(ci.fileName));
                                        if ((inCacheFile != null) && inCacheFile.exists()) {
                                            validFile = true;
                                        }
                                    }

                                    if (!validFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    // An unflagged DOWNLOADED entry gets the flag when its file
                                    // exists and otherwise drops to NONE; either way the result is
                                    // marked dirty.
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFile = false;
                                        if (enforceMemoryLimit &&
                                                (activity.cacheService != null) &&
                                                (ci.fileName != null) &&
                                                (ci.fileName.length() > 0)) {
                                            File inCacheFile = new File(
                                                    activity.cacheService.getFilePath(ci.fileName));
                                            if ((inCacheFile != null) && inCacheFile.exists()) {
                                                validFile = true;
                                            }
                                        }
                                        if (validFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            // Cached file is gone
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }

                                // Sanitize queued/playing/streaming states
                                CacheItem.CacheState cacheState = ci.state;
                                // With auto-download enabled, QUEUED items that are downloadable and
                                // not live are queued again.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // With auto-download on, QUEUED entries for downloadable,
                                    // non-live items are sent to download.
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.cacheService.download(ai.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Only the track the service is playing may keep
                                    // a playing/streaming state.
                                    if (!playingList || !match) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // Mirror the service's state on the current track.
                            if (playingList && (match)) {
                                // The row matching the service's current item takes STREAMING or
                                // PLAYING while the service plays and PAUSED while it is paused,
                                // and is left alone otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service isn't running, so only sync the
                    // downloaded flags.
                    final int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {

                        final AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            final String uri = ai.uri;

                            // If the audio item has been cached at some point before,
                            // update its status.
                            boolean hasEntry = activity.cacheService.isReady(uri);
                            if (hasEntry) {
                                final CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean validFile = false;
                                    if (enforceMemoryLimit &&
                                            (activity.cacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0)) {
                                        File inCacheFile = new File(
                                                activity.cacheService.getFilePath(ci.fileName));
                                        if ((inCacheFile != null) && inCacheFile.exists()) {
                                            validFile = true;
                                        }
                                    }

                                    if (!validFile) {
                                        activity.cacheService.setFlag(uri, false);
                                        dirty = true;
                                    }

                                } else {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean validFile = false;
                                        if (enforceMemoryLimit &&
                                                (activity.cacheService != null) &&
                                                (ci.fileName != null) &&
                                                (ci.fileName.length() > 0)) {
                                            File inCacheFile = new File(
                                                    activity.cacheService.getFilePath(ci.fileName));
                                            if ((inCacheFile != null) && inCacheFile.exists()) {
                                                validFile = true;
                                            }
                                        }
                                        if (validFile) {
                                            activity.cacheService.setFlag(uri, true);
                                        } else {
                                            // Cached file is gone
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // The dirty flag is boxed so onPostExecute can read it from the Object result.
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Object arg) {
            // Rows are redrawn only when the pass changed something, was not cancelled, and the
            // recycler still exists.
            Boolean dirty = (Boolean)arg;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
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

}
