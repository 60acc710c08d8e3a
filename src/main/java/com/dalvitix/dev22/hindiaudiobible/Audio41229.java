/*
 * Shows an audio playlist in a RecyclerView and controls playback by binding to AudioService and
 * sending it intents, with a second binding to AudioCacheService for downloaded copies. onStart
 * binds both services and registers three local broadcast receivers. onStop saves an expandable
 * playlist, unbinds the services and unregisters the receivers, so the service and receiver fields
 * are only live between those two calls. Playlists come back from the playlist-manager service
 * through PlaylistManagerReceiver, which replaces the shared playlist field and re-syncs the
 * service and the adapter. Player state comes back through AudioServiceReceiver and updateSeekBar,
 * which drive the seek bar, time labels, title and play/pause buttons. Ringtone, notification and
 * alarm requests pass through a write-settings check and then a storage permission request, with
 * pendingType and pendingTrackIndex carrying the request across those callbacks.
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
 * The adapter's item-click and context-menu callbacks and every transport button route back into
 * this activity through the three interfaces it implements.
 */
public class Audio41229 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Passed to LabelFormatter.getLabel to build share text when nothing better is available; it
     * starts at -1 and no method in this class assigns it.
     */
    int selectedIndex = -1;
    /**
     * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, -1 for none.
     * It is also used as the request code for the storage permission request, so
     * onRequestPermissionsResult can tell which sound type was asked for.
     */
    private int pendingType = -1;
    /**
     * Playlist index that goes with pendingType. Every path that ends a permission step (granted,
     * denied, dialog cancelled or result handled) sets it back to -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Rotation of the default display, read once in onCreate; it stays -1 when getDefaultDisplay
     * returns null.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. Once both a playlist and the
     * service exist, it is played if the service is stopped, or paused on a different list. It is
     * then reset to -1, so the request runs at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * True when the track resources must be expanded through the playlist manager rather than
     * built in place; saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; only expandable
     * playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Records that startRefreshing was called before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Created on the main thread with the activity; background fetch callbacks post their dialog
     * work through it so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Created on first use and then reused, so each showToast call replaces the text of one toast
     * instead of making a new one.
     */
    private Toast toast = null;

    /**
     * The view fields below are found lazily with findViewById by their setters; onStop clears
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default colours until applyThemeColors reads the toolbar theme; accentColor marks active
     * controls and secondaryColor marks inactive shuffle and repeat states.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int controlsBackgroundColor;

    /**
     * The list this screen shows and plays. It is replaced when the playlist manager reports a
     * loaded or expanded list, and it is swapped for the service's own instance when the service
     * already holds a matching list.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set to true while the activity hands over state for a configuration change, and back to
     * false on the next onPause.
     */
    private boolean retainingInstance;
    /**
     * When true, the first track is played once the service connects. onCreate always starts it as
     * false.
     */
    private boolean pendingAutoPlay;

    /**
     * The refresh action item; it is null before the menu is built and when needRefreshAction
     * removed the item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. The receivers
     * compare it with the no_track string to decide whether a stopped player may blank the title.
     */
    private String statusText;

    /**
     * Static, so every instance of this activity shares one helper and one enabled flag.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    private static boolean enabled = true;
    /**
     * Service references held only while bound. serviceBound and cacheServiceBound track the
     * connections, and bindRequested stops onStart from binding a second time before the first
     * connection arrives.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * On connect, reconciles the service's playlist with this screen's list, then runs any pending
     * auto-play and refreshes the shuffle and repeat icons.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. get() can give null, so every later
            // use below checks audioService first.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes the controls from the service state before the playlists are reconciled,
            // so the screen never shows stale times after a rebind.
            updateSeekBar();

            // Reconnecting to a paused track restarts the blinking time label that the Paused
            // broadcast would have started.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // Three cases follow. If the service has no list or an empty one, it gets this
                // screen's list. If its list matches this one, the service's instance is adopted
                // so both share one current index and order. If it plays some other list, that
                // list is left alone.
                Playlist bindedPlaylist = audioService.getPlaylist();
                if( bindedPlaylist == null || bindedPlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if( playlist.matches(bindedPlaylist) ) {
                    // Replacing the field with the service's instance also repoints the adapter,
                    // so row highlights follow the index the service advances.
                    playlist = bindedPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(bindedPlaylist);
                    }
                }

                if( autoPlayTrack >= 0 ) {
                    // A track already playing, or paused on this same list, is not restarted.
                    // Example: if the service is paused on this list at track 5 and AutoPlayTrack
                    // is 2, nothing is played. If the service is stopped, track 2 is played.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not a track was started, so a later rebind does not
                    // replay the launch request.
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if( pendingAutoPlay ) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Icons are driven by the stored preferences, not by the service, so both sources show
            // the same mode after a bind.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect, records the cache service and passes it two cache file names: the shared one to
     * switchFile first, then this screen's own file to loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio41229_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The cache session belongs to the connection, so it is dropped together with it.
            cacheSession = null;
        }
    };

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label: blinkVisible holds the state the next tick applies.
     * Starting from false, the first tick hides the label, the second shows it, and so on until
     * stopBlinking.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                if( blinkVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * isPlaying, so the loop ends by itself on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Found in onCreate and used without null checks elsewhere, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * These switches decide which context-menu entries onCreateItemContextMenu adds and which
     * onContextItemSelected acts on. With the values here, the ringtone, notification and alarm
     * entries are off and sharing is on.
     */
    private boolean alarmEnabled = false;
    private boolean notificationEnabled = false;
    private boolean ringtoneEnabled = false;

    private boolean shareMenuEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * cacheSyncTask is cancelled and dropped in onStop; cacheSession is dropped when the cache
     * service disconnects.
     */
    private CacheListener cacheSession;
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog (id 2) is open. It is saved across restarts, and onCreate
     * uses it to skip the playlist age limit.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog; onPrepareDialog hides any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as a
     * Parcelable, so a restart during the fetch can resume it.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info fetch. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Stream URI for which the metadata fetch is skipped. It is volatile, so a write made on one
     * thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Root view inflated for the info dialog. onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Receives the ringtone service's result broadcasts; it is registered with the local broadcast
     * manager in onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if( "com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Turns AudioService broadcasts into control updates: play state, position, now-playing text
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service is playing this screen's list, so
            // playback started elsewhere cannot change this screen's controls.
            if (Audio41229.this.isPlayingPlaylist() == false) {
                return;
            }

            if( "com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED".equals(action) ) {
                String state = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.STATE");
                intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on a missing or unknown name.
                switch( AudioService.PlaybackState.valueOf(state) ) {
                    case Preparing:
                        // A new track is starting: the title comes from the service, the pause
                        // button shows and progress resets to zero.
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
                        // updateSeekBar also reads the new duration and restarts the one-second
                        // progress polling.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is found again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder is kept. Any other title is blanked, so a
                        // finished track's name does not stay on screen.
                        if( statusText != null && statusText.equals(getString(R.string.no_track)) == false ) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows, because the adapter shows per-row play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED".equals(action) ) {
                if( seekBar != null ) {
                    // The position extra uses the same units as the seek bar and TimeFormatter; a
                    // missing extra is treated as 0.
                    int position = intent.getIntExtra("com.dalvitix.dev22.hindiaudiobible.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. When the service is stopped and
                // the title is not already that placeholder, the text is blanked instead. Example:
                // stopped, with title "Track 3" on screen, gives an empty title.
                if( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && statusText.equals(getString(R.string.no_track)) == false ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if( "com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR".equals(action) ) {
                String message = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                if( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    public final String[] getActivityClasses() {
        // The class list comes from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final boolean isHelperEnabled() {
        return helper.isEnabled(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio41229_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        // The layout must supply the ids looked up below: recycler, seekbar, the music_controls
        // stub and the transport buttons.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the views, restores saved state, reads the auto-play request and then either asks the
     * playlist manager for the list or builds it from resources in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onStart runs, because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio41229_activity_title);
        // The controls come from a ViewStub. An inflated id of -1 (View.NO_ID) leaves the inflated
        // root with the id from its own layout, and a null inflation hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only if the layout has it, so a layout that lacks a button still
        // works.
        if( playButton == null ) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next), prev = (ImageButton)findViewById(R.id.prev);
        if( next != null ) {
            next.setOnClickListener(this);
        }
        if( prev != null ) {
            prev.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView, so it can skip a full relayout when the
        // adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // true when a track info dialog was showing or being fetched before the restart
        boolean trackInfoPending;
        if( savedInstanceState != null ) {
            // The keys read here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way, so the restart counts as having
            // track info pending even if no dialog was showing.
            if( pendingAudioItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                // Restores the title text before the service connects; updateSeekBar may replace
                // it with the no_track text once it runs.
                setTrackTitle(statusText);
            }

            // Restored so a spinner requested before the restart starts again when the menu is
            // built.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means no auto-play was requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is neither loading nor expanding, this screen starts the work itself.
        // Otherwise it waits for the manager's broadcast and only sets the refresh state.
        if( !Audio41229_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio41229_track_types, R.array.Audio41229_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // The cached list may be up to 24 hours old (24 × 60 × 60 × 1000 = 86400000 ms).
                // When track info was showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This is the same asset folder that expandPlaylist uses. Both paths must build
                // the list from one folder.
                builder.path = "Audio41229/playlist_351960_214224_41229";
                // Tracks come straight from the four parallel resource arrays; a list built this
                // way is ready at once, with no broadcast.
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio41229_track_files, R.array.Audio41229_track_titles, R.array.Audio41229_track_descriptions, R.array.Audio41229_track_types);
                trackBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The playlist id is the activity class name, the same id expandPlaylist gives its
                // list.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                // Shows the new list and runs any auto-play the service connection has not already
                // handled.
                bindPlaylistToList();
            }
        } else {
            // On a fresh start, the flags are computed here. After a restart, the restored values
            // are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio41229_track_types, R.array.Audio41229_track_files);
            }
            if( Audio41229_PlaylistManager.isExpanding(this) ) {
                // Shows the refresh spinner, or remembers to show it once the menu exists, while
                // an expansion is still running.
                startRefreshing();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);
        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            // Rotation is only read when the window manager gives a display.
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Picks the accent and secondary colours and tints every control with them. Because -1 is also
     * opaque white (0xFFFFFFFF), passing white takes the theme path instead of being used as
     * given.
     */
    private void applyThemeColors(int color) {
        if( color == -1 ) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( theme != 0 ) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            accentColor = color;
        }
        // The secondary colour starts equal to the accent and is replaced by the theme's inactive
        // variant when a toolbar theme exists.
        secondaryColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( theme != 0 ) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if( play != null ) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if( pause != null ) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView)findViewById(R.id.track_title);
        if( text != null ) {
            text.setTextColor(accentColor);
        }
        text = (TextView)findViewById(R.id.time_current);
        if( text != null ) {
            text.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if( prev != null ) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if( next != null ) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the secondary colour here; updateShuffleIcon and
        // updateRepeatIcon later switch them to the accent for active modes.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if( shuffle != null ) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if( repeat != null ) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView)findViewById(R.id.time_total);
        if( text != null ) {
            text.setTextColor(accentColor);
        }
    }

    @Override
    protected final void applyToolbarColors(int playbackControlsColor, int toolbarPrimaryColor) {
        if( playbackControlsColor != -1 ) {
            controlsBackgroundColor = playbackControlsColor;
            LinearLayout playbackControls = (LinearLayout)findViewById(R.id.music_controls);
            if( playbackControls != null ) {
                playbackControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(toolbarPrimaryColor);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String restrictedName = "Audio";
        return restrictedName.toLowerCase() + "_event";
    }

    /**
     * Binds the services and registers the receivers. Both are guarded by flags or null fields, so
     * repeated onStart calls between stops do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on each start, so a preference change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind again; onStop clears it.
            bindRequested = true;
            Intent playIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.START", null, Audio41229.this, AudioService.class);
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; playback itself is started later
            // with startService.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.START", null, this,
                        AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The service broadcasts listed here are the ones AudioServiceReceiver handles; each
        // receiver is registered once per start and nulled in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Filters the playlist-manager results for this screen's action prefix: loaded, not
        // loaded, saved, expanded and error.
        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service may have connected, so it first shows the no_track state;
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    // Points the service at the new playlist, keeping the current track where the service plays an equal list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. When the service has no list, the
        // new one is handed over without index matching.
        if( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if( servicePlaylist != null ) {
                Playlist.prepare();
                // If the service already plays the old screen list, only the state is copied. If
                // it plays a list that matches neither the old nor the new list, it is left alone.
                if( servicePlaylist.matches((Object) playlist) == false ) {
                    if( servicePlaylist.matches(newPlaylist) == false ) {
                        return;
                    }
                    // The service's own index is kept if it still points at the playing item;
                    // otherwise the playing item is searched for in the new list, first by item
                    // and then by URI. Example: index 4 is stale, and the playing item is found at
                    // 6 in the new list, so 6 is used.
                    int currentTrackToMatch = servicePlaylist.getCurrentIndex();
                    if( currentTrackToMatch == -1 || AudioItem.areSame(servicePlaylist.getItem(currentTrackToMatch), audioService.getCurrentItem()) == false ) {
                        AudioItem currentlyPlaying = audioService.getCurrentItem();
                        if (currentlyPlaying != null) {
                            currentTrackToMatch = newPlaylist.indexOf(currentlyPlaying);
                            if (currentTrackToMatch == -1) {
                                currentTrackToMatch = newPlaylist.indexOfUri(currentlyPlaying.uri);
                            }
                        } else {
                            currentTrackToMatch = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own index
                    // unchanged.
                    if( newPlaylist.isValidIndex(currentTrackToMatch) ) {
                        newPlaylist.setCurrentIndex(currentTrackToMatch);
                    }
                }

                // Copying the service state lets the adapter draw the current row as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the screen list,
     * a missing list triggers expansion, and errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,  Intent intent) {
            String action = intent.getAction();

            if( "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Computed before the field is replaced: the service is reloaded only if it had no
                // list or played the list this screen is about to drop.
                boolean reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The stored shuffle and repeat modes override whatever the loaded file carried.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41229_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager, with the stored modes
                    // applied.
                    savePlaylist();
                    if (reloadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A list arriving after the service is already paused restarts the blinking
                    // time.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if( "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // No usable cached file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if( "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean reloadServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio41229_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylistToList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (reloadServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager had no list to give.
                stopRefreshing();
            } else if( "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if( "com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.STATUS");

                if( statusString != null ) {
                    // The STATUS extra must be an exact PlaylistStatus name; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion error stops the spinner; save and load errors leave
                        // the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, a restart re-expands if the manager last finished an expansion, or
        // reloads with the 24-hour age limit if it last saved.
        if( playlistExpandable ) {
            AdManager.refresh();
            PlaylistStatus status = Audio41229_PlaylistManager.getStatus(this);

            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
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
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, player state and current index are written on every pause, so they
        // survive even if the process is killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Reloads the banner in the same container onCreate used.
        AdManager.loadBanner(this, adContainer);
    }

    @Override
    protected void onStop() {
        // Saves an expandable list, cancels background work, unbinds both services and unregisters
        // all receivers; onStart reverses each step.
        super.onStop();

        // No save is started while the manager is already saving or expanding.
        if( playlistExpandable && Audio41229_PlaylistManager.isSavingOrExpanding(this) == false ) {
            savePlaylist();
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Cleared with serviceBound so the next onStart binds again.
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by the setters are dropped; the setters and updateSeekBar look them up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Clears the spinner and any remembered request for it.
        stopRefreshing();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and stops the blink timer before the activity goes away, so
        // neither touches dead views.
        if( pendingInfoTask != null ) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingAudioItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the value itself
        // comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);

        if( pendingAudioItem != null ) {
            savedInstance.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstance.putString("LastBad7Html", lastBadHtml);
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open and its view exists; otherwise
        // onCreate reads the default 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if( scrollview != null ) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstance.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", trackInfoTitle);
        savedInstance.putString("TrackInfoArtist", trackInfoArtist);
        savedInstance.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstance.putString("TrackInfoYear", trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", trackInfoDescription);
        savedInstance.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstance.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    /**
     * Seeds the manager with an empty list carrying the folder, modes and id, then asks the
     * manager service to fill it from the four resource arrays and save it to the JSON file. The
     * result returns as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio41229_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio41229/playlist_351960_214224_41229";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The manager reads this list from its static slot, so it must be set before startService.
        Audio41229_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILES_RES_ID", R.array.Audio41229_track_files);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio41229_track_titles);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio41229_track_descriptions);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio41229_track_types);

        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41229_playlist.json");
        // Saving after expanding keeps the JSON file current, so a later loadPlaylist can skip
        // expansion.
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshing();
    }

    /**
     * Attaches the list to the RecyclerView, restores the saved scroll position and runs any
     * pending auto-play once the service is bound.
     */
    private void bindPlaylistToList() {
        if( recyclerView == null ) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its adapter.
        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio41229));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if( preferences != null ) {
            // listIndex is written by savePlaybackState; 0 scrolls to the top.
            int layoutIndex = preferences.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(layoutIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            if( autoPlayTrack >= 0 ) {
                boolean isAutoPlayTrack = playlist.matches(audioService.getPlaylist());
                // Reads as stopped || (paused && not the same list). Example: paused on another
                // screen's list, so the track is played; paused on this list, so it is not.
                if( audioService.isStopped() || audioService.isPaused() && isAutoPlayTrack == false ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if( pendingAutoPlay == false ) {
                return;
            } else {
                boolean isAutoPlayTrack = playlist.matches(audioService.getPlaylist());
                if( audioService.isStopped() || audioService.isPaused() && isAutoPlayTrack == false ) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if( position < 0 ) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio41229_activity_title);
        Analytics.trackEvent("Audio", "Play", "Audio41229");
    }

    /**
     * Moves the current index and, if the adapter has the item and the service is bound, hands the
     * list to the service and starts playback at that index.
     */
    private void playTrack(int trackIndex) {
        if( playlist != null ) {
            // The index moves even when playback cannot start below, so the list highlight still
            // follows the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if( adapter != null ) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // Each play hands over this screen's list, so tapping a row always switches the
            // service to this list.
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // startService keeps the service running after unbinding, which a binding alone would
            // not.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // The title view is found again on the next setTrackTitle.
            trackTitleView = null;
            // The same play intent doubles as the bind intent when the connection was lost.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A fixed-name preferences file holds the shuffle and repeat modes, separate from this
        // activity's getPreferences file that holds the list position.
        return getSharedPreferences("com.dalvitix.dev22.hindiaudiobible.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the screen list, the icon and the stored preference,
     * then shows the optional toast. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Applies the shuffle mode to the screen list and the service's list, updates the icon and
     * stores the choice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }

        Playlist bindedPlaylist = null;
        if( audioService != null ) {
            bindedPlaylist = audioService.getPlaylist();
        }
        if( bindedPlaylist != null ) {
            bindedPlaylist.shuffleMode = mode;

            // The service's list is shuffled only when its order differs from the screen list's.
            // After onServiceConnected adopts the service's instance, both are one object, so the
            // list is shuffled once, not twice.
            if( mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || bindedPlaylist.hasSameOrder(playlist) == false) ) {
                bindedPlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reads the repeat mode from preferences, with OFF as the default. valueOf throws on an
     * unknown stored name and never returns null, so the fallbacks below run only when getPrefs
     * gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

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

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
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
     * Stores the first fully visible row (0 when there is none), and the list's player state and
     * current index, in the activity's own preferences.
     */
    private void savePlaybackState() {
        int layoutIndex = 0;

        if( layoutManager != null ) {
            layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( layoutIndex == RecyclerView.NO_POSITION ) {
                layoutIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if( preferences != null ) {
                SharedPreferences.Editor editor = preferences.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", layoutIndex);
                    if (playlist != null) {
                        // playerState is written by its constant name, so a reader must turn it
                        // back with valueOf.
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
        // Builds the options menu: the share item is shown always or removed, and the refresh item
        // is kept only when needRefreshAction is set.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if( shareMenuEnabled ) {
            MenuItem share = menu.findItem(R.id.share);
            if( share != null ) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if( share != null ) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Starts a spinner that was requested before the menu existed.
            if( startProgressWhenReady ) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if( item != null ) {
            SubMenu shuffleSubmenu = item.getSubMenu();

            if( shuffleSubmenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                item = shuffleSubmenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if( item != null ) {
            SubMenu repeatSubmenu = item.getSubMenu();

            if( repeatSubmenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // OFF and any unlisted repeat mode check the "off" entry.
                int repeatIndex = R.id.repeat_mode_off;
                switch( repeatMode ) {
                    case ONE_TRACK: repeatIndex = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: repeatIndex = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = repeatSubmenu.findItem(repeatIndex);
                if( item != null ) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expansion replaces the list.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio41229_activity_title);
                Analytics.trackEvent("Audio", "Refresh", "Audio41229");
                Analytics.trackEvent("Audio", "Refresh", null);
                ret = true;
                break;
            case R.id.share:
                // Share text comes, in order, from the service's now-playing text plus a remote
                // URI, then from the screen list's current item, then from a label fallback.
                // Example: now playing "Track 3" from a remote item gives listening_to("Track 3")
                // followed by a space and the URI.
                String text = "";
                if( audioService != null && audioService.hasTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if( nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) == false ) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if( nowPlayingItem != null ) {
                        if (nowPlayingItem.isRemote()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += nowPlayingItem.uri;
                        }
                    }
                } else if( playlist != null ) {
                    if( playlist.getCurrentIndex() != -1 ) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if( text.length() == 0 ) {
                    text = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                ret = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service intent rather than a direct call, like the other
                    // transport actions.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                ret = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
        }

        return (ret || super.onOptionsItemSelected(item));
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is bound and its list matches this screen's list; the
        // receivers, buttons and seek bar all depend on this test.
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if( playlist != null && playlist.isValidIndex(itemPosition) ) {
            AudioItem audioItem = playlist.getItem(itemPosition);

            if( audioItem != null ) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if( ringtoneEnabled ) {
                // The ringtone entry needs telephony; hasPhoneService also counts a missing
                // TelephonyManager as present.
                if (hasPhoneService()) {
                    menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if( notificationEnabled ) {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmEnabled ) {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if( shareContextEnabled ) {
                menu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();
        if (itemPosition != -1) {
            switch( item.getGroupId() ) {
                case 1:
                    // Sound entries go to the storage permission check when system settings are
                    // writable, otherwise to the write-settings dialog first; both record the type
                    // and position.
                    if( ringtoneEnabled ) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(1, itemPosition);
                        } else {
                            checkWriteSettingsPermission(1, itemPosition);
                        }
                    }
                    break;
                case 2:
                    if( notificationEnabled ) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(2, itemPosition);
                        } else {
                            checkWriteSettingsPermission(2, itemPosition);
                        }
                    }
                    break;
                case 3:
                    if( alarmEnabled ) {
                        if (canWriteSettings()) {
                            checkRingtonePermission(3, itemPosition);
                        } else {
                            checkWriteSettingsPermission(3, itemPosition);
                        }
                    }
                    break;
                case 4:
                    // Shares the selected row's text, with the label fallback when the text is
                    // empty; a missing item or playlist gives an error toast.
                    if( shareContextEnabled ) {
                        Intent context = null;
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(itemPosition);
                            if( audioItem != null ) {
                                String text = getNowPlayingText(audioItem);

                                if( text.length() == 0 ) {
                                    text = getString(R.string.listening_to, LabelFormatter.getLabel(this, selectedIndex));
                                }

                                context = new Intent();
                                context.setAction(Intent.ACTION_SEND);
                                context.setType("text/plain");
                                context.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( context != null ) {
                            startActivity(context);
                        }
                    }
                    break;
                case 6:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // the progress dialog (id 3) is shown.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams can be downloaded.
                            if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                // Each PendingIntent gets its own request code from IdGenerator.
                                // PendingIntents that differ only in extras are treated as equal,
                                // so a shared code would let one replace the other.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String audioTitle = audioItem.title;

                                Intent intent = new Intent("com.dalvitix.dev22.hindiaudiobible.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", itemPosition);
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                                if( currentPlaylist != null ) {
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_MANAGER_PREFIX", Audio41229_PlaylistManager.getActionPrefix());
                                if( audioTitle != null && audioTitle.isEmpty() == false ) {
                                    intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TITLE", audioTitle);
                                }
                                Intent loadIntent = Audio41229_PlaylistManager.createLoadIntent(this, "Audio41229_playlist.json");
                                // The reload intent lets the service reload this screen's list
                                // from its JSON file when it fires.
                                intent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service queues the download directly;
                                    // otherwise an intent starts the cache service with the same
                                    // URI and the auto-play intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio41229_activity_title);
                                    Analytics.trackEvent("Audio", "Play", "Audio41229");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                // Downloads without auto-play, directly or through a DOWNLOAD
                                // intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(itemPosition);
                    {
                        getEventName();
                        getString(R.string.Audio41229_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio41229");
                    }
                    break;
                case 15:
                    playTrack(itemPosition);
                    {
                        getEventName();
                        getString(R.string.Audio41229_activity_title);
                        Analytics.trackEvent("Audio", "Play", "Audio41229");
                    }
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when the row is the current track of the list
                        // the service plays.
                        boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if( audioService != null && playlist != null ) {
                        boolean cacheChanged = false;

                        // Resets the row's saved progress to 0 and, when it is the current track,
                        // also seeks playback to the start. The rows are redrawn only if the cache
                        // was changed.
                        boolean isCurrent = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition);
                        if( isCurrent ) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if( audioCacheService != null ) {
                                audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                                cacheChanged = true;
                            }
                        } else if( audioCacheService != null ) {
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                            cacheChanged = true;
                        }

                        if( cacheChanged ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // Deletes the cached file, directly or through a DELETE intent to the
                            // cache service.
                            if( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.FROM_URI", audioItem.uri);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the sound at once if storage write permission is held. Otherwise it requests it, after
     * an explanation dialog when the platform asks for one. The request code is pendingType, so
     * the result handler knows the sound type.
     */
    private void checkRingtonePermission(int pendingType, int trackIndex) {
        this.pendingType = pendingType;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int choice) {
                            switch (choice) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio41229.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio41229.this.pendingType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the pending request.
                                    Audio41229.this.pendingType = -1;
                                    Audio41229.this.pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            Audio41229.this.pendingType = -1;
                            Audio41229.this.pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
            }
        } else {
            // Permission is already held: 1, 2 and 3 map to the RingtoneManager types; other
            // values do nothing.
            switch (pendingType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener actionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
       switch( requestCode ) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                    permissions,
                    grantResults);
                break;
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    private void checkWriteSettingsPermission(int pendingType, int trackIndex) {
        // Stores the request and offers the system screen for this package's write-settings
        // access; its result arrives in onActivityResult with code 50.
        this.pendingType = pendingType;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int choice) {
                    switch (choice) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvitix.dev22.hindiaudiobible"));
                            Audio41229.this.startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Audio41229.this.pendingType = -1;
                            Audio41229.this.pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Audio41229.this.pendingType = -1;
                    Audio41229.this.pendingTrackIndex = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Write-settings access is only a runtime grant from API 23 (M); older releases always
        // return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView trackInfoText;

        switch( id ) {
            case 2:
                // The dialog is filled only while showingTrackInfo is set and the inflated view
                // exists.
                if( showingTrackInfo && trackInfoView != null ) {
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if( trackInfoText != null ) {
                        if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
                            trackInfoText.setText(trackInfoTitle);
                        } else {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section shows its heading, divider and text only when its string is
                    // non-empty, and hides all three otherwise.
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setText(trackInfoArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( artistHeading != null ) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if( artistLine != null ) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setText(trackInfoAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( albumHeading != null ) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if( albumLine != null ) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setText(trackInfoYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( yearHeading != null ) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if( yearLine != null ) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setText(trackInfoShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if( shoutcastHeading != null ) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if( shoutcastLine != null ) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setText(trackInfoDescription);
                            trackInfoText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if( scrollView != null ) {
                                // Posted so the scroll runs after the new text is laid out; an
                                // earlier scroll would be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if( descriptionHeading != null ) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if( descriptionLine != null ) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if( trackInfoText != null ) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Each showing of the progress dialog starts a new fetch for the pending item.
                final AudioItem audioItem = pendingAudioItem;

                if( audioItem != null ) {
                    if (audioItem.type.isLiveStream()) {
                        // Live streams get a metadata fetch unless their URI equals lastBadHtml;
                        // then the dialog is filled at once with empty metadata.
                        if (hasNewTrackHtml(audioItem.uri)) {
                            Audio41229MetadataTaskCallback listener = new Audio41229MetadataTaskCallback(this, audioItem);

                            pendingAudioItem = audioItem;
                            MetadataFetchTask infoTask = new MetadataFetchTask(listener);
                            pendingInfoTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingAudioItem = audioItem;
                        Audio41229MetadataListener listener = new Audio41229MetadataListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(listener);
                            pendingInfoTask = infoTask;
                            try {
                                String fromUri = audioItem.uri;
                                // Asset paths are prefixed with the playlist folder when it has
                                // one. Example: folder "F" and URI "a.mp3" open "F/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if( audioFolder != null && "".equals(audioFolder) == false ) {
                                    fromUri = audioFolder + "/" + fromUri;
                                }
                                // openFd throws IOException for a missing asset, which the catch
                                // below handles.
                                infoTask.execute(getAssets().openFd(fromUri));
                            } catch (IOException e) {
                                // The open failed, so nothing will call showTrackInfo. The pending
                                // state is cleared here, and the handler closes the progress
                                // dialog and shows the item's own title and description.
                                e.printStackTrace();

                                pendingInfoTask = null;
                                pendingAudioItem = null;

                                if (handler != null) {
                                    handler.post(new Audio41229AssetErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are fetched by URI.
                            RemoteFetchTask infoTask = new RemoteFetchTask(listener);
                            pendingInfoTask = infoTask;
                            infoTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, the error runnable runs on the main thread and the
                    // failure is counted in analytics.
                    if (handler != null) {
                        handler.post(new Audio41229InfoErrorRunnable(this));
                    }

                    Analytics.trackEvent("Audio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Called by the fetch listeners when info is ready. It clears the pending state at once and
     * posts the dialog work to the main-thread handler.
     */
    void showTrackInfo(AudioItem audioItem, StreamMetadata status) {
        pendingInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            final AudioItem lambdaAudioItem = audioItem;
            final StreamMetadata lambdaStatus = status;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss, so the progress dialog is built fresh the
                    // next time it is shown.
                    removeDialog(3);

                    String dialogTitle;
                    String shoutcast;

                    // Without metadata the title is the item title alone. With metadata, a
                    // non-empty song title is added after a blank line, for example
                    // "Station\n\nSong".
                    if (lambdaStatus == null || lambdaStatus == StreamMetadata.empty()) {
                        dialogTitle = lambdaAudioItem.title;
                        shoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        if( lambdaStatus.getSongTitle().length() > 0 ) {
                            dialogTitle = lambdaAudioItem.title + newline + newline + lambdaStatus.getSongTitle();
                        } else {
                            dialogTitle = lambdaAudioItem.title;
                        }
                        // A status other than 0 reads as online. The listener counts and bitrate
                        // fill the format strings, one per line.
                        shoutcast = getString(lambdaStatus.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                            getString(R.string.metadata_current_listeners, lambdaStatus.currentListeners, lambdaStatus.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, lambdaStatus.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, lambdaStatus.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, lambdaStatus.bitrate);
                    }

                    trackInfoTitle = dialogTitle;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = lambdaAudioItem.description;
                    // A new dialog starts at the top; the saved offset applies only to restored
                    // dialogs.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onCreateDialog builds dialog 2 the first time; onPrepareDialog fills it on
                    // every showing.
                    showDialog(2);

                    if( hasNewTrackHtml(lambdaAudioItem.uri) ) {
                        Analytics.trackEvent("Audio", "Show Track Info", "Valid 7.html");
                    } else {
                        Analytics.trackEvent("Audio", "Show Track Info", "Invalid 7.html");
                    }
                }
            });
        }
    }

    private boolean hasNewTrackHtml(String fromUri) {
        // False for a null URI and for the URI stored in lastBadHtml; true otherwise.
        return fromUri != null && fromUri.equals(lastBadHtml) == false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch( id ) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                dialog = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // OK or cancel clears the flag, so a later restart does not reopen the
                            // dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops and forgets the running fetch. If no fetch is tracked,
                        // nothing is removed.
                        if( pendingInfoTask != null ) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen. If access was granted and a request is
        // still pending, it continues to the storage permission step; otherwise the request is
        // dropped.
        if( requestCode == 50 ) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    checkRingtonePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and a ringtone has telephony, with a toast for each failure. It then asks
     * SetRingtoneService to install the sound.
     */
    private void setRingtone(int trackIndex, int type) {
        String status = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(status) ) {
            if( playlist != null ) {
                AudioItem audioItem = null;
                if( playlist.isValidIndex(trackIndex) ) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if( audioItem != null ) {
                    if( audioItem.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if( hasPhoneService() == false && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The folder goes with the item so the service can resolve asset paths the
                        // same way the info fetch does.
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dalvitix.dev22.hindiaudiobible.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeName(int type) {
        // Only the three RingtoneManager types have names; any other value throws.
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Formats an item as listening text. Example: title "Track 1", album "A", no artist, year
     * "2001" gives "Track 1 (A, 2001)", followed by a space and the URI for remote items. Without
     * a title the URI is used. The result is always wrapped in listening_to.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";

        if( audioItem != null ) {
            String title = audioItem.title;
            if( title != null && title.length() > 0 ) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Commas join whichever of album, artist and year are present, in that order,
                // inside one pair of parentheses.
                if( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    if( hasAlbum ) {
                        title += album;

                        if( hasArtist ) {
                            title += ", " + artist;
                        }
                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasArtist ) {
                        title += artist;

                        if( hasYear ) {
                            title += ", " + year;
                        }
                    } else if( hasYear ) {
                        title += year;
                    }
                    title += ")";
                }

                if( audioItem.isRemote() ) {
                    if( title.length() > 0 ) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                String fromUri = audioItem.uri;
                if( fromUri != null && fromUri.length() > 0 ) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {
        if( view == null ) {
            return;
        }

        int viewId = view.getId();
        if( viewId == R.id.play ) {
            if (audioService != null) {
                // Play hands this screen's list to the service and starts it at the list's current
                // index, or 0 without a list.
                audioService.setPlaylist(playlist);

                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getString(R.string.Audio41229_activity_title);
                Analytics.trackEvent("Audio", "Play", "Audio41229");
            }
        } else if( viewId == R.id.pause ) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if( viewId == R.id.stop ) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(stopIntent);
            }
        } else if( viewId == R.id.next ) {
            // Next and previous go to the service when it plays this list; otherwise only the
            // screen list's index moves and the rows are redrawn, with no playback started.
            if( isPlayingPlaylist() ) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(nextIntent);
            } else if( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewId == R.id.prev ) {
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(previousIntent);
            } else if( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewId == R.id.indicator_shuffle ) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new state.
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if( viewId == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch( repeatMode ) {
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
     * With the menu item present, the spinner is shown now. Otherwise the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshing() {
        // Clears the spinner and any remembered request for it.
        if( refreshMenuItem != null ) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if( seekBar == null ) {
            return;
        }

        // With no service, or a service playing another list, every control returns to the idle
        // state with the no_track title.
        if( audioService == null || isPlayingPlaylist() == false ) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            String text = getString(R.string.no_track);
            setTrackTitle(text);

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if( audioService.hasTrack() ) {
            // The seek bar's maximum is the track duration, so progress and seekTo share its
            // units.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when the view is not cached, no text is stored, or the
            // stored text is the no_track placeholder; a title set by a broadcast is kept.
            if( trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            position = audioService.getDuration();
            if (position != -1) {
                setTotalTime(TimeFormatter.format(position));
            } else {
                setTotalTime("0:00");
            }

            // Starts the one-second polling loop while the track plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while this screen's list plays. The time label
                // follows the drag in both cases.
                if (fromUser) {
                    if( audioService != null ) {
                        if( isPlayingPlaylist() ) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        // Both service-bound paths end with the play/pause buttons matched to the service.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Asks the manager to read this screen's JSON file, passing the age limit in milliseconds. The
     * answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ttlMillisecs) {
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.LOAD", null, this, Audio41229_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41229_playlist.json");
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.MAX_AGE_MILLISECS", ttlMillisecs);

        startService(playlistIntent);
    }

    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.dalvitix.dev22.hindiaudiobible.Audio41229.PlaylistManager.action.SAVE", null, this, Audio41229_PlaylistManager.class);
        playlistIntent.putExtra("com.dalvitix.dev22.hindiaudiobible.PlaylistManager.extra.FILENAME", "Audio41229_playlist.json");

        // The intent carries only the file name, so the list must be placed in the manager's
        // static slot before the service starts.
        Audio41229_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Reconciles the cache service's per-track state with the files on disk and with what the
     * service is playing, and redraws the rows if anything changed. activity must be set before
     * execute, since doInBackground reads its fields without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio41229 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean listChanged) {
            // A cancelled task leaves the rows alone, even if it changed cache state before being
            // cancelled.
            if( isCancelled() == false ) {
                if( listChanged && activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // A null list or no cache service gives false, so nothing is redrawn.
            Playlist currentPlaylist = activity.playlist;
            if( currentPlaylist == null ) {
                return false;
            }
            boolean listChanged = false;

            if( activity.audioCacheService != null ) {
                // useCached controls whether a cached file may be played; resumeQueued restarts
                // queued downloads.
                boolean useCached = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if( activity.audioService != null ) {
                    // The current item is only looked up when the service plays this list;
                    // otherwise AudioItem.empty() is used for the comparison.
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also ends early once the task is cancelled.
                    for( int i = 0; i < count && isCancelled() == false; ++i ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if( audioItem == null ) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                        // Only URIs the cache service reports ready are examined.
                        if( activity.audioCacheService.isReady(uri) ) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached flag is cleared when caching is off, the file name is
                            // empty, or the file is missing.
                            if( cacheItem.cached ) {
                                boolean canPlayCached = useCached && (activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if( canPlayCached == false ) {
                                    activity.audioCacheService.setFlag(uri, false);
                                    listChanged = true;
                                }
                            } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean canPlayCached = useCached && (activity.audioCacheService != null &&
                                    cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                    (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                                if( canPlayCached ) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads resume only when auto-download is enabled and the
                            // item can be downloaded.
                            if( resumeQueued && cacheState == CacheItem.CacheState.QUEUED ) {
                                if( audioItem.isDownloadable() && audioItem.type.isLiveStream() == false ) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            } else if( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (isCurrentPlaylist == false || isCurrentItem == false) ) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }

                        // The current item's row gets STREAMING or PLAYING while the service
                        // plays, and PAUSED while it is paused.
                        if( isCurrentPlaylist && isCurrentItem ) {
                            if( activity.audioService.isPlaying() ) {
                                if( activity.audioService.isStreaming() ) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cache flags are reconciled; continue
                    // skips unchanged rows, so listChanged is set only when a flag or state was
                    // written.
                    int count = activity.playlist.size();
                    for( int i = 0; i < count && isCancelled() == false; ++i ) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if( audioItem == null ) {
                            continue;
                        }

                        String uri = audioItem.uri;
                        if( activity.audioCacheService.isReady(uri) == false ) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if( cacheItem.cached ) {
                            boolean canPlayCached = useCached && (activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                            if( canPlayCached == false ) {
                                activity.audioCacheService.setFlag(uri, false);
                            } else {
                                continue;
                            }
                        } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                            boolean canPlayCached = useCached && (activity.audioCacheService != null &&
                                cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists());
                            if( canPlayCached ) {
                                activity.audioCacheService.setFlag(uri, true);
                            } else {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        } else {
                            continue;
                        }

                        listChanged = true;
                    }
                }
            }

            return new Boolean(listChanged);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list; exactly one of the two
        // buttons is visible after each call.
        boolean showPause = playing && isPlayingPlaylist();
        // One local variable is reused for both buttons, and each lookup fills its field on first
        // use.
        ImageButton playButton = this.playButton;
        if( playButton == null ) {
            this.playButton = playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        playButton = pauseButton;
        if( playButton == null ) {
            pauseButton = playButton = (ImageButton)findViewById(R.id.pause);
        }
        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SHUFFLE only recolours the button with the accent; the other modes reset the drawable
        // and use the secondary colour.
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if( imageButton != null ) {
            switch( mode ) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
        // the accent; OFF and any other mode use the secondary colour.
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if( imageView != null ) {
            switch( mode ) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are skipped.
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

    private void setTotalTime(String time) {
        // The time and title setters look up their view on first use and do nothing if the layout
        // lacks it.
        TextView timeLabel = totalTimeView;
        if( timeLabel == null ) {
            totalTimeView = timeLabel = (TextView)findViewById(R.id.time_total);
        }
        if( timeLabel != null ) {
            timeLabel.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        TextView timeLabel = currentTimeView;
        if( timeLabel == null ) {
            currentTimeView = timeLabel = (TextView)findViewById(R.id.time_current);
        }

        if( timeLabel != null ) {
            timeLabel.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is saved in onSaveInstanceState even when the
        // title view is missing.
        statusText = title;

        TextView titleLabel = trackTitleView;
        if( titleLabel == null ) {
            trackTitleView = titleLabel = (TextView)findViewById(R.id.track_title);
        }

        if( titleLabel != null ) {
            titleLabel.setText(title);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // Only runs once the time view is cached. It forces the label visible, so stopping in the
        // middle of a blink does not leave the time hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
